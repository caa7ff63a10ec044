package i2.dedup.repo2

import i2.dedup.streaming.gc.GCStrategy
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.repository.MetadataRepository
import i2.dedup.streaming.thrift.DedupImageHeader

/** The first phase of garbage collection: marks every chunk that live objects reach. */
trait GCMarkTask {
  def markObject(oid: String, hdr: DedupImageHeader): Unit
  def markUpload(tree: ChunkDir): Unit
  /** Writes new tree page ids into the object headers and hands over to the rewrite phase. */
  def finish(mdRepo: MetadataRepository): GCKaczmarekTask
  def abort(): Unit
}

/** The second phase: rewrites pages without their garbage and moves old logfiles to the trash. */
trait GCKaczmarekTask {
  import GCKaczmarekTask._

  def logfiles: Seq[BackingStoreSnapshot]
  def optimizeMetadata(is: Strategy): OptimizeResult
  def checkLogfile(s: BackingStoreSnapshot): CheckResult
  def cleanLogfile(s: BackingStoreSnapshot, is: Strategy): AllCleanResult
  def finish(): Unit
  def abort(): Unit
}

object GCKaczmarekTask {
  /** Bytes by what happened to them while cleaning. */
  trait CleanResult {
    def overwrittenAndDeleted: Long
    def prunedPageBytes: Long
    def droppedChunkBytes: Long
    def copiedBytes: Long
    def lockedBytes: Long
    def compressedBytes: Long
    def fullCopiedBytes: Long
    def merge(other: CleanResult): CleanResult
  }

  trait OptimizeResult {
    def cleanResult: CleanResult
    def totalPages: Long
    def totalChunks: Long
    def keptChunks: Long
    def droppedPages: Long
    def garbageProduced: Long
    def lockProblems: Long
  }

  case class CheckResult(bytesDeletable: Long, bytesKept: Long, bytesLocked: Long)

  case class AllCleanResult(metadata: CleanResult, raw: CleanResult)
}

/** Tells what the rewrite phase does with a page. */
trait GCRecommender {
  def apply(pageDir: PageDirectory, pageId: PageId, offset: Long): GCRecommender.Recommendation
}

object GCRecommender {
  sealed trait Recommendation
  /** Nothing on the page is kept. */
  case object Delete extends Recommendation
  /** Some chunks are kept: rewrite the page with them. */
  case object GC extends Recommendation
  /** Every chunk is kept: copy the page as it is. */
  case object Ignore extends Recommendation
}

/** Decides from how many of the page's chunks the strategy's filter keeps. */
class HeuristicGCRecommender(gcs: GCStrategy) extends GCRecommender {
  def apply(pageDir: PageDirectory, pageId: PageId, offset: Long): GCRecommender.Recommendation = {
    var kept = 0
    pageDir.sample(1) { md => if (gcs.filter(md.hash, pageId)) kept += 1 }
    if (kept == 0) GCRecommender.Delete
    else if (kept == pageDir.length) GCRecommender.Ignore
    else GCRecommender.GC
  }
}

/** A copy of a page that a newer copy has overwritten is deleted whatever else is said. */
trait ResolvingGCRecommender extends GCRecommender {
  def pageOverwritten(pageId: PageId, offset: Long): Boolean

  abstract override def apply(pageDir: PageDirectory, pageId: PageId, offset: Long): GCRecommender.Recommendation =
    if (pageOverwritten(pageId, offset)) GCRecommender.Delete else super.apply(pageDir, pageId, offset)
}
