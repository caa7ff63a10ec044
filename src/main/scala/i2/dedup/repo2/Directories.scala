package i2.dedup.repo2

import java.nio.ByteBuffer

import i2.dedup.ShaHash

import scala.language.implicitConversions

/** Flag bits of a page. */
object PageDirectoryFlags {
  /** The page holds tree nodes (Refs chunks). */
  val METADATA = 1
}

/**
 * A page's directory: page id (8 bytes), flags (1), entry count (2), then per chunk its hash
 * (20), type (1) and stored size (4). Chunk offsets follow from the page offset and the sizes.
 */
final class PageDirectory private[repo2] (pageOffset: Long, bytes: ByteBuffer) {
  import PageDirectory._

  val pageId: PageId = bytes.getLong(0)
  val flags: Int = bytes.get(8) & 0xff
  val length: Int = bytes.getShort(9) & 0xffff

  private[this] val offsets: Array[Long] =
    (0 until length).scanLeft(pageOffset + DefaultFormatter.rawChunkSize(size(length))) {
      (offset, i) => offset + DefaultFormatter.rawChunkSize(storedSize(i))
    }.toArray

  private[this] def storedSize(i: Int): Int = bytes.getInt(size(i) + 21)

  def getHash(i: Int): Array[Byte] = {
    val hash = new Array[Byte](20)
    val b = bytes.duplicate()
    b.position(size(i))
    b.get(hash)
    hash
  }

  def sample(step: Int)(f: MetaDataVisitor): Unit =
    for (i <- 0 until length by step) {
      f(new MetaData(getHash(i), pageId, offsets(i), bytes.get(size(i) + 20), storedSize(i)))
    }
}

object PageDirectory {
  /** Bytes of a directory of `entries` entries. */
  def size(entries: Int): Int = 11 + 25 * entries

  final class MetaData(h: Array[Byte], val pageId: PageId, val offset: Long, val chunkType: Byte, val bytesOnPage: Int) {
    def hash(): Array[Byte] = h
    def hash(i: Int): Byte = h(i)
    def bytesInData: Int = bytesOnPage
  }

  trait MetaDataVisitor {
    def apply(metaData: MetaData): Unit
  }

  object MetaDataVisitor {
    implicit def fromEntryFunction[A](f: (Array[Byte], PageId, Long, Byte) => A): MetaDataVisitor =
      md => f(md.hash, md.pageId, md.offset, md.chunkType)
  }
}

/**
 * A directory of chunks on any pages: id (8 bytes), flags (1), entry count (2), lead id (20), then
 * per entry hash (20), page id (8), offset (8) and type (1). It is the body of a Refs chunk, where
 * an entry's offset is where its child's data ends in the object, and of a logfile's segment
 * directory, where it is the page's offset from the logfile start.
 */
final class ChunkDir private[repo2] (bytes: ByteBuffer) {
  val flags: Int = bytes.get(8) & 0xff
  val length: Int = bytes.getShort(9) & 0xffff

  def leadId: Array[Byte] = {
    val id = new Array[Byte](20)
    val b = bytes.duplicate()
    b.position(11)
    b.get(id)
    id
  }

  def sample(step: Int)(f: (Array[Byte], PageId, Long, Byte) => Unit): Unit =
    for (i <- 0 until length by step) {
      val b = bytes.duplicate()
      b.position(ChunkDir.size(i))
      val hash = new Array[Byte](20)
      b.get(hash)
      f(hash, b.getLong(), b.getLong(), b.get())
    }
}

object ChunkDir {
  def size(entries: Int): Int = 31 + 37 * entries
}

/**
 * Builds a ChunkDir record in `buffer` after room for its 27-byte header. Offsets are stored
 * less `baseOffset`.
 */
final class ChunkDirFormatter private[repo2] (baseOffset: Long, buffer: ByteBuffer, flags: Int) {
  private[this] var count = 0

  def append(hash: Array[Byte], pageId: PageId, offset: Long, ctype: Byte): Unit = {
    val b = buffer.duplicate()
    b.position(DefaultFormatter.HEADER_SIZE + ChunkDir.size(count))
    b.put(hash, 0, 20).putLong(pageId).putLong(offset - baseOffset).put(ctype)
    count += 1
  }

  /**
   * Writes the directory's id, flags, count and lead id and its record header; answers the
   * content hash and the record, header first. Entries may still be appended afterwards.
   */
  def finish(id: Long, leadId: Array[Byte]): (Array[Byte], ByteBuffer) = {
    val length = ChunkDir.size(count)
    val body = buffer.duplicate()
    body.position(DefaultFormatter.HEADER_SIZE)
    body.putLong(id).put(flags.toByte).putShort(count.toShort).put(leadId, 0, 20)
    body.limit(DefaultFormatter.HEADER_SIZE + length).position(DefaultFormatter.HEADER_SIZE)
    val hash = ShaHash(body).value
    DefaultFormatter.writeHeader(buffer, 0, ChunkType.Page, length, hash)
    val record = buffer.duplicate()
    record.limit(DefaultFormatter.HEADER_SIZE + length).position(0)
    (hash, record)
  }
}
