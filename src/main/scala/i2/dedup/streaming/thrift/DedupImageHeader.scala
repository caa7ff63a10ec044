/*
 * Plain classes for the image header and the errors that the storage service reports; they carry
 * only the fields the repository reads and writes.
 */
package i2.dedup.streaming.thrift

import java.nio.ByteBuffer

/** Where an object's tree starts: the root node's hash and the page that holds it. */
class DedupImageStat(var treeHash: ByteBuffer, var treePageId: Long) {
  def setTreePageId(pageId: Long): Unit = treePageId = pageId
}

/** `valid` may be null when the header never had it set. */
class DedupImageHeader(val stat: DedupImageStat, val treeHeight: Int, val version: Int,
                       val meta: java.util.Map[String, ByteBuffer], val valid: java.lang.Boolean) {
  def this(stat: DedupImageStat, treeHeight: Int, version: Int, meta: java.util.Map[String, ByteBuffer]) =
    this(stat, treeHeight, version, meta, null)
}

class ChunkNotFoundException(val hash: ByteBuffer, val pageId: Int)
  extends Exception(s"Chunk not found on page $pageId")

class PageFileNotFoundException(val offset: Long)
  extends Exception(s"No logfile holds offset $offset")
