package i2.dedup.repo2

import java.nio.ByteBuffer
import java.util

import i2.dedup.streaming.repository.{PageNotFoundException, ReadonlyRepositoryHandle}
import i2.dedup.streaming.thrift.ChunkNotFoundException

import scala.util.control.NoStackTrace

/** Told of each node of a tree as a GCWorker walks it. */
trait RecoveryInfoVisitor {
  import RecoveryInfoVisitor.Status

  /** Answers false to stop the walk. */
  def handleLeafChunkError(e: Throwable, hash: Array[Byte], pageId: PageId): Boolean
  def handleInnerNodeError(e: Throwable, hash: Array[Byte], pageId: PageId): Boolean
  /** Answers false to skip the rest of the leaf's directory. */
  def visitLeafChunk(hash: Array[Byte], pageId: PageId, length: Int): Boolean
  /** Continue descends into the node; Skip and CleanUp do not. */
  def visitInnerNode(hash: Array[Byte], pageId: PageId): Status
  def innerNodeVisited(hash: Array[Byte], pageId: PageId): Unit
}

object RecoveryInfoVisitor {
  sealed trait Status
  case object Continue extends Status
  case object Skip extends Status
  case object CleanUp extends Status
}

/** Thrown to stop garbage collection at once; walks let it through untouched. */
object StopGc extends RuntimeException("garbage collection stopped") with NoStackTrace

/**
 * Walks a tree depth first. The caller visits the root itself; for each entry of a node, a Refs
 * child is offered to visitInnerNode and, on Continue, read and walked, then innerNodeVisited; a
 * child that cannot be read goes to handleInnerNodeError. Other entries are leaves, their length
 * the distance to the entry before.
 */
trait GCWorker {
  def makeBuffer(): ByteBuffer
  def readDir(hash: Array[Byte], pageId: PageId, buffer: ByteBuffer): ChunkDir

  def visit(v: RecoveryInfoVisitor, hash: Array[Byte], pageId: PageId): Unit =
    visit(v, readDir(hash, pageId, makeBuffer()))

  def visit(v: RecoveryInfoVisitor, tree: ChunkDir): Unit = walk(v, tree, 0L)

  private[this] def walk(v: RecoveryInfoVisitor, dir: ChunkDir, start: Long): Unit = {
    var previous = start
    var leavesWanted = true
    dir.sample(1) { (hash, pageId, end, ctype) =>
      if (ctype == ChunkType.Refs) {
        if (v.visitInnerNode(hash, pageId) == RecoveryInfoVisitor.Continue) {
          val child = try Right(readDir(hash, pageId, makeBuffer())) catch {
            case e: Exception if e ne StopGc => Left(e)
          }
          child match {
            case Right(childDir) =>
              walk(v, childDir, previous)
              v.innerNodeVisited(hash, pageId)
            case Left(e) =>
              if (!v.handleInnerNodeError(e, hash, pageId)) throw e
          }
        }
      } else if (leavesWanted) {
        try {
          leavesWanted = v.visitLeafChunk(hash, pageId, (end - previous).toInt)
        } catch {
          case e: Exception if e ne StopGc =>
            if (!v.handleLeafChunkError(e, hash, pageId)) throw e
        }
      }
      previous = end
    }
  }
}

/**
 * Reads chunks by hash and page id: finds the chunk in the page's directory, keeping the last
 * `cacheSize` directories read.
 */
class CachingRecoverEngine(handle: ReadonlyRepositoryHandle, cacheSize: Int) {
  private[this] val buffer = handle.newPageHeaderBuffer()
  private[this] val dirs = new util.LinkedHashMap[PageId, PageDirectory](cacheSize, 0.75f, true) {
    override def removeEldestEntry(e: util.Map.Entry[PageId, PageDirectory]): Boolean = size() > cacheSize
  }

  private[this] def directory(pageId: PageId): PageDirectory = Option(dirs.get(pageId)).getOrElse {
    buffer.clear()
    val dir = handle.readPage(buffer, pageId).getOrElse(throw new PageNotFoundException(pageId))
    dirs.put(pageId, dir)
    dir
  }

  private[this] def find(hash: Array[Byte], pageId: PageId): Option[Long] = {
    var found: Option[Long] = None
    directory(pageId).sample(1) { md =>
      if (found.isEmpty && util.Arrays.equals(md.hash, hash)) found = Some(md.offset)
    }
    found
  }

  def existsChunk(hash: Array[Byte], pageId: PageId): Boolean = find(hash, pageId).isDefined

  /** Reads the chunk into `buffer` and leaves it flipped. */
  def readChunk(buffer: ByteBuffer, hash: Array[Byte], pageId: PageId): Chunk.Type = find(hash, pageId) match {
    case Some(offset) => handle.readChunk(buffer, offset)
    case None => throw new ChunkNotFoundException(ByteBuffer.wrap(hash), pageId.toInt)
  }
}
