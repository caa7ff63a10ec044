/*
 * The logfiles of one folder. Offsets are global: a logfile's name holds the offset of its first
 * byte, and a new logfile starts where the last one ends. The first record of a logfile is its
 * segment directory, a page record (page id 0) whose body is a ChunkDir with an entry for each page
 * appended, rewritten in place after each append; room for SEGMENT_CAPACITY entries is kept for
 * it, and the first page starts after that room. A store writes nothing until its first append.
 */
package i2.dedup.repo2.fs

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardOpenOption}

import grizzled.slf4j.Logging
import i2.dedup.repo2._
import i2.dedup.streaming.thrift.PageFileNotFoundException

import scala.collection.mutable.ArrayBuffer
import scala.util.{Failure, Success, Try}

class FsBackingStore(dir: Path) extends Logging {
  import FsBackingStore._

  private[this] class Logfile(val start: Long, val channel: FileChannel) {
    val directory: ChunkDirFormatter =
      DefaultFormatter.chunkDirFormatter(start, DefaultFormatter.chunkdirBuffer(SEGMENT_CAPACITY), 0)
    var pages = 0
  }

  private[this] val reader = new FsBackingStoreHandle(dir)
  private[this] var current: Option[Logfile] = None

  /**
   * Replays every logfile in order, also those written while it runs, and hands each page's
   * offset to the handler. A damaged logfile goes to handleError, which answers whether to go on.
   */
  def boot(handler: BootHandler): Unit = {
    var next = nextLogfile(Long.MinValue)
    while (next.isDefined) {
      val (start, path) = next.get
      val until = start + Files.size(path)
      try {
        reader.readChunk(start)(_ => ())
        records(start, until) {
          case (offset, Chunk.Page(pageId, _, _)) => handler.updatePageEntry(pageId, offset)
          case _ =>
        }
      } catch {
        case e: DataException =>
          if (!handler.handleError(DataRange(start, until), e)) throw e
      }
      next = nextLogfile(start + 1)
    }
  }

  private[this] def nextLogfile(from: Long): Option[(Long, Path)] = LogfileDirectory.list(dir).find(_._1 >= from)

  /** Calls f for each record of the logfile at `start` below `until`, the segment directory left out. */
  private[this] def records(start: Long, until: Long)(f: (Long, Chunk.Type) => Unit): Unit = {
    var offset = start + SEGMENT_DIRECTORY_ROOM
    while (offset < until) {
      reader.readChunk(offset) { chunk =>
        f(offset, chunk)
        offset += DefaultFormatter.rawChunkSize(chunk.bytesOnPage)
      }
    }
  }

  /** Appends a page record and its chunk records and answers the page's offset. */
  def append(blockHash: Array[Byte], header: ByteBuffer, body: ByteBuffer, pageId: PageId): Long = synchronized {
    if (!current.exists(_.pages < SEGMENT_CAPACITY)) newLogfile()
    val logfile = current.get
    val position = logfile.channel.size()
    writeFully(logfile.channel, header.duplicate(), position)
    writeFully(logfile.channel, body.duplicate(), position + header.remaining())
    val offset = logfile.start + position
    logfile.directory.append(blockHash, pageId, offset, ChunkType.Page)
    logfile.pages += 1
    writeSegmentDirectory(logfile)
    offset
  }

  private[this] def writeSegmentDirectory(logfile: Logfile): Unit =
    writeFully(logfile.channel, logfile.directory.finish(0L, new Array[Byte](20))._2, 0)

  private[this] def writeFully(ch: FileChannel, b: ByteBuffer, position: Long): Unit = {
    val start = b.position()
    while (b.hasRemaining) ch.write(b, position + b.position() - start)
  }

  /** Closes the current logfile and starts the next one. */
  def newLogfile(): Unit = synchronized {
    closeCurrent()
    val start = LogfileDirectory.list(dir).lastOption.fold(0L) { case (s, path) => s + Files.size(path) }
    val channel = FileChannel.open(LogfileDirectory.logfilePath(dir, start),
      StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
    writeFully(channel, ByteBuffer.allocate(SEGMENT_DIRECTORY_ROOM), 0)
    val logfile = new Logfile(start, channel)
    writeSegmentDirectory(logfile)
    current = Some(logfile)
    info(s"Started logfile $start in $dir")
  }

  private[this] def closeCurrent(): Unit = {
    current.foreach { logfile =>
      logfile.channel.force(true)
      logfile.channel.close()
    }
    current = None
  }

  /** The whole logfile that holds the offset. */
  def affectedRange(offset: Long): DataRange =
    LogfileDirectory.list(dir).reverseIterator.collectFirst {
      case (start, path) if start <= offset => DataRange(start, start + Files.size(path))
    }.filter(_.contains(offset)).getOrElse(throw new PageFileNotFoundException(offset))

  /**
   * Moves the logfile of the range into the trash and answers its size. The newest logfile is
   * first followed by a new one, so that offsets keep growing.
   */
  def moveLogfileForDelete(trash: Path, range: DataRange): Long = synchronized {
    val path = LogfileDirectory.logfilePath(dir, range.start)
    if (LogfileDirectory.list(dir).lastOption.exists(_._1 == range.start)) newLogfile()
    val size = Files.size(path)
    Files.move(path, trash.resolve(path.getFileName))
    reader.close()
    size
  }

  /**
   * Reads the range record by record. A valid page record starts that page again under its id and
   * the chunks after it go into it; damage is skipped to the next valid record and counted as
   * lost. Chunks after damage, and chunks that no valid page record claims, go into one lost+found
   * page until the next page record.
   */
  def repair(range: DataRange, report: RepairReport, rh: RepairHelper): RepairReport = synchronized {
    if (current.exists(logfile => range.contains(logfile.start))) closeCurrent()
    var bytesLost = report.bytesLost
    val newPages = ArrayBuffer(report.newPages: _*)
    val lostAndFound = ArrayBuffer(report.chunksLostAndFound: _*)
    var page: Option[(Formatter, PageDirectory)] = None
    var chunksOnPage = 0
    var orphans: Option[Formatter] = None

    def writePage(): Unit = {
      page.foreach(p => newPages += p._1.writeDown()._1)
      page = None
    }
    def writeOrphans(): Unit = {
      orphans.foreach(f => lostAndFound += f.writeDown()._1)
      orphans = None
    }

    var offset = range.start + SEGMENT_DIRECTORY_ROOM
    while (offset < range.until) {
      Try(reader.readChunk(offset) { chunk =>
        chunk match {
          case Chunk.Page(pageId, flags, body) =>
            writePage()
            writeOrphans()
            page = Some((rh.replacementFormatter(pageId, flags), DefaultFormatter.pageDirectory(offset, body)))
            chunksOnPage = 0
          case _ =>
            page match {
              case Some((f, pageDir)) =>
                f.append(if (chunksOnPage < pageDir.length) pageDir.getHash(chunksOnPage) else chunk.hash, chunk)
                chunksOnPage += 1
              case None =>
                if (orphans.isEmpty) orphans = Some(rh.lostnfoundFormatter())
                orphans.get.append(chunk)
            }
        }
        DefaultFormatter.rawChunkSize(chunk.bytesOnPage)
      }) match {
        case Success(size) =>
          offset += size
        case Failure(_: DataException) =>
          writePage()
          val next = Iterator.iterate(offset + 1)(_ + 1)
            .find(o => o >= range.until || Try(reader.readChunk(o)(_ => ())).isSuccess).get
          bytesLost += next - offset
          offset = next
        case Failure(e) =>
          throw e
      }
    }
    writePage()
    writeOrphans()
    RepairReport(bytesLost, newPages, lostAndFound)
  }

  /** A snapshot of whole logfiles; from an offset, only the logfiles that end after it. */
  def mkSnapshot(from: Option[Long]): BackingStoreSnapshot = synchronized {
    val segs = LogfileDirectory.list(dir).map { case (start, path) => new Segment(start, start + Files.size(path)) }
      .filter(s => from.forall(s.maxOffset > _))
    val first = from.getOrElse(segs.headOption.fold(0L)(_.startOffset))
    new BackingStoreSnapshot {
      val startOffset: Long = first
      val maxOffset: Long = segs.lastOption.fold(first)(_.maxOffset)
      def enumerate(cb: (Long, Chunk.Type) => Unit): Unit =
        segs.foreach(_.enumerate((offset, chunk) => if (offset >= first) cb(offset, chunk)))
      def segments: Seq[BackingStoreSnapshot] = segs
    }
  }

  private[this] class Segment(val startOffset: Long, val maxOffset: Long) extends BackingStoreSnapshot {
    def enumerate(cb: (Long, Chunk.Type) => Unit): Unit = records(startOffset, maxOffset)(cb)
    def segments: Seq[BackingStoreSnapshot] = Seq(this)
  }

  /** The size of all logfiles in the folder. */
  def stats(): Stats = Stats(LogfileDirectory.list(dir).map(l => PathUtil.size(l._2).getOrElse(0L)).sum)

  def close(): Unit = synchronized {
    closeCurrent()
    reader.close()
  }
}

object FsBackingStore {
  val SEGMENT_CAPACITY = 2048
  /** Bytes kept at a logfile's start for its segment directory. */
  val SEGMENT_DIRECTORY_ROOM: Int = DefaultFormatter.chunkdirBuffer(SEGMENT_CAPACITY).capacity()

  def apply(dir: Path): FsBackingStore = new FsBackingStore(dir)

  case class Stats(size: Long)

  trait BootHandler {
    def updatePageEntry(pageId: PageId, offset: Long): Unit
    def handleError(range: DataRange, e: Throwable): Boolean
  }
}
