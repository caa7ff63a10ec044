package i2.dedup.streaming.indexing

import i2.dedup.repo2.PageDirectory

/**
 * The caller's dedupe index. `index` gets a page at its offset and a reader that turns a hash
 * reference ((page offset << 12) | entry index) back into the entry's hash.
 */
trait Strategy {
  def drop(offset: Long, dir: PageDirectory): Unit
  def index(offset: Long, dir: PageDirectory, hashReader: Long => Array[Byte]): Unit
}
