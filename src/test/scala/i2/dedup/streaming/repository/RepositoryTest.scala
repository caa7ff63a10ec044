/*
 * Checks repository lifecycle and basic I/O on fresh temporary repositories: creation and version
 * checks with a version-2 upgrade, page write, read, replace and reopen, page tracking with locks,
 * and write metrics. Several tests close the repository and reopen it with open() on the same base
 * path, to show that the data persists across instances.
 */
package i2.dedup.streaming.repository

import java.nio.ByteBuffer
import java.nio.file.Files

import i2.dedup.metric.Instrumentation
import i2.dedup.repo2._
import i2.dedup.streaming.thrift.PageFileNotFoundException
import i2.dedup.streaming.{RepoExistsException, ServerPaths, Version2ServerPaths}
import org.junit.Assert._
import org.junit.Test

class RepositoryTest extends TestRepository {
  val paths = ServerPaths(base)

  /**
   * check moves from RepoNotExists to RepoExists after create, and a second create fails. An
   * unexpected version string makes check report IncompatibleVersion and makes open throw
   * IllegalVersionError.
   */
  @Test def createCheckAndMigrate(): Unit = {
    assertEquals(FsRepository.RepoNotExists, FsRepository.check(paths))
    FsRepository.create(base, "label", "uuid")
    assertEquals(FsRepository.RepoExists, FsRepository.check(paths))
    try { FsRepository.create(base, "label", "uuid"); fail() } catch { case _: RepoExistsException => }

    Files.write(paths.versionFile, "3.1.0\n".getBytes)
    assertEquals(FsRepository.IncompatibleVersion, FsRepository.check(paths))
    try { open(); fail() } catch { case _: FsRepository.IllegalVersionError => }

    // A v2 layout: uuid and label beside the logfiles, no version file.
    Seq(paths.versionFile, paths.uuidFile, paths.labelFile).foreach(Files.delete)
    val v2 = new Version2ServerPaths(paths)
    Files.write(v2.uuidFile, "old-uuid".getBytes)
    Files.write(v2.labelFile, "old-label".getBytes)
    // This pattern binding throws a MatchError if check answers any other state. Calling upgrade
    // twice shows a repeated call succeeds, and the old label and uuid are carried over.
    val FsRepository.RepoNeedsUpgrade(upgrade) = FsRepository.check(paths)
    upgrade()
    upgrade()
    assertEquals(FsRepository.RepoExists, FsRepository.check(paths))
    val repo = open()
    assertEquals(("old-label", "old-uuid"), (repo.stats().label, repo.stats().uuid))
    repo.close()
  }

  /**
   * Page ids start at 1. readDirectory at a page's offset gives the same hashes as readPage, and
   * readChunk at the second chunk's offset returns the 100-byte chunk. An unknown page id raises
   * PageNotFoundException, and an offset of 1 << 40 raises PageFileNotFoundException.
   */
  @Test def writeReadRewriteAndReopen(): Unit = {
    var repo = created()
    var h = repo.newHandle()
    val (p1, o1) = writePage(h, Seq(raw(1), raw(2, 100)))
    val (p2, _) = writePage(h, Seq(raw(3)))
    assertEquals((1L, 2L), (p1, p2))
    val buffer = ByteBuffer.allocate(1024)
    val dir = h.readPage(buffer, p1).get
    assertEquals(Seq(raw(1).hash.toSeq, raw(2, 100).hash.toSeq), hashes(dir))
    assertEquals(Some(o1), h.pageOffset(p1))
    assertEquals(hashes(dir), hashes(h.readDirectory(buffer, o1).get))
    assertEquals(hashes(dir), hashes(repo.newReadonlyHandle.readPage(buffer, p1).get))
    var offsets = Seq.empty[Long]
    dir.sample(1)(md => offsets :+= md.offset)
    h.readChunk(buffer, offsets(1)) match {
      case Chunk.Raw(data, hash) => assertEquals(100, data.remaining()); assertArrayEquals(raw(2, 100).hash, hash)
    }
    try { h.readPage(buffer, 9); fail() } catch { case _: PageNotFoundException => }
    try { h.readChunk(buffer, 1L << 40); fail() } catch { case _: PageFileNotFoundException => }

    // A replacement formatter rewrites p1 at a higher offset. Later reads of p1, including after
    // reopening, see only the new chunk, and the next new page id is still 3.
    val f = h.replacementFormatter(h.newFormatterBuffer(), p1)
    f.append(raw(4))
    val (o1b, _) = f.writeDown()
    assertTrue(o1b > o1)
    assertEquals(Seq(raw(4).hash.toSeq), hashes(h.readPage(buffer, p1).get))
    h.close()
    repo.close()

    repo = open()
    h = repo.newHandle()
    assertEquals(Seq(raw(4).hash.toSeq), hashes(h.readPage(buffer, p1).get))
    assertEquals(Seq(raw(3).hash.toSeq), hashes(h.readPage(buffer, p2).get))
    assertEquals(3L, h.newFormatter(h.newFormatterBuffer()).pageId)
    repo.close()
  }

  /**
   * Reads before enableTracking leave pages lockable. Once tracking is on, a read through h
   * references p1 so it cannot be locked, while a read through a read-only handle does not
   * reference p2. A locked p2 then reads as None through h, and reset clears both the lock and the
   * reference.
   */
  @Test def trackedReadsAndLockedPages(): Unit = {
    val repo = created()
    val h = repo.newHandle()
    val (p1, _) = writePage(h, Seq(raw(1)))
    val (p2, _) = writePage(h, Seq(raw(2)))
    val tracker = repo.pageTracker
    val buffer = ByteBuffer.allocate(1024)
    h.readPage(buffer, p1)
    assertTrue("untracked reads are not recorded", tracker.lock(p1))
    tracker.reset()

    tracker.enableTracking()
    assertTrue(h.readPage(buffer, p1).isDefined)
    assertFalse("a referenced page cannot be locked", tracker.lock(p1))
    assertTrue(repo.newReadonlyHandle.readPage(buffer, p2).isDefined)
    assertTrue("read-only handles do not reference", tracker.lock(p2))
    assertEquals(None, h.readPage(buffer, p2))
    tracker.reset()
    assertTrue(h.readPage(buffer, p2).isDefined)
    assertTrue(tracker.lock(p1))
    repo.close()
  }

  @Test def metricsAreNamedByGroup(): Unit = {
    val repo = created()
    // The timer lives in a shared registry, so the count is read first and the test asserts an
    // increase of exactly one per page write.
    val before = Instrumentation.registry.timer("repository.page.write-latency").getCount
    writePage(repo.newHandle(), Seq(raw(1)))
    assertEquals(before + 1, Instrumentation.registry.timer("repository.page.write-latency").getCount)
    repo.close()
  }
}
