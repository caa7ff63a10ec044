package i2.dedup.streaming.repository

import grizzled.slf4j.Logging
import i2.dedup.repo2.PageId
import i2.dedup.repo2.RecoveryInfoVisitor
import i2.dedup.repo2.RecoveryInfoVisitor._
import i2.dedup.streaming.DedupStats
import scala.collection.mutable
import i2.dedup.streaming.gc.{GcIndex, GCStrategy}

/** Recovery information visitor which marks all pages visited. */
class MarkingGCVisitor(gcs: GCStrategy) extends RecoveryInfoVisitor {
  override def handleLeafChunkError(e: Throwable, hash: Array[Byte], pageId: PageId): Boolean = true

  override def handleInnerNodeError(e: Throwable, hash: Array[Byte], pageId: PageId): Boolean = true

  override def visitLeafChunk(hash: Array[Byte], pageId: PageId, length: Int): Boolean = {
    gcs.mark(hash, pageId, length)
    true
  }

  override def visitInnerNode(hash: Array[Byte], pageId: PageId): Status = {
    gcs.mark(hash, pageId, 0)
    Continue
  }

  override def innerNodeVisited(hash: Array[Byte], pageId: PageId) {}
}

/**
 * Garbage collection visitor which doesn't visit a subtree if its root hash/pageId pair is found
 * in the GcIndex.
 *
 * It is assumed that the DirtyPageTracking trait is mixed in and provides a proper implementation
 * of the markPageDirty method.
 *
 */
class SkippingGCVisitor(gcs: GCStrategy, gcIndex: GcIndex) extends MarkingGCVisitor(gcs)
                                                           with GCStatsCollection with Logging {
  private[this] var errorMode = false

  override def handleInnerNodeError(e: Throwable, hash: Array[Byte], pageId: PageId): Boolean = {
    if (!errorMode) debug("Entering errorMode.")
    errorMode = true
    true
  }

  override def handleLeafChunkError(e: Throwable, hash: Array[Byte], pageId: PageId): Boolean = {
    if (!errorMode) debug("Entering errorMode.")
    errorMode = true
    true
  }

  override def visitLeafChunk(hash: Array[Byte], pageId: PageId, length: Int) = {
    if (gcs.filter(hash, pageId))
      statNewBytes(length)
    super.visitLeafChunk(hash, pageId, length)
    true
  }

  override def visitInnerNode(hash: Array[Byte], pageId: PageId): Status = {
    gcIndex.lookup(hash) match {
      case Some(`pageId`) =>
        debug("GC Optimization: Skipping visiting of %02x%02x%02x%02x".format(hash(0), hash(1), hash(2), hash(3)))
        Skip
      case Some(pid) =>
        debug("GC Optimization: Found dirty page entry %02x%02x%02x%02x / %d".format(hash(0), hash(1), hash(2), hash(3), pageId))
        CleanUp
      case None =>
        super.visitInnerNode(hash, pageId)
    }
  }

  override def innerNodeVisited(hash: Array[Byte], pageId: PageId) {
    if (!errorMode) {
      gcIndex.store(pageId, hash)
      debug("GC Optimization: Storing %02x%02x%02x%02x / %d".format(hash(0), hash(1), hash(2), hash(3), pageId))
    }
    super.innerNodeVisited(hash, pageId)
  }
}

sealed trait GCStatsCollection {
  private[this] var stats = new DedupStats

  protected def statNewBytes(length: Int) {
    stats.incrementBytesWritten(length)
    stats.incrementChunksWritten(1)
  }

  def resetStats() = {
    val res = stats
    stats = new DedupStats
    res
  }
}

/**
 * Implements garbage collection traversal of a space optimized tree.
 *
 * It is assumed that inner tree nodes are always written ahead to underlying storage, i.e. their
 * page id's are strictly greater than the ones of their children.
 */
trait DirtyPageTracking extends RecoveryInfoVisitor with Logging {
  /** stores pages along the current path on descent */
  private[this] val visitStack = mutable.ArrayStack.empty[PageId]

  private[this] var prevDirtyPage: PageId = -1
  private[this] var markAll = false

  def markPageDirty(dirtyPageId: PageId)

  // force the hand of the garbage collector in case of apparently corrupted pages
  // by marking full paths dirty
  abstract override def handleLeafChunkError(e: Throwable, hash: Array[Byte], pageId: PageId) = {
    markAll = true
    visitStack.foreach { p => markPageDirty(p) }
    super.handleLeafChunkError(e, hash, pageId)
  }
  abstract override def handleInnerNodeError(e: Throwable, hash: Array[Byte], pageId: PageId) = {
    markAll = true
    markPageDirty(pageId)
    visitStack.foreach { p => markPageDirty(p) }
    if (visitStack.isEmpty)
      error("handleInnerNodeError called on empty stack.")
    else if (visitStack.top != pageId)
      error("handleInnerNodeError: visitStack returns %d, while pageId=%d".format(visitStack.top, pageId))
    else
      visitStack.pop()
    super.handleInnerNodeError(e, hash, pageId)
  }

  abstract override def visitInnerNode(hash: Array[Byte], pageId: PageId) = {
    if (markAll) markPageDirty(pageId)

    val res = super.visitInnerNode(hash, pageId)
    res match {
      case Continue =>
        visitStack += pageId
      case CleanUp =>
        markPageDirty(pageId)
        if (!visitStack.isEmpty) {
          markPageDirty(visitStack.top)
        }
      case _ =>
    }
    res
  }

  abstract override def innerNodeVisited(hash: Array[Byte], pageId: PageId): Unit = {
    super.innerNodeVisited(hash, pageId)
    if (visitStack.isEmpty) {
      error("RecoveryInfoVisitor called with improper order")
    } else if (visitStack.top != pageId) {
      error("visitStack.top returned %d but expected %d".format(visitStack.top, pageId))
      visitStack.pop()
    } else {
      visitStack.pop()
    }
  }
}
