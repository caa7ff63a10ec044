package i2.dedup.repo2.fs

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{Path, StandardOpenOption}
import java.util

import i2.dedup.ShaHash
import i2.dedup.repo2._
import i2.dedup.streaming.thrift.PageFileNotFoundException

import scala.collection.immutable.TreeMap
import scala.collection.mutable

/**
 * Reads records by global offset from the logfiles of one folder, also from logfiles made after it
 * opened. Files are opened on first use; close() lets them go, and the next read opens them again.
 */
class FsBackingStoreHandle(basedir: Path) {
  private[this] var logfiles = TreeMap.empty[Long, Path]
  private[this] val channels = mutable.HashMap.empty[Long, FileChannel]
  private[this] val header = ByteBuffer.allocate(DefaultFormatter.HEADER_SIZE)
  private[this] var buffer = ByteBuffer.allocate(0)

  /** The logfile channel holding the offset and the offset's position in it. */
  private[this] def locate(offset: Long): (FileChannel, Long) = {
    def find = logfiles.to(offset).lastOption.flatMap { case (start, path) =>
      val ch = channels.getOrElseUpdate(start, FileChannel.open(path, StandardOpenOption.READ))
      if (offset < start + ch.size()) Some((ch, offset - start)) else None
    }
    find.orElse {
      logfiles = TreeMap(LogfileDirectory.list(basedir): _*)
      find
    }.getOrElse(throw new PageFileNotFoundException(offset))
  }

  private[this] def readFully(ch: FileChannel, b: ByteBuffer, position: Long): Unit =
    while (b.hasRemaining) {
      if (ch.read(b, position + b.position()) < 0) throw new DataException(s"logfile ends inside a record")
    }

  /** Checks the record header at the offset and answers its type, payload length and hash. */
  private[this] def readHeader(offset: Long): (FileChannel, Long, Byte, Int, Array[Byte]) = {
    val (ch, position) = locate(offset)
    header.clear()
    readFully(ch, header, position)
    header.flip()
    DefaultFormatter.readHeader(header) match {
      case Some((ctype, length, hash)) if position + DefaultFormatter.rawChunkSize(length) <= ch.size() =>
        (ch, position, ctype, length, hash)
      case _ => throw new DataException(s"No valid record at offset $offset")
    }
  }

  /** Reads the record's payload into `buffer`, leaves it flipped and checks its hash. */
  def readChunk(buffer: ByteBuffer, offset: Long): Chunk.Type = synchronized {
    val (ch, position, ctype, length, hash) = readHeader(offset)
    buffer.clear()
    buffer.limit(length)
    readFully(ch, buffer, position + DefaultFormatter.HEADER_SIZE)
    buffer.flip()
    if (!util.Arrays.equals(ShaHash(buffer).value, hash)) {
      throw new DataException(s"Hash mismatch in the record at offset $offset")
    }
    Chunk(ctype, buffer.slice(), hash)
  }

  /** Reads the record into a buffer of the handle's own, valid while `f` runs. */
  def readChunk[A](offset: Long)(f: Chunk.Type => A): A = synchronized {
    val length = readHeader(offset)._4
    if (buffer.capacity() < length) buffer = ByteBuffer.allocate(length)
    f(readChunk(buffer, offset))
  }

  def readPageDirectory(buffer: ByteBuffer, offset: Long): PageDirectory = readChunk(buffer, offset) match {
    case Chunk.Page(_, _, body) => DefaultFormatter.pageDirectory(offset, body)
    case chunk => throw new IllegalChunkTypeException(Chunk.ctype(chunk))
  }

  /** Makes what was appended to the folder's logfiles durable. */
  def flushBuffers(): Unit = LogfileDirectory.list(basedir).foreach { case (_, path) =>
    val ch = FileChannel.open(path, StandardOpenOption.WRITE)
    try ch.force(true) finally ch.close()
  }

  def close(): Unit = synchronized {
    channels.values.foreach(_.close())
    channels.clear()
    logfiles = TreeMap.empty
  }
}
