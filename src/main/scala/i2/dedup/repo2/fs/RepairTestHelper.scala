package i2.dedup.repo2.fs

import java.nio.ByteBuffer
import java.nio.file.{Files, Path}

/** Reads logfiles whole and writes damaged copies of them, for the repair self-check. */
object RepairTestHelper {
  def readFile(path: Path): ByteBuffer = ByteBuffer.wrap(Files.readAllBytes(path))

  /** Writes `original` to `path` with its `n` bytes from `offset` on inverted. */
  def corruptAt(original: ByteBuffer, path: Path, offset: Int, n: Int): Unit = {
    val bytes = new Array[Byte](original.remaining())
    original.duplicate().get(bytes)
    for (i <- offset until offset + n) bytes(i) = (~bytes(i)).toByte
    Files.write(path, bytes)
  }
}
