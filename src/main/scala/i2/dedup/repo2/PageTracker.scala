package i2.dedup.repo2

import scala.collection.mutable

/**
 * Keeps readers and the garbage collector apart: while tracking is on, pages that readers reference
 * are recorded and cannot be locked; a locked page cannot be referenced.
 */
trait PageTracker {
  def enableTracking(): Unit
  def isTrackingEnabled: Boolean
  def reference(pageId: PageId): Boolean
  def isReferenced(pageId: PageId): Boolean
  def lock(pageId: PageId): Boolean
  def unlock(pageId: PageId): Unit
  /** Forgets all references and locks and turns tracking off. */
  def reset(): Unit
}

class ConcurrentPageTracker extends PageTracker {
  private[this] var tracking = false
  private[this] val referenced = mutable.HashSet.empty[PageId]
  private[this] val locked = mutable.HashSet.empty[PageId]

  def enableTracking(): Unit = synchronized { tracking = true }

  def isTrackingEnabled: Boolean = synchronized { tracking }

  def reference(pageId: PageId): Boolean = synchronized {
    if (locked(pageId)) {
      false
    } else {
      if (tracking) referenced += pageId
      true
    }
  }

  def isReferenced(pageId: PageId): Boolean = synchronized { referenced(pageId) }

  def lock(pageId: PageId): Boolean = synchronized { !referenced(pageId) && locked.add(pageId) }

  def unlock(pageId: PageId): Unit = synchronized { locked -= pageId }

  def reset(): Unit = synchronized {
    referenced.clear()
    locked.clear()
    tracking = false
  }
}
