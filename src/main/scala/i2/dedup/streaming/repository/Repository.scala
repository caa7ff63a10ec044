/*
 * What callers of the repository layer see: FsRepository is reached as
 * `Repository with MetadataRepository`, and pages are read and written through handles.
 */
package i2.dedup.streaming.repository

import java.nio.ByteBuffer

import i2.dedup.db.MainIndex
import i2.dedup.repo2._
import i2.dedup.streaming.gc.GCStrategy
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.job.SoftIntr
import i2.dedup.streaming.thrift.DedupImageHeader

trait Repository {
  def pageTracker: PageTracker
  def newHandle(): RepositoryHandle
  def newReadonlyHandle: ReadonlyRepositoryHandle
  def newLostnFoundHandle(): RepositoryHandle
  def stats(): Repository.Stats
  def affectedRange(offset: Long): DataRange
  def repair(range: DataRange): RepairReport
  /** Starts a new logfile. */
  def flush(): Unit
  def close(): Unit
  def fullSnapshot: Snapshot
  def incrementalSnapshot(startOffset: Long): Snapshot
  /** Empties the metadata trash and deletes one trashed logfile: (bytes, files) deleted. */
  def purge(): (Long, Int)
  def isPageCovered(range: DataRange, pageId: PageId): Boolean
  def newGC(intr: SoftIntr, gcStrategy: GCStrategy, gcIndex: MainIndex): GCMarkTask
}

object Repository {
  case class Stats(label: String, uuid: String, size: Long, trash: Long)
}

/** Object headers, one per object id. */
trait MetadataRepository {
  def listObjectIds: Iterable[String]
  def getObject(id: String): DedupImageHeader
  def existsObject(oid: String): Boolean
  def updateObject(id: String, hdr: DedupImageHeader): Unit
  def updateObjectKv(id: String, key: String, value: ByteBuffer): DedupImageHeader
  def deleteObject(oid: String): Unit
}

trait ReadonlyRepositoryHandle {
  def newPageHeaderBuffer(): ByteBuffer
  def newChunkDirBuffer(): ByteBuffer
  /** Reads the record at the offset into the buffer and leaves it flipped. */
  def readChunk(buffer: ByteBuffer, offset: Long): Chunk.Type
  def readChunk[A](offset: Long)(f: Chunk.Type => A): A
  /** None when the page is locked. */
  def readPage(buffer: ByteBuffer, pageId: PageId): Option[PageDirectory]
  def readDirectory(buffer: ByteBuffer, offset: Long): Option[PageDirectory]
  def pageOffset(pageId: PageId): Option[Long]
  def close(): Unit
}

trait RepositoryHandle extends ReadonlyRepositoryHandle {
  def newFormatterBuffer(): ByteBuffer
  def newFormatter(buffer: ByteBuffer): Formatter
  def replacementFormatter(buffer: ByteBuffer, pageId: PageId): Formatter
  def pageOverwritten(pageId: PageId, offset: Long): Boolean
  def unindexPage(pageId: PageId, dir: PageDirectory, index: Strategy): Unit
  def referencePage(pageId: PageId): Boolean
  def isTrackingEnabled: Boolean
  def flushBuffers(): Unit
}

class PageNotFoundException(val pageId: PageId) extends Exception(s"Page $pageId not found")
