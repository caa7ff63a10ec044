package i2.dedup.repo2.fs

import java.nio.file.{Files, Path}

import scala.collection.JavaConverters._
import scala.util.Try

/** A logfile is named by its global start offset, twenty digits, and ends in `.ddl`. */
object LogfileDirectory {
  private[this] val Name = """(\d{20})\.ddl""".r

  def logfilePath(dir: Path, start: Long): Path = dir.resolve(f"$start%020d.ddl")

  /** (start offset, path) of every logfile in the folder, by start offset. */
  def list(dir: Path): Seq[(Long, Path)] = {
    val s = Files.newDirectoryStream(dir, "*.ddl")
    try {
      s.asScala.toVector.flatMap { p =>
        p.getFileName.toString match {
          case Name(start) => Some(start.toLong -> p)
          case _ => None
        }
      }.sortBy(_._1)
    } finally {
      s.close()
    }
  }
}

object PathUtil {
  def size(p: Path): Option[Long] = Try(Files.size(p)).toOption

  def createDirectoryIfNotExists(p: Path): Unit = if (!Files.isDirectory(p)) Files.createDirectories(p)
}
