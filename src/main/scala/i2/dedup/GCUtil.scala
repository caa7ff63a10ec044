package i2.dedup

import java.nio.ByteBuffer

object GCUtil {
  private[this] lazy val unsafe = {
    val f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
    f.setAccessible(true)
    f.get(null).asInstanceOf[sun.misc.Unsafe]
  }

  /**
   * Releases the native memory of a direct buffer at once instead of waiting for the garbage
   * collector; the buffer must not be used afterwards. A heap buffer is left to the collector.
   */
  def freeBuffer(buffer: ByteBuffer): Unit =
    if (buffer.isDirect) unsafe.invokeCleaner(buffer)
}
