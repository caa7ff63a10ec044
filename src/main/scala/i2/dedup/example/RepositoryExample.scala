/*
 * Uses the repository layer as a caller would: writes an object of two data chunks and one page
 * of garbage, reads the object back, then collects the garbage of the flushed logfile and purges
 * it. The GC strategy, main index, dedupe index and interrupt handed in are the smallest that work.
 */
package i2.dedup.example

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import i2.dedup.db.MainIndex
import i2.dedup.repo2._
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.gc.GCStrategy
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.job.SoftIntr
import i2.dedup.streaming.repository.FsRepository
import i2.dedup.streaming.thrift.{DedupImageHeader, DedupImageStat}
import i2.dedup.ShaHash

import scala.collection.mutable

object RepositoryExample {
  def main(args: Array[String]): Unit = {
    val base = Files.createTempDirectory("repository-example").resolve("repo")
    FsRepository.create(base, "example", "00000000-0000-0000-0000-000000000001")
    val repo = FsRepository(ServerPaths(base), false)((range, _, e) => println(s"repaired $range: $e"))
    val handle = repo.newHandle()

    def raw(text: String): Chunk.Raw = {
      val data = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8))
      Chunk.Raw(data, ShaHash(data).value)
    }
    def writePage(flags: Int, chunks: Chunk.Type*): PageId = {
      val f = handle.newFormatter(handle.newFormatterBuffer())
      f.setFlags(flags)
      chunks.foreach(f.append)
      f.writeDown()
      f.pageId
    }

    // The object's data: two chunks on a data page, then a page that nothing will reference.
    val leaves = Seq(raw("hello, " * 100), raw("world! " * 200))
    val dataPage = writePage(0, leaves: _*)
    writePage(0, raw("garbage " * 300))

    // The tree's root names both chunks by hash and page; an entry's offset is where it ends.
    val root = DefaultFormatter.chunkDirFormatter(0L, handle.newChunkDirBuffer(), 0)
    leaves.scanLeft(0L)(_ + _.bytesOnPage).tail.zip(leaves).foreach {
      case (end, leaf) => root.append(leaf.hash, dataPage, end, ChunkType.Raw)
    }
    val record = root.finish(0L, leaves.head.hash)._2
    record.position(DefaultFormatter.HEADER_SIZE)
    val rootChunk = Chunk.Refs(record.slice())
    val rootPage = writePage(PageDirectoryFlags.METADATA, rootChunk)
    val hdr = new DedupImageHeader(new DedupImageStat(ByteBuffer.wrap(rootChunk.hash), rootPage), 1, 3,
      new java.util.HashMap[String, ByteBuffer]())
    repo.updateObject("greeting", hdr)

    // Read the object back: header, root node, then each leaf through its page directory.
    val stat = repo.getObject("greeting").stat
    val buffer = handle.newChunkDirBuffer()
    val rootDir = handle.readPage(buffer, stat.treePageId).get
    var rootOffset = 0L
    rootDir.sample(1)(md => rootOffset = md.offset)
    val tree = DefaultFormatter.chunkDir(handle.readChunk(buffer, rootOffset) match { case Chunk.Refs(b) => b })
    var bytesRead = 0L
    handle.readPage(buffer, dataPage).get.sample(1)(md => bytesRead += handle.readChunk(md.offset)(_.bytesOnPage))
    println(s"wrote object 'greeting': ${tree.length} chunks, $bytesRead bytes, root on page ${stat.treePageId}")

    // Close the logfile that holds the pages, so that garbage collection may rewrite it.
    repo.flush()
    println(s"before gc: ${repo.stats()}")

    val marked = mutable.HashSet.empty[ByteBuffer]
    val gcs = new GCStrategy {
      def mark(hash: Array[Byte], pageId: PageId, length: Int): Unit = marked += ByteBuffer.wrap(hash)
      def filter(hash: Array[Byte], pageId: PageId): Boolean = marked(ByteBuffer.wrap(hash))
    }
    val gcIndex = new MainIndex {
      private[this] val map = mutable.HashMap.empty[ByteBuffer, Long]
      def get(hash: ByteBuffer): Option[Long] = map.get(hash)
      def put(hash: ByteBuffer, value: Long): Unit = map(hash) = value
    }
    val dedupe = mutable.HashMap.empty[ByteBuffer, Long]
    val strategy = new Strategy {
      def drop(offset: Long, dir: PageDirectory): Unit = dedupe.retain((_, ref) => ref >>> 12 != offset)
      def index(offset: Long, dir: PageDirectory, hashReader: Long => Array[Byte]): Unit =
        for (i <- 0 until dir.length) dedupe(ByteBuffer.wrap(hashReader((offset << 12) | i))) = (offset << 12) | i
    }
    val neverStop = new SoftIntr { def apply(): Boolean = false }

    val mark = repo.newGC(neverStop, gcs, gcIndex)
    repo.listObjectIds.foreach(oid => mark.markObject(oid, repo.getObject(oid)))
    val rewrite = mark.finish(repo)
    rewrite.optimizeMetadata(strategy)
    rewrite.logfiles.foreach { logfile =>
      println(s"logfile at ${logfile.startOffset}: ${rewrite.checkLogfile(logfile)}")
      val cleaned = rewrite.cleanLogfile(logfile, strategy)
      println(s"cleaned: ${cleaned.raw.prunedPageBytes} bytes of garbage dropped, " +
        s"${cleaned.raw.fullCopiedBytes + cleaned.metadata.fullCopiedBytes} bytes copied")
    }
    rewrite.finish()
    println(s"${marked.size} chunks marked live, ${dedupe.size} indexed again")

    var purged = repo.purge()
    while (purged._2 > 0) {
      println(s"purged ${purged._1} bytes")
      purged = repo.purge()
    }
    println(s"after gc: ${repo.stats()}")
    handle.close()
    repo.close()
  }
}
