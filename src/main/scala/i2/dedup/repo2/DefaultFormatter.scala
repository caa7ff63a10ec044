/*
 * The record format of the logfiles. A record is a 27-byte header and a payload. The header is a
 * marker byte, the type byte, the payload length (4 bytes), the SHA-1 of the payload (20 bytes) and
 * the low byte of the CRC-32 of the header's first 26 bytes, so that damage at any byte shows and
 * repair can find the next record. A page is its page record (the header and the page directory)
 * followed by its chunk records back to back.
 */
package i2.dedup.repo2

import java.nio.ByteBuffer
import java.util.zip.CRC32

import i2.dedup.ShaHash

/** Collects the chunks of one page and appends the page as a whole. */
trait Formatter {
  def pageId: PageId
  def setFlags(flags: Int): Unit
  def append(chunk: Chunk.Type): Unit
  /** Appends the chunk under the given hash, which its directory entry keeps. */
  def append(hash: Array[Byte], chunk: Chunk.Type): Unit
  /** Appends a Refs chunk under its identity hash; its record carries the content hash. */
  def appendMeta(hash: Array[Byte], contentHash: Array[Byte], body: ByteBuffer): Unit
  /** Appends the page and answers its offset and the length of its directory. */
  def writeDown(): (Long, Int)
}

object DefaultFormatter {
  val HEADER_SIZE = 27
  private[this] val MARKER: Byte = 0x5d

  def rawChunkSize(payload: Int): Int = HEADER_SIZE + payload

  def apply(append: (Array[Byte], ByteBuffer, ByteBuffer) => Long, pageId: PageId, backingBuffer: ByteBuffer,
            capacity: Int): Formatter =
    new DefaultFormatter(append, pageId, backingBuffer, capacity)

  /** Room for the page record of a page of `capacity` chunks, then for its chunk records. */
  def newBackingBuffer(capacity: Int, avgChunkSize: Int): ByteBuffer =
    ByteBuffer.allocateDirect(HEADER_SIZE + PageDirectory.size(capacity) + capacity * rawChunkSize(avgChunkSize))

  /** Holds the payload of a page record of up to `capacity` chunks. */
  def newPageHeaderBuffer(capacity: Int): ByteBuffer = ByteBuffer.allocate(PageDirectory.size(capacity))

  /** Holds a ChunkDir of up to `capacity` entries, with its record header. */
  def chunkdirBuffer(capacity: Int): ByteBuffer = ByteBuffer.allocate(HEADER_SIZE + ChunkDir.size(capacity))

  def pageDirectory(pageOffset: Long, body: ByteBuffer): PageDirectory = new PageDirectory(pageOffset, copy(body))

  def chunkDir(body: ByteBuffer): ChunkDir = new ChunkDir(copy(body))

  def chunkDirFormatter(baseOffset: Long, buffer: ByteBuffer, flags: Int): ChunkDirFormatter =
    new ChunkDirFormatter(baseOffset, buffer, flags)

  private[this] def copy(b: ByteBuffer): ByteBuffer = {
    val bytes = new Array[Byte](b.remaining())
    b.duplicate().get(bytes)
    ByteBuffer.wrap(bytes)
  }

  /** Writes a record header at `at`. */
  private[repo2] def writeHeader(buffer: ByteBuffer, at: Int, ctype: Byte, length: Int, hash: Array[Byte]): Unit = {
    val b = buffer.duplicate()
    b.position(at)
    b.put(MARKER).put(ctype).putInt(length).put(hash, 0, 20)
    b.put(check(b, at))
  }

  /** Type, payload length and hash of the header at the buffer's position, None when it is damaged. */
  private[repo2] def readHeader(b: ByteBuffer): Option[(Byte, Int, Array[Byte])] = {
    val at = b.position()
    if (b.remaining() < HEADER_SIZE || b.get(at) != MARKER || b.get(at + 26) != check(b, at)) {
      None
    } else {
      val ctype = b.get(at + 1)
      val length = b.getInt(at + 2)
      val hash = new Array[Byte](20)
      val h = b.duplicate()
      h.position(at + 6)
      h.get(hash)
      if (ctype < ChunkType.Raw || ctype > ChunkType.Page || length < 0) None else Some((ctype, length, hash))
    }
  }

  private[this] def check(b: ByteBuffer, at: Int): Byte = {
    val crc = new CRC32
    val d = b.duplicate()
    d.limit(at + 26).position(at)
    crc.update(d)
    crc.getValue.toByte
  }
}

/**
 * Lays out a page in the backing buffer: the page record header at [0, 27), the directory from 27,
 * and the chunk records in a data area after room for `capacity` directory entries.
 */
final class DefaultFormatter private (appendFn: (Array[Byte], ByteBuffer, ByteBuffer) => Long, val pageId: PageId,
                                      buffer: ByteBuffer, capacity: Int) extends Formatter {
  import DefaultFormatter.{HEADER_SIZE, writeHeader}

  private[this] val dataStart = HEADER_SIZE + PageDirectory.size(capacity)
  private[this] var dataEnd = dataStart
  private[this] var count = 0
  private[this] var flags = 0

  def setFlags(flags: Int): Unit = this.flags = flags

  def append(chunk: Chunk.Type): Unit = append(chunk.hash, chunk)

  def append(hash: Array[Byte], chunk: Chunk.Type): Unit =
    appendRecord(hash, Chunk.ctype(chunk), chunk.payload, ShaHash(chunk.payload).value)

  def appendMeta(hash: Array[Byte], contentHash: Array[Byte], body: ByteBuffer): Unit =
    appendRecord(hash, ChunkType.Refs, body, contentHash)

  private[this] def appendRecord(hash: Array[Byte], ctype: Byte, payload: ByteBuffer, contentHash: Array[Byte]): Unit = {
    require(count < capacity, s"page $pageId is full")
    val record = buffer.duplicate()
    record.position(dataEnd + HEADER_SIZE)
    record.put(payload.duplicate())
    writeHeader(buffer, dataEnd, ctype, payload.remaining(), contentHash)
    val entry = buffer.duplicate()
    entry.position(HEADER_SIZE + PageDirectory.size(count))
    entry.put(hash, 0, 20).put(ctype).putInt(payload.remaining())
    dataEnd = record.position()
    count += 1
  }

  def writeDown(): (Long, Int) = {
    val dirLength = PageDirectory.size(count)
    val dir = buffer.duplicate()
    dir.position(HEADER_SIZE)
    dir.putLong(pageId).put(flags.toByte).putShort(count.toShort)
    dir.limit(HEADER_SIZE + dirLength).position(HEADER_SIZE)
    val blockHash = ShaHash(dir).value
    writeHeader(buffer, 0, ChunkType.Page, dirLength, blockHash)
    val header = buffer.duplicate()
    header.limit(HEADER_SIZE + dirLength).position(0)
    val body = buffer.duplicate()
    body.limit(dataEnd).position(dataStart)
    (appendFn(blockHash, header, body), dirLength)
  }
}
