/*
 * Damages logfile bytes on disk and checks how the repository recovers, either through an explicit
 * repair of affectedRange or through the repair run when open() reopens the repository. The
 * corrupt helper inverts one byte in the first logfile, and chunkOffsets finds where a page's
 * chunks lie so a test can hit a chosen chunk. The assertions cover the bytes lost, the pages
 * rebuilt, the records moved to lost-and-found, and the growth of the trash.
 */
package i2.dedup.streaming.repository

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

import i2.dedup.repo2._
import i2.dedup.repo2.fs.LogfileDirectory
import i2.dedup.streaming.ServerPaths
import org.junit.Assert._
import org.junit.Test

class RepairTest extends TestRepository {
  /**
   * The single buffer is reused for every read within a test.
   */
  val buffer: ByteBuffer = ByteBuffer.allocate(1024)

  /** Inverts the byte at a global offset of the first logfile, which starts at 0. */
  def corrupt(offset: Long): Unit = {
    val ch = FileChannel.open(LogfileDirectory.logfilePath(ServerPaths(base).backingStore, 0L),
      StandardOpenOption.READ, StandardOpenOption.WRITE)
    val b = ByteBuffer.allocate(1)
    ch.read(b, offset)
    b.flip()
    // Inverting changes the byte whatever its value, since ~x never equals x. The flip before this
    // line makes the write put back exactly the one byte that was read.
    b.put(0, (~b.get(0)).toByte)
    ch.write(b, offset)
    ch.close()
  }

  def chunkOffsets(h: RepositoryHandle, pageId: PageId): Seq[Long] = {
    var offsets = Seq.empty[Long]
    // Collects each chunk's offset in the order sample(1) passes them, so index 1 is the page's
    // second chunk.
    h.readPage(buffer, pageId).get.sample(1)(md => offsets :+= md.offset)
    offsets
  }

  /**
   * Corrupting the first byte of p1's page record is expected to lose a page directory of two
   * entries. Page p2 comes back as one new page with its chunks intact, p1 becomes unreadable, and
   * p1's directory hashes end up in lost-and-found.
   */
  @Test def damagedPageRecordGoesToLostAndFound(): Unit = {
    val repo = created()
    val h = repo.newHandle()
    val (p1, o1) = writePage(h, Seq(raw(1), raw(2)))
    val (p2, _) = writePage(h, Seq(raw(3), raw(4)))
    val lost = hashes(h.readPage(buffer, p1).get)
    repo.flush()
    corrupt(o1)

    val rr = repo.repair(repo.affectedRange(o1))
    assertEquals(DefaultFormatter.rawChunkSize(PageDirectory.size(2)).toLong, rr.bytesLost)
    assertEquals(1, rr.newPages.size)
    assertEquals(p2, h.readDirectory(buffer, rr.newPages.head).get.pageId)
    assertEquals(Seq(raw(3).hash.toSeq, raw(4).hash.toSeq), hashes(h.readPage(buffer, p2).get))
    try { h.readPage(buffer, p1); fail() } catch { case _: PageNotFoundException => }
    assertEquals(lost, hashes(repo.newLostnFoundHandle().readDirectory(buffer, rr.chunksLostAndFound.head).get))
    assertTrue(repo.stats().trash > 0)
    repo.close()
  }

  /**
   * Offset damaged plus HEADER_SIZE hits the body of the second chunk, so the loss is one 4-byte
   * raw chunk. The rebuilt p1 keeps only the chunk before the damage, along with its METADATA
   * flag, and the chunk after the damage goes to lost-and-found.
   */
  @Test def damagedChunkSplitsItsPage(): Unit = {
    val repo = created()
    val h = repo.newHandle()
    val (p1, _) = writePage(h, Seq(raw(1), raw(2), raw(3)), PageDirectoryFlags.METADATA)
    repo.flush()
    val damaged = chunkOffsets(h, p1)(1)
    corrupt(damaged + DefaultFormatter.HEADER_SIZE)

    val rr = repo.repair(repo.affectedRange(damaged))
    assertEquals(DefaultFormatter.rawChunkSize(4).toLong, rr.bytesLost)
    val rebuilt = h.readPage(buffer, p1).get
    assertEquals(Seq(raw(1).hash.toSeq), hashes(rebuilt))
    assertEquals(PageDirectoryFlags.METADATA, rebuilt.flags)
    val lnf = repo.newLostnFoundHandle().readDirectory(buffer, rr.chunksLostAndFound.head).get
    assertEquals(Seq(raw(3).hash.toSeq), hashes(lnf))
    repo.close()
  }

  /**
   * The damage is made while the repository is closed and unflushed, so open() itself must repair.
   * The repair is reported once through the callback that TestRepository records in repairs, with
   * a DataException as cause. Page numbering then resumes after p2.
   */
  @Test def bootRepairsDamagedLogfile(): Unit = {
    var repo = created()
    var h = repo.newHandle()
    val (p1, _) = writePage(h, Seq(raw(1), raw(2)))
    val (p2, _) = writePage(h, Seq(raw(3)))
    val damaged = chunkOffsets(h, p1)(1)
    repo.close()
    corrupt(damaged)

    repo = open()
    assertEquals(1, repairs.size)
    val (range, report, cause) = repairs.head
    assertTrue(range.contains(damaged))
    assertEquals(DefaultFormatter.rawChunkSize(4).toLong, report.bytesLost)
    assertEquals(2, report.newPages.size)
    assertTrue(cause.isInstanceOf[DataException])
    h = repo.newHandle()
    assertEquals(Seq(raw(1).hash.toSeq), hashes(h.readPage(buffer, p1).get))
    assertEquals(Seq(raw(3).hash.toSeq), hashes(h.readPage(buffer, p2).get))
    assertEquals(p2 + 1, h.newFormatter(h.newFormatterBuffer()).pageId)
    repo.close()
  }

  /**
   * The test passes when main returns without throwing.
   */
  @Test def selfCheckProgramPasses(): Unit = LostnFoundTest.main(Array())
}
