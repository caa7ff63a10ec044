package i2.dedup.db

import java.nio.ByteBuffer

/** A persistent map from a hash to a number, handed in by the library's caller. */
trait MainIndex {
  def get(hash: ByteBuffer): Option[Long]
  def put(hash: ByteBuffer, value: Long): Unit
}
