package i2.dedup.streaming

import java.nio.file.Path

/** The layout of a version 3 repository under its base directory. */
case class ServerPaths(basedir: Path) {
  val backingStore: Path = basedir.resolve("data")
  val lostnFoundDir: Path = basedir.resolve("lostnfound")
  val objectDir: Path = basedir.resolve("object")
  val logfileTrashDir: Path = basedir.resolve("trash")
  val metadataTrashDir: Path = logfileTrashDir.resolve("metadata")
  val uuidFile: Path = basedir.resolve("uuid")
  val labelFile: Path = basedir.resolve("label")
  val versionFile: Path = basedir.resolve("version")

  def objectFile(oid: String): Path = objectDir.resolve(oid)
}

/** A version 2 repository kept its uuid and label beside the logfiles. */
class Version2ServerPaths(p: ServerPaths) {
  val uuidFile: Path = p.backingStore.resolve("uuid")
  val labelFile: Path = p.backingStore.resolve("label")
}
