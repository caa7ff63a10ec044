package i2.dedup.streaming

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}
import java.nio.ByteBuffer

import i2.dedup.streaming.thrift.{DedupImageHeader, DedupImageStat}

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * The bytes of an object header file: tree hash (length and bytes), tree page id, tree height,
 * version, the meta map (count, then key and value per entry) and `valid` (0 unset, 1 false, 2
 * true).
 */
object ImageHeaderIO {
  def apply(hdr: DedupImageHeader): Array[Byte] = {
    val bytes = new ByteArrayOutputStream
    val out = new DataOutputStream(bytes)
    def writeBuffer(b: ByteBuffer): Unit = {
      val a = new Array[Byte](b.remaining())
      b.duplicate().get(a)
      out.writeInt(a.length)
      out.write(a)
    }
    writeBuffer(hdr.stat.treeHash)
    out.writeLong(hdr.stat.treePageId)
    out.writeInt(hdr.treeHeight)
    out.writeInt(hdr.version)
    val meta = Option(hdr.meta).map(_.asScala).getOrElse(Map.empty[String, ByteBuffer])
    out.writeInt(meta.size)
    meta.foreach { case (k, v) => out.writeUTF(k); writeBuffer(v) }
    out.writeByte(Option(hdr.valid).fold(0)(v => if (v) 2 else 1))
    out.flush()
    bytes.toByteArray
  }

  /** None when the bytes are not a whole header. */
  def unapply(bytes: Array[Byte]): Option[DedupImageHeader] = Try {
    val in = new DataInputStream(new ByteArrayInputStream(bytes))
    def readBuffer(): ByteBuffer = {
      val a = new Array[Byte](in.readInt())
      in.readFully(a)
      ByteBuffer.wrap(a)
    }
    val stat = new DedupImageStat(readBuffer(), in.readLong())
    val treeHeight = in.readInt()
    val version = in.readInt()
    val meta = new java.util.HashMap[String, ByteBuffer]
    for (_ <- 0 until in.readInt()) meta.put(in.readUTF(), readBuffer())
    val valid = in.readByte() match {
      case 0 => null
      case v => java.lang.Boolean.valueOf(v == 2)
    }
    require(in.available() == 0)
    new DedupImageHeader(stat, treeHeight, version, meta, valid)
  }.toOption
}
