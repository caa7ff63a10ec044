/*
 * Checks repository repair against single-byte corruption of a log file. newTestset writes npages
 * pages of pageSize four-byte chunks into a fresh repository and keeps its log file bytes, page
 * offsets and directories. Each corruption case clones that log into a new repository with
 * newRepoClone, damages one byte with corruptAt, runs repair on the affected range, then checks
 * the repair report and what normal and lost-and-found handles can still read. main runs both
 * tests for every npages from 1 to 2 and pageSize from 0 to 2, and every clone is deleted after
 * its case so no case sees another's damage.
 */
package i2.dedup.streaming.repository

import java.nio.file._
import java.nio.ByteBuffer
import java.nio.file.attribute.BasicFileAttributes

import grizzled.slf4j.Logging

import java.util

import i2.dedup.ShaHash
import i2.dedup.repo2.fs.RepairTestHelper._
import i2.dedup.repo2.fs.LogfileDirectory
import i2.dedup.repo2.fs.RepairTestHelper
import i2.dedup.repo2.{Chunk, DefaultFormatter, PageDirectory}
import i2.dedup.repo2.DefaultFormatter.rawChunkSize
import i2.dedup.streaming.ServerPaths

import scala.collection.mutable.ArrayBuffer

object LostnFoundTest extends Logging {
  /**
   * pages holds the log offset from writeDown for each page in page-id order, and dirs holds the
   * directory read back for the same page, so index i in both belongs to page id i + 1.
   */
  private case class TestSet(logfile: ByteBuffer, pages: Seq[Long], dirs: Seq[PageDirectory], logfilePath: Path)

  def main(args: Array[String]): Unit = {
    for {
      npages ← 1.to(2)
      pageSize ← 0.to(2)
    } {
      testCorruptedPage(npages, pageSize)
      testCorruptedRawChunks(npages, pageSize)
    }
  }

  /**
   * Damages every data chunk one byte at a time, each time in a fresh clone. Only the damaged
   * chunk's raw bytes may be lost, any chunk after it in the page goes to lost-and-found, and the
   * chunks before it form the rebuilt page.
   */
  private[this] def testCorruptedRawChunks(npages: Int, pageSize: Int): Unit = withTS(npages, pageSize) {
    ts =>
      info(f"chunk corruption test. npages=$npages%d pageSize=$pageSize%d pages = ${ts.pages}")
      // Corrupt each chunk
      for {
        id ← 0.until(npages)
        pageOffset = ts.pages(id)
        pageId = id + 1
      } {
        var chunkId = -1
        ts.dirs(id).sample(1)(d => {
          chunkId += 1
          // Uses the same formula newTestset used when writing, so the expected hash can be
          // recomputed; with npages = 2, page index 1 and chunkId 1 it gives counter 3.
          val counter = id * npages + chunkId
          // Every chunk carries exactly four bytes of test data, so this raw size is the same for
          // all chunks.
          val rawSize = rawChunkSize(4)
          val refHash = testDataHash(counter)
          assert(util.Arrays.equals(d.hash, refHash))
          // Corrupt each offset of the chunk
          for (offset ← d.offset.until(d.offset + rawSize)) {
            info(f"corrupting chunk $counter%d / offset $offset%d")

            val (logfilePath, repo) = newRepoClone(ts)
            corruptAt(ts.logfile, logfilePath, offset.toInt, 1)
            val rr = repo.repair(repo.affectedRange(offset))
            info(s"testCorruptedRawChunks rr = $rr")

            assert(rr.bytesLost == rawSize)
            // If this is not the last chunk of the page, we should have
            // a chunk lost and found
            if (chunkId < pageSize - 1) {
              assert(rr.chunksLostAndFound.size == 1)
            } else {
              assert(rr.chunksLostAndFound.isEmpty)
            }
            // Check that the rebuilt page is OK
            // unless this is the very first chunk of the page
            if (chunkId > 0) {
              withHandle(repo) { h =>
                val buffer = ByteBuffer.allocate(1024)
                val dir = h.readPage(buffer, pageId)
                assert(dir.isDefined)
                assert(dir.get.length == chunkId)
              }
            }
            deleteRepo(logfilePath, repo)
          }
        })
      }
  }

  /**
   * Damages the first byte of each page's record at its page offset, one clone per page. Only that
   * page may vanish from normal reads, and its directory, if it listed any chunks, must reappear
   * in lost-and-found with the same hashes.
   */
  private[this] def testCorruptedPage(npages: Int, pageSize: Int): Unit = withTS(npages, pageSize) {
    _ =>
      // Create the testset and a separate clone for each corruption test
      // so we don't recover from previous corruptions ;)
      val ts = newTestset(pageSize, npages)

      info(f"testCorruptedPage: npages=$npages%d pageSize=$pageSize%d pageOffsets=${ts.pages}")
      // Advanced once per pageId below, so it always yields the directory of the page currently
      // being corrupted.
      val dirs = ts.dirs.iterator

      for {
        pageId ← 1.to(ts.pages.size)
        offset = ts.pages(pageId - 1)

      } {
        info(f"injection corruption at page $pageId%d / offset $offset%d")

        val (logfilePath, repo) = newRepoClone(ts)

        // Raw size of the chunk at the page offset, which gets destroyed
        val bytesLost =
          // Read from the still-undamaged clone, this is the raw size of the record at the page
          // offset, which the repair report must count as lost.
          withHandle(repo) {
            h ⇒ DefaultFormatter.rawChunkSize(h.readChunk(ByteBuffer.allocate(64), offset).bytesOnPage)
          }

        // Grab data chunk sizes from the page we're going to corrupt
        var chunkBytesLost = 0
        dirs.next().sample(1) {
          md ⇒ {
            val rawSize = DefaultFormatter.rawChunkSize(md.bytesInData)
            chunkBytesLost += rawSize
          }
        }

        corruptAt(ts.logfile, logfilePath, offset.toInt, 1)
        val rr = repo.repair(repo.affectedRange(offset))
        info(s"rr = $rr")

        assert(rr.bytesLost == bytesLost)
        assert(rr.newPages.size == npages - 1) // All but the corrupted page
        if(pageSize != 0)
          assert(rr.chunksLostAndFound.size == 1) // Index page LnF
        else
          assert(rr.chunksLostAndFound.size == 0) // No Index page LnF, since nothing was in the page

        withHandle(repo) {
          h ⇒
            val buffer = ByteBuffer.allocate(128)
            val pagesFound = new ArrayBuffer[Long](npages) // Should find all but one page
            // Run through all found pages and make sure that they are not the corrupted page
            // and are not listed twice
            for (pageOffset ← rr.newPages) {
              val pageDir = h.readDirectory(buffer, pageOffset).get
              assert(pageDir.pageId != pageId)
              assert(! pagesFound.contains(pageDir.pageId))
              assert(pageDir.length == pageSize)
              pagesFound += pageDir.pageId
            }

            // assert(false) throws an AssertionError, which the PageNotFoundException case does
            // not catch, so the test fails if the corrupted page can still be read.
            try {
              h.readPage(buffer, pageId)
              assert(false)
            } catch {
              case d: PageNotFoundException ⇒ {}
            }
        }

        withLnfHandle(repo) {
          h ⇒
            val buffer = ByteBuffer.allocate(128)
            if (rr.chunksLostAndFound.nonEmpty)  {
              // Read the salvaged index page and make sure it matches the lost one
              val pageDir = h.readDirectory(buffer, rr.chunksLostAndFound(0)).get
              // ts.dirs is indexed from zero while page ids start at one.
              val refDir = ts.dirs(pageId - 1)

              assert(pageDir.length == refDir.length)
              for(i ← 0.until(pageDir.length))
                assert(util.Arrays.equals(pageDir.getHash(i), refDir.getHash(i)))
            }
        }

        deleteRepo(logfilePath, repo)
      }
  }

  /**
   * Builds a fresh test set, passes it to test and then removes ts.logfilePath; there is no
   * finally, so an exception in test skips the removal.
   */
  private[this] def withTS(npages: Int, pageSize: Int)(test: TestSet ⇒ Unit): Unit = {
    val ts = newTestset(pageSize, npages)
    test(ts)
    deleteRecursively(ts.logfilePath)
  }

  /**
   * Deletes each file as it is visited and each directory only in postVisitDirectory, after its
   * contents are gone, because Files.delete rejects a non-empty directory. If p is a regular file,
   * only that file is deleted.
   */
  private def deleteRecursively(p: Path): Unit = Files.walkFileTree(p,
    new SimpleFileVisitor[Path]{
      override def visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult = {
        Files.delete(file)
        FileVisitResult.CONTINUE
      }

      override def postVisitDirectory(dir: Path, exc: java.io.IOException): FileVisitResult = {
        Files.delete(dir)
        FileVisitResult.CONTINUE
      }
    })

  /**
   * Opens a normal handle, runs cb with it and closes it in finally, so a failing assertion inside
   * cb still releases the handle.
   */
  private[this] def withHandle[A](repo:FsRepository)(cb: RepositoryHandle ⇒ A): A = {
    val handle = repo.newHandle()
    try {
      cb(handle)
    } finally {
      handle.close()
    }
  }

  /**
   * Same pattern as withHandle, but the handle comes from newLostnFoundHandle, through which
   * salvaged records are read at the offsets listed in chunksLostAndFound.
   */
  private[this] def withLnfHandle[A](repo:FsRepository)(cb: RepositoryHandle ⇒ A): A = {
    val handle = repo.newLostnFoundHandle()
    try {
      cb(handle)
    } finally {
      handle.close()
    }
  }

  /**
   * The match has only a Chunk.Type case, so any other result of readChunk raises a MatchError
   * instead of a failed assertion.
   */
  private[this] def assertHash(h: RepositoryHandle, offset: Long, expected: Array[Byte]): Unit = {
    val buffer = ByteBuffer.allocate(1024)
    h.readChunk(buffer, offset) match {
      case chunkType: Chunk.Type ⇒ assert(util.Arrays.equals(chunkType.hash, expected))
    }
  }

  private[this] def checkChunksLostAndFound(found: Seq[Array[Byte]], expect: Seq[Array[Byte]]): Unit = {
    assert(found.size == expect.size)
    // Arrays.equals compares contents; == on arrays would compare references only.
    for ((f,e) <- found.zip(expect))
      assert(util.Arrays.equals(f, e))
  }

  /**
   * Writes npages pages of pageSize chunks through one handle; writeDown returns each page's log
   * offset and length, and the page is read back with a buffer of exactly that length to capture
   * its directory.
   */
  private[this] def newTestset(pageSize: Int, npages: Int): TestSet = {
    val path = newBasedir

    val repo = createRepo(path)
    val logfilePath = LogfileDirectory.logfilePath(path.resolve("data"), 0L)

    val handle = repo.newHandle()
    val ts =
      for {
        pageId ← 1.to(npages)
      } yield {
        val f = handle.newFormatter(handle.newFormatterBuffer())
        for (chunkId ← 0.until(pageSize)) {
          // pageId starts at 1 here, so page 1 chunk 0 gives counter 0, matching id * npages +
          // chunkId in the chunk test.
          val counter: Int = (pageId - 1) * npages + chunkId
          val hash = testDataHash(counter)
          f.append(Chunk.Raw(testData(counter), hash))
        }

        val (offset, length) = f.writeDown()
        val buffer = ByteBuffer.allocate(length)

        val page = handle.readPage(buffer, f.pageId).get

        (offset, page)
      }
    // The log file bytes are read only after the handle and repository are closed, once all
    // writing is finished.
    handle.close()
    repo.close()
    val (pages, dirs) = ts.unzip
    TestSet(RepairTestHelper.readFile(logfilePath), pages, dirs, logfilePath)
  }

  private[this] def testData(counter: Int): ByteBuffer =
    // Writes the counter as four big-endian bytes and flips to position 0, limit 4, so 3 becomes
    // 00 00 00 03.
    ByteBuffer.allocate(4).putInt(counter).flip()

  private[this] def testDataHash(counter: Int): Array[Byte] =
    // Each call builds its own buffer, so hashing never consumes a buffer used elsewhere.
    ShaHash(testData(counter)).value

  private[this] def newBasedir: Path = {
    // Names each directory by the current time in milliseconds under scratch in the working
    // directory.
    Paths.get("scratch").resolve("lostnfoundtest." + System.currentTimeMillis())
  }

  /**
   * Create a copy of a test set ready for corrupting
   * @return (logfilePath, repository)
   */
  private[this] def newRepoClone(ts: TestSet): (Path, FsRepository) = {
    // A repository is created and closed here only to lay out the directories; the saved log is
    // then copied to where its first log file is expected.
    val baseDir = newBasedir
    val repo = createRepo(baseDir)
    repo.close()

    val logfilePath = LogfileDirectory.logfilePath(baseDir.resolve("data"), 0L)
    // The clone is then opened with the two-argument constructor, so the failing callback that
    // createRepo attaches is absent here.
    Files.copy(ts.logfilePath, logfilePath)
    (logfilePath, new FsRepository(ServerPaths(baseDir), false))
  }

  private[this] def deleteRepo(logfilePath: Path, repo: FsRepository): Unit = {
    // Closes the repository before deleting it; repair has moved its log file to the trash.
    repo.close()
    deleteRecursively(logfilePath.getParent.getParent)
  }

  private[this] def createRepo(path: Path): Repository with MetadataRepository = {
    FsRepository.create(path, "", "")
    // The callback fails the test if the repository ever calls it, so building the test set must
    // run without that callback firing.
    FsRepository(ServerPaths(path), false)((range, report, cause) => assert(false))
  }
}
