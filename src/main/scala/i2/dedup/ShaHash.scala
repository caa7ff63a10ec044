package i2.dedup

import java.nio.ByteBuffer
import java.security.MessageDigest

/** The SHA-1 of a buffer's remaining bytes; the buffer's position is left where it was. */
final class ShaHash private (val value: Array[Byte])

object ShaHash {
  def apply(buffer: ByteBuffer): ShaHash = {
    val md = MessageDigest.getInstance("SHA-1")
    md.update(buffer.duplicate())
    new ShaHash(md.digest())
  }
}
