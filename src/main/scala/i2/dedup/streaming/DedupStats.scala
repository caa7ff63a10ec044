package i2.dedup.streaming

/** Counts bytes and chunks seen by a walk or a writer. */
class DedupStats {
  private[this] var bytesWritten = 0L
  private[this] var chunksWritten = 0L

  def incrementBytesWritten(n: Long): Unit = bytesWritten += n
  def incrementChunksWritten(n: Long): Unit = chunksWritten += n
}
