package i2.dedup.streaming.gc

import java.nio.ByteBuffer
import java.util

import i2.dedup.db.MainIndex
import i2.dedup.repo2.PageId
import i2.dedup.streaming.repository.RepositoryHandle

import scala.util.Try

/**
 * Remembers under which page id the subtree of a tree node hash was walked, in the caller's
 * MainIndex, which starts empty for each collection, with the last `cacheSize` entries cached. A
 * lookup names only pages that the repository still holds.
 */
class GcIndex(handle: RepositoryHandle, cacheSize: Int, index: MainIndex) {
  private[this] val cache = new util.LinkedHashMap[ByteBuffer, PageId](cacheSize, 0.75f, true) {
    override def removeEldestEntry(e: util.Map.Entry[ByteBuffer, PageId]): Boolean = size() > cacheSize
  }

  def store(pageId: PageId, hash: Array[Byte]): Unit = synchronized {
    val key = ByteBuffer.wrap(hash.clone())
    index.put(key, pageId)
    cache.put(key, pageId)
  }

  def lookup(hash: Array[Byte]): Option[PageId] = synchronized {
    val key = ByteBuffer.wrap(hash)
    Option(cache.get(key)).orElse(index.get(key))
      .filter(pageId => Try(handle.pageOffset(pageId)).toOption.flatten.isDefined)
  }
}
