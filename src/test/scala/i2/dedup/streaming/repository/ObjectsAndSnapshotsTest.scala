/*
 * Exercises a repository's object metadata, stats, snapshots, flush, reopen and purge, each test
 * against a fresh temporary repository from TestRepository. Tests run their body through using, so
 * the repository is closed even when an assertion fails, and a later open() on the same base path
 * can proceed. Headers are compared as plain tuples built by fields, and snapshot contents as
 * (offset, page id or hash) pairs built by records. The snapshot and purge tests call flush
 * between page writes, so the data spans more than one logfile segment.
 */
package i2.dedup.streaming.repository

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.file.Files

import i2.dedup.repo2._
import i2.dedup.streaming.{ImageHeaderIO, ObjectNotFoundException, ServerPaths}
import i2.dedup.streaming.thrift.{DedupImageHeader, DedupImageStat}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** Object headers, stats, snapshots, flush and close, purge. */
class ObjectsAndSnapshotsTest extends TestRepository {
  type Repo = Repository with MetadataRepository
  val paths = ServerPaths(base)

  /**
   * The finally clause closes r whether f returns or throws, and the value of f is passed through
   * unchanged.
   */
  def using[A](r: Repo)(f: Repo => A): A = try f(r) finally r.close()
  def buf(s: String): ByteBuffer = ByteBuffer.wrap(s.getBytes("UTF-8"))
  /**
   * Flattens a header into a tuple so assertEquals compares contents: meta becomes an immutable
   * Scala Map, and ByteBuffer equality compares the remaining bytes. The order is treeHash,
   * treePageId, treeHeight, version, meta, valid.
   */
  def fields(h: DedupImageHeader) =
    (h.stat.treeHash, h.stat.treePageId, h.treeHeight, h.version, h.meta.asScala.toMap, h.valid)
  /** A page record as its page id, any other record as its hash. */
  def what(c: Chunk.Type): Any = c match { case p: Chunk.Page => p.pageId case _ => c.hash.toSeq }
  /**
   * Keeps the pairs in the order Snapshot.foreach visits them, so tests can assert on record order
   * as well as content.
   */
  def records(s: Snapshot): Seq[(Long, Any)] = {
    val b = Seq.newBuilder[(Long, Any)]
    s.foreach((o, c) => b += o -> what(c))
    b.result()
  }

  /**
   * The header is built with 2 and 3 in the treeHeight and version slots. The assertions expect a
   * directory inside objectDir not to be listed as an object. updateObjectKv adds k2 and replaces
   * the value of k, while the other fields stay as written.
   */
  @Test def objectHeadersAreUpdatedListedKeyedAndDeletedToTrash(): Unit = using(created()) { repo =>
    val h = header(raw(1), 7)
    repo.updateObject("a", new DedupImageHeader(h.stat, 2, 3, Map("k" -> buf("v")).asJava, false))
    Files.createDirectory(paths.objectDir.resolve("dir"))
    assertEquals(Seq("a"), repo.listObjectIds.toSeq)
    assertTrue(repo.existsObject("a"))
    assertFalse(repo.existsObject("b"))
    repo.updateObjectKv("a", "k2", buf("w"))
    repo.updateObjectKv("a", "k", buf("x"))
    assertEquals((h.stat.treeHash, 7L, 2, 3, Map("k" -> buf("x"), "k2" -> buf("w")), false),
      fields(repo.getObject("a")))
    repo.deleteObject("a")
    assertFalse(repo.existsObject("a"))
    assertEquals(Seq(), repo.listObjectIds.toSeq)
    // A deleted header leaves the object list but is kept under the same id in the metadata trash
    // directory.
    assertTrue(Files.exists(paths.metadataTrashDir.resolve("a")))
    repo.updateObject("a", h)
    repo.deleteObject("a") // overwrites the trashed copy
    val trashed = Files.readAllBytes(paths.metadataTrashDir.resolve("a"))
    assertEquals(fields(h), fields(ImageHeaderIO.unapply(trashed).get))
  }

  @Test def badHeadersAndMissingObjectsAreRefused(): Unit = using(created()) { repo =>
    // A 19-byte tree hash and a tree page id of 0 are each refused with an AssertionError, and
    // neither attempt creates the object. A missing object fails getObject with
    // ObjectNotFoundException and deleteObject with IOException.
    val shortHash = new DedupImageHeader(new DedupImageStat(ByteBuffer.allocate(19), 7), 1, 3, null)
    assertThrows(classOf[AssertionError], () => repo.updateObject("a", shortHash))
    assertThrows(classOf[AssertionError], () => repo.updateObject("a", header(raw(1), 0)))
    assertFalse(repo.existsObject("a"))
    assertThrows(classOf[ObjectNotFoundException], () => repo.getObject("a"))
    assertThrows(classOf[IOException], () => repo.deleteObject("a"))
  }

  /**
   * Encoding then decoding must return every field, including an empty meta value and valid set to
   * true. Input one byte short, one byte long, or only three bytes must decode to None rather than
   * to a partial header.
   */
  @Test def imageHeaderIoDecodesEveryFieldAndRejectsOtherBytes(): Unit = {
    val full = new DedupImageHeader(new DedupImageStat(ByteBuffer.wrap(raw(1).hash), 9), 4, 3,
      Map("k" -> buf("v"), "l" -> buf("")).asJava, true)
    for (h <- Seq(full, header(raw(2), 5)))
      assertEquals(fields(h), fields(ImageHeaderIO.unapply(ImageHeaderIO(h)).get))
    val bytes = ImageHeaderIO(full)
    for (bad <- Seq(bytes.dropRight(1), bytes :+ 0.toByte, Array[Byte](0, 0, 0)))
      assertEquals(None, ImageHeaderIO.unapply(bad))
  }

  /**
   * A fresh repository reports both numeric stats as 0. After a 1000-byte chunk is written, size
   * exceeds 1000 because of record overhead, and it equals the summed lengths of the files in the
   * backing store.
   */
  @Test def statsGiveLabelUuidAndStoreSize(): Unit = using(created()) { repo =>
    assertEquals(Repository.Stats("label", "uuid", 0, 0), repo.stats())
    writePage(repo.newHandle(), Seq(raw(1, 1000)))
    val size = repo.stats().size
    assertTrue(size > 1000)
    assertEquals(paths.backingStore.toFile.listFiles.map(_.length).sum, size)
  }

  /**
   * Pages a and b are written to the first segment, then flush starts a second segment for c. The
   * full snapshot yields each page record followed by its chunks: a, 1, 2, b, 3, c, 4, which is
   * seven records. Only page records carry a Long, so collecting them gives the page offsets.
   */
  @Test def snapshotsListRangeSegmentsMaxPageIdAndRecordsInOrder(): Unit = using(created()) { repo =>
    val h = repo.newHandle()
    val (a, oA) = writePage(h, Seq(raw(1), raw(2)))
    val (b, oB) = writePage(h, Seq(raw(3)))
    repo.flush()
    val (c, oC) = writePage(h, Seq(raw(4)))
    val full = repo.fullSnapshot
    val rs = records(full)
    def hs(n: Int) = raw(n).hash.toSeq
    assertEquals(Seq(a, hs(1), hs(2), b, hs(3), c, hs(4)), rs.map(_._2))
    assertEquals(Seq(oA, oB, oC), rs.collect { case (o, _: Long) => o })
    rs.foreach { case (o, w) => assertEquals(w, h.readChunk(o)(what)) }
    assertEquals((0L, repo.stats().size, 2, c),
      (full.range.start, full.range.until, full.segments.size, full.maxPageId))
    // Starting from oB skips page a and its two chunks (drop 3). Starting from oC keeps only the
    // second segment and skips five records.
    val fromB = repo.incrementalSnapshot(oB)
    assertEquals((oB, full.range.until, 2), (fromB.range.start, fromB.range.until, fromB.segments.size))
    assertEquals(rs.drop(3), records(fromB))
    val fromC = repo.incrementalSnapshot(oC)
    assertEquals(Seq(full.segments(1).startOffset), fromC.segments.map(_.startOffset))
    assertEquals(rs.drop(5), records(fromC))
    assertTrue(repo.isPageCovered(fromC.range, c))
    assertFalse(repo.isPageCovered(fromC.range, a))
    // A page id past maxPageId is unknown, so it throws instead of answering false.
    assertThrows(classOf[PageNotFoundException], () => repo.isPageCovered(full.range, c + 1))
  }

  /**
   * Page a lands in the single initial segment, and flush adds a second segment. Page b, written
   * after the flush, starts at or beyond that segment. After reopening, a read-only handle must
   * find the same offsets and chunk hashes, and the object header must also survive.
   */
  @Test def flushStartsLogfileAndReopenKeepsPagesAndObjects(): Unit = {
    val pages = using(created()) { repo =>
      val h = repo.newHandle()
      val a = writePage(h, Seq(raw(1), raw(2)))
      assertEquals(1, repo.fullSnapshot.segments.size)
      repo.flush()
      val segs = repo.fullSnapshot.segments
      assertEquals(2, segs.size)
      val b = writePage(h, Seq(raw(3)))
      assertTrue(b._2 >= segs(1).startOffset)
      repo.updateObject("o", header(raw(1), a._1))
      Seq(a -> Seq(1, 2), b -> Seq(3))
    }
    using(open()) { repo =>
      val h = repo.newReadonlyHandle
      for (((pid, off), ns) <- pages) {
        assertEquals(Some(off), h.pageOffset(pid))
        assertEquals(ns.map(raw(_).hash.toSeq), hashes(h.readPage(h.newChunkDirBuffer(), pid).get))
      }
      assertEquals(fields(header(raw(1), pages.head._1._1)), fields(repo.getObject("o")))
    }
  }

  @Test def purgeEmptiesMetadataTrashAndDeletesOneLogfilePerCall(): Unit = {
    val sizes = using(created()) { repo =>
      val h = repo.newHandle()
      // Each page is followed by a flush, and the two chunks differ in size (100 and 200 bytes),
      // so the two affected ranges can be told apart by width.
      val offsets = Seq(1, 2).map { n => val o = writePage(h, Seq(raw(n, 100 * n)))._2; repo.flush(); o }
      // Repair is applied to intact data here. The test expects each repaired range to add its
      // full width to the trash stat.
      val sizes = offsets.map { o => val r = repo.affectedRange(o); repo.repair(r); r.until - r.start }
      repo.updateObject("o", header(raw(1), 5))
      repo.deleteObject("o")
      // The metadata trash from deleteObject does not count toward this total, which equals only
      // the two range widths.
      assertEquals(sizes.sum, repo.stats().trash)
      sizes
    }
    using(open()) { repo =>
      assertEquals(sizes.sum, repo.stats().trash)
      // Each purge removes at most one logfile and answers (bytes freed, files removed). The first
      // call also empties the metadata trash. The third call finds nothing and answers (0, 0).
      val (bytes, n) = repo.purge()
      assertEquals(0, paths.metadataTrashDir.toFile.list().length)
      assertEquals(1, n)
      assertTrue(sizes.contains(bytes))
      assertEquals(sizes.sum - bytes, repo.stats().trash)
      assertEquals((sizes.sum - bytes, 1), repo.purge())
      assertEquals((0L, 0), repo.purge())
      assertEquals(0L, repo.stats().trash)
      assertEquals(Seq(), paths.logfileTrashDir.toFile.list().filter(_.endsWith(".ddl")).toSeq)
    }
  }
}
