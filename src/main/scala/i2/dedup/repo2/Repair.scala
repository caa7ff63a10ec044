package i2.dedup.repo2

import java.nio.ByteBuffer

import i2.dedup.GCUtil

/** A span of global logfile offsets, `until` excluded. */
trait DataRange {
  def start: Long
  def until: Long
  def contains(offset: Long): Boolean = start <= offset && offset < until
  override def toString: String = s"[$start,$until)"
}

object DataRange {
  def apply(from: Long, to: Long): DataRange = new DataRange {
    val start: Long = from
    val until: Long = to
  }
}

/**
 * What a repair did: bytes that could not be read, offsets of the pages written again under their
 * own ids, and offsets of the lost+found pages that hold chunks no page could keep.
 */
case class RepairReport(bytesLost: Long, newPages: Seq[Long], chunksLostAndFound: Seq[Long])

/**
 * Makes the formatters of a repair: pages rebuilt under their own id and flags, and lost+found
 * pages. They share one buffer, so each must be written down before the next is made.
 */
class RepairHelper(newBuffer: () => ByteBuffer,
                   replacement: (ByteBuffer, PageId) => Formatter,
                   lostnfound: ByteBuffer => Formatter) {
  private[this] var buffer: ByteBuffer = _

  private[this] def clearedBuffer(): ByteBuffer = {
    if (buffer == null) buffer = newBuffer()
    buffer.clear()
    buffer
  }

  def replacementFormatter(pageId: PageId, flags: Int): Formatter = {
    val f = replacement(clearedBuffer(), pageId)
    f.setFlags(flags)
    f
  }

  def lostnfoundFormatter(): Formatter = lostnfound(clearedBuffer())

  def cleanup(): Unit = if (buffer != null) {
    GCUtil.freeBuffer(buffer)
    buffer = null
  }
}
