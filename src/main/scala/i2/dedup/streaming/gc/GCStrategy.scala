package i2.dedup.streaming.gc

import i2.dedup.repo2.PageId

/**
 * The caller's record of live chunks: `mark` is told of every chunk reachable from a live object,
 * `filter` answers whether a chunk on a page must be kept.
 */
trait GCStrategy {
  def mark(hash: Array[Byte], pageId: PageId, length: Int): Unit
  def filter(hash: Array[Byte], pageId: PageId): Boolean
}
