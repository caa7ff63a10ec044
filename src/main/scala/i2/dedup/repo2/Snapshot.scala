package i2.dedup.repo2

/** The records of the backing store in a range of offsets, one segment per logfile. */
trait BackingStoreSnapshot {
  def startOffset: Long
  def maxOffset: Long
  /** Every record in offset order, segment directories left out. */
  def enumerate(cb: (Long, Chunk.Type) => Unit): Unit
  def segments: Seq[BackingStoreSnapshot]
}

trait Snapshot {
  def range: DataRange
  def maxPageId: PageId
  def foreach(cb: (Long, Chunk.Type) => Unit): Unit
  def segments: Seq[BackingStoreSnapshot]
}
