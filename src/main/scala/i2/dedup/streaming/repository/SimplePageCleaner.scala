/*
 * Rewrites one page by reading each chunk directory the filter accepts, re-pointing its reference
 * entries through the GC index, and appending the result to the formatter. Dropped entries are
 * only logged. Each directory is read into one reused buffer, rewritten into a second, hashed and
 * passed to the formatter before the next entry is read. The count of directories written is the
 * result, wrapped in a Try.
 */
package i2.dedup.streaming.repository

import java.nio.ByteBuffer
import java.util

import grizzled.slf4j.Logging
import i2.dedup.metric.Helper
import i2.dedup._
import i2.dedup.repo2._
import i2.dedup.streaming.gc.GcIndex

import scala.util.Try

/** Cleans a page by rewriting its chunk directories. Entries rejected by the
  * chunk filter are dropped.
  *
  * Reference entries are looked up in the
  * [[i2.dedup.streaming.gc.GcIndex GCIndex]]. If the index references a
  * different page the entry is re-wired to that page.
  *
  * The cleaning process will create a rewritten page.
  */
final class SimplePageCleaner(gcIndex: GcIndex,
                        handle: ReadonlyRepositoryHandle) extends Logging {

  import SimplePageCleaner.ChunkFilter

  /**
   * Both buffers are reused for every entry and every call, so an instance can serve only one
   * cleaning call at a time.
   */
  private[this] val chunkDirBuffer = handle.newChunkDirBuffer()
  private[this] val rewriteBuffer  = handle.newChunkDirBuffer()

  /** Cleans up and writes back the given `page`.
    *
    * @param formatter writes back the cleansed page
    * @param page to be cleansed
    * @param chunkFilter is used to remove unsafe entries from the page
    *                    if it returns `false` the entry is removed
    */
  def apply(formatter: Formatter, page: PageDirectory)
           (chunkFilter: ChunkFilter): Try[Int] =
    Helper.time(Metric.pagePostDeDupeLatency) {
      // Try turns an unexpected chunk type or a failed sanity assertion into a Failure instead of
      // throwing.
      Try(rewritePage(formatter, page, chunkFilter))
    }

  private[this] def rewritePage(formatter: Formatter,
                                page: PageDirectory,
                                filter: ChunkFilter): Int = {
    var rewritten = 0
    val pageId = page.pageId
    page.sample(1) { metaData =>
      // A filter result of true keeps the directory and counts it. False drops it from the
      // rewritten page.
      if (filter(metaData.hash, pageId)) {
        val cdirBuffer = rewriteCDir(readCDir(metaData.offset,
                                              chunkDirBuffer))
        val contentHash = ShaHash(cdirBuffer).value
        formatter.appendMeta(metaData.hash, contentHash, cdirBuffer)
        rewritten += 1
      } else {
        val hex = "%02x%02x%02x%02x"
                    .format(metaData.hash(0),
                            metaData.hash(1),
                            metaData.hash(2),
                            metaData.hash(3))
        debug(s"Dropping ChunkDir $hex / $pageId")
      }
    }
    rewritten
  }

  private[this] def rewriteCDir(cdir: ChunkDir): ByteBuffer = {
    rewriteBuffer.clear()
    val newCdir = DefaultFormatter.chunkDirFormatter(0L,
                                                     rewriteBuffer,
                                                     cdir.flags)

    cdir.sample(1) { (hash, pageId, offset, ctype) =>
      ctype match {
        case ChunkType.Refs =>
          gcIndex.lookup(hash) match {
            // The backticks compare against the entry's own pageId. If the index names this same
            // page, the entry keeps its page id.
            case Some(`pageId`) =>
              val hex = "%02x%02x%02x"
                          .format(hash(0), hash(1), hash(2))
              debug(s"Not re-wiring entry. hash $hex not safe at page $pageId")
              newCdir.append(hash, pageId, offset, ctype)
            // For example, if an entry sits at page 7 and the index says 9, it is appended with
            // page 9 and its offset unchanged.
            case Some(otherPage) =>
              val hex = "%02x%02x%02x%02x"
                          .format(hash(0), hash(1), hash(2), hash(3))
              debug(s"Re-wiring entry $hex $pageId -> $otherPage")
              newCdir.append(hash, otherPage, offset, ctype)
            case None =>
              // not in the index: copy it unchanged
              newCdir.append(hash, pageId, offset, ctype)
          }
        case _ =>
          // all other entries are copied unchanged
          newCdir.append(hash, pageId, offset, ctype)
      }
    }

    // Only the finished buffer is kept. The first element of the pair is discarded.
    val (_, result) = newCdir.finish(0L, cdir.leadId)

    // and finally skip the CDir header (27 bytes)
    result.position(result.position() + DefaultFormatter.HEADER_SIZE)

    // sanity check
    val next = DefaultFormatter.chunkDir(result.asReadOnlyBuffer())
    // Re-parsing the rewritten directory must give the original length and lead id, since only
    // page ids may change.
    assert(next.length == cdir.length)
    assert(util.Arrays.equals(next.leadId, cdir.leadId))

    result
  }

  private[this] def readCDir(offset: Long, buffer: ByteBuffer) = {
    buffer.clear()
    // The offset points at a chunk inside the page. Only a Refs chunk is parsed as a chunk
    // directory, and any other type throws.
    val chunk = handle.readChunk(buffer, offset)
    chunk match {
      case Chunk.Refs(b) =>
        DefaultFormatter.chunkDir(b)

      case _ =>
        throw new IllegalChunkTypeException(Chunk.ctype(chunk))
    }
  }

}

object SimplePageCleaner {
  /** `hash`:Array[Byte] = hash of chunk entry in question
    * `pageId`:PageId = page id of page where we encountered the entry
    */
  type ChunkFilter = (Array[Byte], PageId) => Boolean
}
