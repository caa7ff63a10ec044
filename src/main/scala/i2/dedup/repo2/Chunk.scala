package i2.dedup.repo2

import java.nio.ByteBuffer
import java.util.zip.Deflater

import i2.dedup.ShaHash

/** The type byte of each kind of record in a logfile. */
object ChunkType {
  val Raw: Byte = 1
  val Deflated: Byte = 2
  val Refs: Byte = 3
  val Page: Byte = 4
}

object Chunk {
  /** A record's payload; `bytesOnPage` is its size in the logfile, header left out. */
  sealed trait Type {
    def hash: Array[Byte]
    def payload: ByteBuffer
    def bytesOnPage: Int = payload.remaining()
  }
  final case class Raw(data: ByteBuffer, hash: Array[Byte]) extends Type {
    def payload: ByteBuffer = data
  }
  /** Raw data packed with java.util.zip; written with the raw data's hash. */
  final case class Deflated(data: ByteBuffer, hash: Array[Byte]) extends Type {
    def payload: ByteBuffer = data
  }
  /** A tree's inner node: a ChunkDir naming the child chunks. */
  final case class Refs(b: ByteBuffer) extends Type {
    def payload: ByteBuffer = b
    def hash: Array[Byte] = ShaHash(b).value
  }
  /** A page record: its body is the page's directory. */
  final case class Page(pageId: PageId, flags: Int, body: ByteBuffer) extends Type {
    def payload: ByteBuffer = body
    def hash: Array[Byte] = ShaHash(body).value
  }

  def ctype(c: Type): Byte = c match {
    case _: Raw => ChunkType.Raw
    case _: Deflated => ChunkType.Deflated
    case _: Refs => ChunkType.Refs
    case _: Page => ChunkType.Page
  }

  /** The record read back from a logfile; `hash` is the SHA-1 its header carries. */
  private[repo2] def apply(ctype: Byte, payload: ByteBuffer, hash: Array[Byte]): Type = ctype match {
    case ChunkType.Raw => Raw(payload, hash)
    case ChunkType.Deflated => Deflated(payload, hash)
    case ChunkType.Refs => Refs(payload)
    case ChunkType.Page => Page(payload.getLong(0), payload.get(8) & 0xff, payload)
    case t => throw new IllegalChunkTypeException(t)
  }

  /** The deflated chunk, only when it is smaller than the raw one. */
  def compressOpt(c: Raw): Option[Type] = {
    val deflater = new Deflater()
    try {
      deflater.setInput(c.data.duplicate())
      deflater.finish()
      val out = new Array[Byte](c.bytesOnPage)
      val n = deflater.deflate(out)
      if (deflater.finished() && n < out.length) Some(Deflated(ByteBuffer.wrap(out, 0, n).slice(), c.hash)) else None
    } finally {
      deflater.end()
    }
  }
}
