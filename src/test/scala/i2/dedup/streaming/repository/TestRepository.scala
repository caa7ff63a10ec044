package i2.dedup.streaming.repository

import java.nio.ByteBuffer
import java.nio.file.{Files, Path}

import i2.dedup.ShaHash
import i2.dedup.repo2._
import i2.dedup.streaming.ServerPaths
import i2.dedup.streaming.thrift.{DedupImageHeader, DedupImageStat}

import scala.collection.mutable

/** Temporary repositories and the pages, trees and headers that tests write into them. */
trait TestRepository {
  val base: Path = Files.createTempDirectory("repository-test").resolve("repo")
  val repairs = mutable.ArrayBuffer.empty[(DataRange, RepairReport, Throwable)]

  def open(): Repository with MetadataRepository =
    FsRepository(ServerPaths(base), false)((range, report, e) => repairs += ((range, report, e)))

  def created(): Repository with MetadataRepository = {
    FsRepository.create(base, "label", "uuid")
    open()
  }

  def raw(n: Int, size: Int = 4): Chunk.Raw = {
    val data = ByteBuffer.allocate(size)
    while (data.hasRemaining) data.put(n.toByte)
    data.flip()
    Chunk.Raw(data, ShaHash(data).value)
  }

  /** Writes a page of the chunks and answers its page id and offset. */
  def writePage(h: RepositoryHandle, chunks: Seq[Chunk.Type], flags: Int = 0): (PageId, Long) = {
    val f = h.newFormatter(h.newFormatterBuffer())
    f.setFlags(flags)
    chunks.foreach(f.append)
    (f.pageId, f.writeDown()._1)
  }

  /** A tree node naming the (hash, page id, type) entries; each entry's offset is where it ends. */
  def node(h: RepositoryHandle, entries: Seq[(Array[Byte], PageId, Byte)]): Chunk.Refs = {
    val f = DefaultFormatter.chunkDirFormatter(0L, h.newChunkDirBuffer(), 0)
    entries.zipWithIndex.foreach { case ((hash, pageId, ctype), i) => f.append(hash, pageId, 4L * (i + 1), ctype) }
    val record = f.finish(0L, entries.headOption.fold(new Array[Byte](20))(_._1))._2
    record.position(DefaultFormatter.HEADER_SIZE)
    Chunk.Refs(record.slice())
  }

  def header(root: Chunk.Type, pageId: PageId): DedupImageHeader =
    new DedupImageHeader(new DedupImageStat(ByteBuffer.wrap(root.hash), pageId), 1, 3,
      new java.util.HashMap[String, ByteBuffer]())

  def hashes(dir: PageDirectory): Seq[Seq[Byte]] = (0 until dir.length).map(dir.getHash(_).toSeq)
}
