package i2.dedup.streaming.repository

import java.nio.ByteBuffer

import i2.dedup.db.MainIndex
import i2.dedup.repo2._
import i2.dedup.repo2.GCKaczmarekTask.CheckResult
import i2.dedup.streaming.gc.GCStrategy
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.job.SoftIntr
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable

/** Two objects sharing subtree s; x is a dead chunk on the data page, gp a page nothing names. */
class GCTest extends TestRepository {
  val repo = created()
  val h = repo.newHandle()
  val buf = h.newPageHeaderBuffer()
  val R = ChunkType.Raw
  val F = ChunkType.Refs
  val META = PageDirectoryFlags.METADATA
  val Seq(a, b, c, x, g) = Seq(10, 20, 40, 80, 160).zipWithIndex.map { case (n, i) => raw(i + 1, n) }
  val (dp, _) = writePage(h, Seq(a, b, c, x))
  val (gp, gpOffset) = writePage(h, Seq(g))
  val s = node(h, Seq((a.hash, dp, R), (b.hash, dp, R)))
  val (sp, _) = writePage(h, Seq(s), META)
  val r1 = node(h, Seq((s.hash, sp, F), (c.hash, dp, R)))
  val r2 = node(h, Seq((s.hash, sp, F)))
  val (rp, _) = writePage(h, Seq(r1, r2), META)
  repo.updateObject("o1", header(r1, rp))
  repo.updateObject("o2", header(r2, rp))

  val marks = mutable.ArrayBuffer.empty[Seq[Byte]]
  val gcs = new GCStrategy {
    def mark(hash: Array[Byte], pageId: PageId, length: Int): Unit = marks += hash.toSeq
    def filter(hash: Array[Byte], pageId: PageId): Boolean = marks.contains(hash.toSeq)
  }
  val index = mutable.HashMap.empty[ByteBuffer, Long]
  val mainIndex = new MainIndex {
    def get(hash: ByteBuffer): Option[Long] = index.get(hash)
    def put(hash: ByteBuffer, value: Long): Unit = index(hash) = value
  }
  var stopAfter = Int.MaxValue
  var intrCalls = 0
  val intr = new SoftIntr { def apply(): Boolean = { intrCalls += 1; intrCalls > stopAfter } }
  /** The caller's dedupe index: hash -> (page offset << 12 | entry). */
  val dedupe = mutable.HashMap.empty[Seq[Byte], Long]
  val strategy = new Strategy {
    def drop(offset: Long, dir: PageDirectory): Unit = dedupe.retain((_, ref) => ref >>> 12 != offset)
    def index(offset: Long, dir: PageDirectory, hashReader: Long => Array[Byte]): Unit =
      for (i <- 0 until dir.length) dedupe(hashReader(offset << 12 | i).toSeq) = offset << 12 | i
  }

  def gc(): GCMarkTask = repo.newGC(intr, gcs, mainIndex)
  def markAll(m: GCMarkTask, oids: String*): Unit = oids.foreach(o => m.markObject(o, repo.getObject(o)))
  def ids(cs: Chunk.Type*): Seq[Seq[Byte]] = cs.map(_.hash.toSeq)
  def bytes(cs: Chunk.Type*): Long = cs.map(_.bytesOnPage.toLong).sum
  def key(c: Chunk.Type) = ByteBuffer.wrap(c.hash)

  @Test def markWalksEachReachableChunkOnceAndFinishMovesRootsToIndexedPage(): Unit = {
    val (cp, _) = writePage(h, Seq(r1), META) // the same root node on another page
    repo.updateObject("o3", header(r1, rp))
    repo.updateObject("o4", header(r1, cp))
    val m = gc()
    markAll(m, "o1", "o2", "o3", "o4")
    // o2 skips the shared subtree, o3 and o4 their whole tree; neither x nor g is reached
    assertEquals(ids(r1, s, a, b, c, r2), marks)
    assertEquals(Some(sp), index.get(key(s)))
    assertEquals(Some(rp), index.get(key(r1)))
    m.finish(repo)
    assertEquals(rp, repo.getObject("o4").stat.treePageId)
    assertEquals(rp, repo.getObject("o3").stat.treePageId)
  }

  @Test def missingPageOrChunkMakesRunUncleanWithoutStoppingIt(): Unit = {
    val missingPage = node(h, Seq((s.hash, 999L, F), (c.hash, dp, R)))
    val missingChunk = node(h, Seq((g.hash, dp, R), (c.hash, dp, R)))
    for (n <- Seq(missingPage, missingChunk)) {
      val (bp, _) = writePage(h, Seq(n), META)
      val m = gc()
      m.markObject("bad", header(n, bp))
      assertEquals(c.hash.toSeq, marks.last) // the leaf after the error is still marked
      assertEquals(None, index.get(key(n))) // an unclean walk records no root
      // the failed path (bp) is dirty; the missing page 999 is not in the map
      assertEquals(1L, m.finish(repo).optimizeMetadata(strategy).totalPages)
    }
  }

  @Test def softInterruptStopsAtNextDirectory(): Unit = {
    stopAfter = 1
    gc().markObject("o1", repo.getObject("o1"))
    assertEquals(ids(r1, s), marks)
    assertTrue(index.isEmpty)
  }

  @Test def markUploadWalksGivenTree(): Unit = {
    gc().markUpload(DefaultFormatter.chunkDir(r1.b))
    assertEquals(ids(s, a, b, c), marks)
  }

  @Test def abortResetsPageTracker(): Unit = {
    val m = gc()
    h.readPage(buf, dp)
    assertTrue(repo.pageTracker.isReferenced(dp))
    m.abort()
    assertFalse(repo.pageTracker.isTrackingEnabled)
    assertFalse(repo.pageTracker.isReferenced(dp))
  }

  @Test def gcCycleFreesGarbageAndKeepsLiveDataAcrossReopen(): Unit = {
    dedupe(g.hash.toSeq) = gpOffset << 12 // as the writer indexed it
    repo.flush()
    val m = gc()
    markAll(m, repo.listObjectIds.toSeq: _*)
    val k = m.finish(repo)
    k.optimizeMetadata(strategy)
    val Seq(log) = k.logfiles
    val meta = bytes(s, r1, r2)
    // gp is Delete, dp is GC (x is dead), sp and rp are Ignore
    assertEquals(CheckResult(bytes(x, g), bytes(a, b, c) + meta, 0), k.checkLogfile(log))
    val res = k.cleanLogfile(log, strategy)
    k.finish()
    assertEquals(bytes(g), res.raw.prunedPageBytes)
    assertEquals((bytes(x), bytes(a, b, c)), (res.raw.droppedChunkBytes, res.raw.copiedBytes))
    assertEquals((0L, meta), (res.metadata.prunedPageBytes, res.metadata.fullCopiedBytes))
    assertEquals(ids(a, b, c, s, r1, r2).toSet, dedupe.keySet)
    assertEquals(h.pageOffset(dp), Some(dedupe(a.hash.toSeq) >>> 12))

    def gone(hd: RepositoryHandle): Unit =
      try { hd.readPage(buf, gp); fail("garbage page still mapped") } catch { case _: PageNotFoundException => }
    gone(h)
    val trash = repo.stats().trash
    assertTrue(trash > 0)
    assertEquals((trash, 1), repo.purge())
    assertEquals(0L, repo.stats().trash)
    assertEquals((0L, 0), repo.purge())

    repo.close()
    val reopened = open().newHandle()
    val dir = reopened.readPage(buf, dp).get
    assertEquals(ids(a, b, c), hashes(dir))
    dir.sample(1)(md => reopened.readChunk(md.offset)(_.bytesOnPage))
    assertEquals(ids(r1, r2), hashes(reopened.readPage(buf, repo.getObject("o1").stat.treePageId).get))
    gone(reopened)
  }

  @Test def pageReadDuringGcIsCopiedWholeAndLockedPageIsUnreadable(): Unit = {
    repo.flush()
    val m = gc()
    markAll(m, "o1", "o2")
    val reader = repo.newHandle()
    reader.readPage(buf, dp)
    val k = m.finish(repo)
    val Seq(log) = k.logfiles
    val dpBytes = bytes(a, b, c, x)
    assertEquals(dpBytes, k.checkLogfile(log).bytesLocked)
    val res = k.cleanLogfile(log, strategy)
    assertEquals((dpBytes, dpBytes, 0L), (res.raw.lockedBytes, res.raw.fullCopiedBytes, res.raw.droppedChunkBytes))
    assertEquals(ids(a, b, c, x), hashes(reader.readPage(buf, dp).get))
    assertTrue(repo.pageTracker.lock(sp))
    assertEquals(None, h.readPage(buf, sp))
    k.finish()
    assertFalse(repo.pageTracker.isTrackingEnabled)
    assertTrue(h.readPage(buf, sp).isDefined)
  }

  @Test def optimizeMetadataRewiresRefsToIndexedPage(): Unit = {
    // a copy of the shared subtree beside the unmarked node r2, on a page not flagged METADATA
    val (sp2, _) = writePage(h, Seq(s, r2))
    val r3 = node(h, Seq((s.hash, sp2, F)))
    val junk = node(h, Seq((c.hash, dp, R))) // unmarked
    val (p3, p3Offset) = writePage(h, Seq(r3, junk), META)
    dedupe(junk.hash.toSeq) = p3Offset << 12 | 1 // as the writer indexed it
    repo.updateObject("o3", header(r3, p3))
    repo.flush()
    val m = gc()
    markAll(m, "o1", "o3") // s is indexed under sp, so o3's walk finds sp2 and p3 dirty
    val k = m.finish(repo)
    val opt = k.optimizeMetadata(strategy)
    // only METADATA pages are filtered: sp2 keeps r2, p3 loses junk, whose index entry goes
    assertEquals((2L, 3L), (opt.totalPages, opt.keptChunks))
    assertFalse(dedupe.contains(junk.hash.toSeq))
    val Seq(log) = k.logfiles
    // the old copies of sp2 and p3 are overwritten now: Delete
    val res = k.cleanLogfile(log, strategy)
    assertEquals((bytes(r3, junk), bytes(s, r2, g)), (res.metadata.prunedPageBytes, res.raw.prunedPageBytes))
    k.finish()
    val dir = h.readPage(buf, p3).get
    assertEquals(ids(r3), hashes(dir))
    assertEquals(h.pageOffset(p3), Some(dedupe(r3.hash.toSeq) >>> 12))
    var entries = Seq.empty[(Seq[Byte], PageId, Long, Byte)]
    dir.sample(1)(md => h.readChunk(md.offset) { case Chunk.Refs(body) =>
      DefaultFormatter.chunkDir(body).sample(1)((hs, p, o, t) => entries :+= ((hs.toSeq, p, o, t)))
      case other => fail(s"not a tree node: $other")
    })
    assertEquals(Seq((s.hash.toSeq, sp, 4L, F)), entries)
  }
}
