/*
 * Keeps deduplicated data in append-only logfiles on the local filesystem, keeps object headers as
 * one file per object, and tracks where the newest copy of every page sits through an in-memory
 * map from page id to byte offset. Writes go through formatters that append a whole page and then
 * record its new offset. Boot rebuilds the map and repairs damaged ranges. Garbage collection runs
 * in two phases: a MarkTask walks object trees and records dirty pages, then a KaczmarekTask
 * rewrites or drops pages and moves whole logfiles to the trash, which purge() later deletes one
 * file at a time. Page locking through pageTracker keeps collection from rewriting pages that
 * readers are using.
 */
package i2.dedup.streaming.repository

import i2.dedup.db.MainIndex
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.{FileAlreadyExistsException, Files, NoSuchFileException, Path, StandardCopyOption, StandardOpenOption}
import i2.dedup.GCUtil
import i2.dedup.metric.Helper
import i2.dedup.repo2.fs.{FsBackingStore, FsBackingStoreHandle, LogfileDirectory, PathUtil}
import i2.dedup.repo2.fs.FsBackingStore.{BootHandler => FsBootHandler}
import i2.dedup.repo2._
import i2.dedup.streaming.job.SoftIntr
import i2.dedup.streaming._
import i2.dedup.streaming.gc.{GCStrategy, GcIndex}
import i2.dedup.streaming.indexing.Strategy
import i2.dedup.streaming.thrift.{ChunkNotFoundException, DedupImageHeader, PageFileNotFoundException}
import java.util.concurrent.atomic.AtomicLong
import scala.collection.immutable.{Seq => ISeq}
import grizzled.slf4j.Logging
import scala.collection.JavaConversions.asScalaIterator
import scala.collection.JavaConverters._
import scala.collection.mutable.{ArrayBuffer, HashMap, HashSet}
import scala.util.{Failure, Success, Try}

/**
 * The version file is checked when the object is built, so an instance never exists for a
 * repository whose version line is rejected; boot must still be called before page ids are handed
 * out.
 */
private final class FsRepository(p: ServerPaths, atfDedupeEnabled: Boolean)
  extends Repository with MetadataRepository with Logging {

  FsRepository.assertVersion(p)

  /**
   * Replaced as a whole on every change under this object's monitor; the volatile field lets
   * lookups read the latest map without locking.
   */
  @volatile private[this] var pageIdMap: Map[PageId, Long] = Map.empty
  /**
   * Starts below zero so that any nextPageId call made before boot sets the real maximum fails its
   * non-negative assertion.
   */
  private val pageIdOracle: AtomicLong = new AtomicLong(-2)

  /** Sum of all logfile sizes in logfile-trash. Updated on boot, repair and gc */
  private[this] var trash: Long = 0
  /**
   * Primary store for all pages; lost+found data goes to the separate store below and is never
   * entered in pageIdMap.
   */
  private[this] val backingStore = new FsBackingStore(p.backingStore)
  val pageTracker: PageTracker = new ConcurrentPageTracker
  private[this] val lostnFoundStore = FsBackingStore(p.lostnFoundDir)

  // We don't update this one so we can cache it
  private[this] lazy val uuid: String = readString(p.uuidFile)
  private[this] lazy val label: String = readString(p.labelFile)

  /**
   * Hands out ids one above the largest one seen so far: if boot found a highest page of 41, the
   * next call returns 42, and an empty repository starts at 1.
   */
  private[this] def nextPageId: Long = {
    val pid = pageIdOracle.incrementAndGet()
    assert(pid >= 0)
    pid
  }

  /**
   * Replays every page entry in the backing store to rebuild pageIdMap and find the highest page
   * id, then sets the id counter, makes sure the trash directories exist, and sums the trash size.
   */
  def boot(rhdl: FsRepository.RepairHandler): Unit = {
    @volatile var maxPage = 0L

    // Each damaged range found during the replay is repaired at once and then reported to the
    // caller's handler; the callback always answers true after reporting.
    backingStore.boot(new FsBootHandler {
      def updatePageEntry(pageId: PageId, offset: Long): Unit = {
        // Updated from inside the callback and read right after boot returns, so it holds the
        // highest page id across all replayed entries.
        maxPage = maxPage.max(pageId)
        updatePageIdMap(pageId, offset)
      }
      def handleError(range: DataRange, e: Throwable): Boolean = {
        val repairReport = repair(range)
        rhdl(range, repairReport, e)
        true
      }
    })
    this.pageIdOracle.set(maxPage)

    ensureDirs()
    // Trash size is the total size of the listed trash logfiles; a file whose size cannot be read
    // counts as zero.
    trash = LogfileDirectory.list(p.logfileTrashDir).map(i => PathUtil.size(i._2) getOrElse 0L).sum

    info(s"booted repository: maxPage=$maxPage")
  }

  /**
   * The normal write handle references pages through PageTracking so that collection cannot lock
   * them while they are being read; the read-only and lost+found handles skip tracking.
   */
  def newHandle: RepositoryHandle = new Handle(this, p.backingStore) with PageTracking

  def newReadonlyHandle: ReadonlyRepositoryHandle =
    new Handle(this, p.backingStore) with ReadonlyRepositoryHandle with NoTracking

  def newLostnFoundHandle: RepositoryHandle =
    new Handle(this, p.lostnFoundDir) with NoTracking {
      override def newFormatter(buffer: ByteBuffer): Formatter = lostnfoundFormatter(buffer)
    }

  def newFormatterBuffer: ByteBuffer =
    DefaultFormatter.newBackingBuffer(FsRepository.PAGE_CAPACITY, FsRepository.AVG_CHUNKSIZE)

  /**
   * Each new formatter gets a fresh page id, so every page written through it is a new page rather
   * than a replacement.
   */
  def newFormatter(backingBuffer: ByteBuffer): Formatter = {
    val pageId = nextPageId
    replacementFormatter(backingBuffer, pageId)
  }

  /**
   * Reuses a given page id. When the page is written, appendFormatter points that id at the new
   * offset, so readers move to the rewritten copy.
   */
  def replacementFormatter(backingBuffer: ByteBuffer, pageId: PageId): Formatter = {
    DefaultFormatter(
      appendFormatter(pageId) _,
      pageId, backingBuffer, FsRepository.PAGE_CAPACITY)
  }

  /**
   * Appends the page to the backing store and only then records its offset, so the map never
   * points at data that has not been appended.
   */
  final private[this] def appendFormatter(pageId: PageId)(blockHash: Array[Byte], header: ByteBuffer, body: ByteBuffer): Long =
    Helper.time(Metric.pageWriteLatency) {
      val offset = backingStore.append(blockHash, header, body, pageId)
      updatePageIdMap(pageId, offset)
      offset
    }

  /**
   * Keeps the larger of the known and the given offset for a page, so a late update carrying an
   * older offset cannot move a page back. With 7→5000 mapped, an update to 3000 is ignored, while
   * an update to 9000 replaces it.
   */
  private[this] def updatePageIdMap(pageId: PageId, offset: Long): Unit = {
    val res = synchronized {
      pageIdMap.get(pageId) match {
        // Only a strictly larger stored offset wins; an equal offset is simply stored again.
        case biggerOffset@Some(largerOffset) if largerOffset > offset => biggerOffset
        case _ =>
          pageIdMap += pageId -> offset
          None
      }
    }

    // Logging happens after the monitor is released, which keeps the synchronized block short.
    if(res.isDefined) {
      debug("#832: Not updating mapping for page %d. Prev offset: %d. Given offset: %d".format(pageId, res.get, offset))
    }
  }

  /**
   * Every lost+found page is written under page id 0 and never enters pageIdMap, so these pages
   * cannot be looked up by id.
   */
  def lostnfoundFormatter(backingBuffer: ByteBuffer): Formatter = {
    val pageId = 0L
    DefaultFormatter(
      lostnfoundAppend(pageId) _,
      pageId, backingBuffer, FsRepository.PAGE_CAPACITY)
  }

  final private[this] def lostnfoundAppend(pageId: PageId)(blockHash: Array[Byte], header: ByteBuffer, body: ByteBuffer) = {
    // The page id mapping is not updated for lost+found data.
    lostnFoundStore.append(blockHash, header, body, pageId)
  }

  /** Removes all entries from `pageIdMap` with data position in the given `range`.
   *  NOTE: Caller needs to ensure that no other thread modifies the pageIdMap
   * */
  private[this] def unsafeDropPageIds(range: DataRange): Unit = {
    // Example: with 3→100 and 4→900 and a range of [0,500), only page 3 is removed.
    pageIdMap = pageIdMap.filterNot {
      case (pageId, offset) =>
        val contains = range.contains(offset)
        if(contains) {
          debug("dropPageIds: dropping page %d / offset %d".format(pageId, offset))
        }
        contains
    }
  }

  /**
   * Label and uuid are read once and cached; the store size and trash total are current values.
   */
  override def stats(): Repository.Stats =
    Repository.Stats(label, uuid, backingStore.stats().size, trash)

  /**
   * Only regular files directly inside the object directory count as objects; subdirectories are
   * skipped. The stream is closed even if the walk fails.
   */
  def listObjectIds: Iterable[String] = {
    val s = Files.newDirectoryStream(p.objectDir, "*")
    try {
      val result = new ArrayBuffer[String]
      val i = asScalaIterator(s.iterator())
      i.filter(Files.isRegularFile(_))
      .filter(_.getParent == p.objectDir)
      .foreach(result += _.getFileName.toString)
      result
    } finally {
      s.close()
    }
  }

  /**
   * A missing file becomes ObjectNotFoundException. Any other failure, including a header that
   * fails to decode, is logged and thrown again.
   */
  def getObject(id: String): DedupImageHeader = {
    try {
      ImageHeaderIO.unapply(readBytes(p.objectDir.resolve(id))).get
    } catch {
      case e: NoSuchFileException =>
        throw new ObjectNotFoundException(id)
      case e: Throwable =>
        error("Failed to read metadata for object " + id)
        throw e
    }
  }

  def existsObject(oid: String): Boolean =
    Files.exists(p.objectFile(oid))

  /**
   * Refuses headers whose tree hash does not have exactly 20 readable bytes or whose tree page id
   * is 0, then overwrites the object file; the monitor serializes writers.
   */
  def updateObject(id: String, hdr: DedupImageHeader): Unit =
    Helper.time(Metric.objectUpdateLatency) {
      synchronized {
        try {
          assert(hdr.stat.treeHash.remaining() == 20)
          assert(hdr.stat.treePageId != 0)
          writeBytes(p.objectFile(id), ImageHeaderIO(hdr))
          debug("Updated information of object %s: tree=%02x%02x%02x%02x%02x,pageId=%d".format(id,
            hdr.stat.treeHash.get(0), hdr.stat.treeHash.get(1), hdr.stat.treeHash.get(2), hdr.stat.treeHash.get(3),
            hdr.stat.treeHash.get(4), hdr.stat.treePageId))
        } catch {
          case e: Throwable =>
            error("Failed to update object information for object " + id)
            throw e
        }
      }
    }

  /**
   * Reads, changes and rewrites the header under the monitor, so two key updates cannot lose each
   * other; updateObject takes the same monitor again, which the JVM allows for the same thread.
   */
  override def updateObjectKv(id: String, key: String, value: ByteBuffer): DedupImageHeader =
    Helper.time(Metric.objectKvUpdateLatency) {
      synchronized {
        val oldHdr = getObject(id)
        // A header without a meta map is treated as having an empty one; the new key replaces any
        // earlier value for the same key.
        val kv = Option(oldHdr.meta).fold(Map.empty[String, ByteBuffer])(_.asScala.toMap).updated(key, value)
        val vld = Option(oldHdr.valid)
        val newHdr =
          // The valid field is carried over only when the old header had one; otherwise the
          // constructor without it is used.
          if (vld.isEmpty) {
            new DedupImageHeader(oldHdr.stat, oldHdr.treeHeight, oldHdr.version, kv.asJava)
          }
          else new DedupImageHeader(oldHdr.stat, oldHdr.treeHeight, oldHdr.version, kv.asJava, vld.get)

        updateObject(id, newHdr)
        newHdr
      }
    }

  /**
   * Deleting an object moves its file to the metadata trash instead of removing it. purge()
   * removes the file for good later.
   */
  def deleteObject(oid: String): Unit =
    Helper.time(Metric.objectDeleteLatency) {
      val objectFile = p.objectFile(oid)

      if(!Files.exists(objectFile)) {
        throw new IOException(s"Failed to delete object '$oid'. Object not found.")
      }

      val trashFile = p.metadataTrashDir.resolve(oid)
      // A trashed file of the same name is overwritten; this is only logged and does not stop the
      // move.
      if (Files.exists(trashFile)) {
        error(s"Overwriting $trashFile")
      }

      Files.move(objectFile, trashFile, StandardCopyOption.REPLACE_EXISTING)
    }

  def affectedRange(offset: Long): DataRange = backingStore.affectedRange(offset)

  /**
   * Rewrites the pages of a damaged range through RepairHelper, which uses replacement formatters
   * for pages kept under their own ids and lost+found formatters for the rest. It then moves the
   * range's logfile to the trash and drops the page mappings that still point into it. Any failure
   * is logged and thrown again before the logfile is moved.
   */
  def repair(range: DataRange): RepairReport = {
    try {
      info("Now repairing range [%d,%d)".format(range.start, range.until))
      val rh = new RepairHelper(
        newFormatterBuffer _,
        replacementFormatter,
        lostnfoundFormatter _)

      // The repair starts from an empty report; the backing store fills it in and returns the
      // result.
      val report = RepairReport(0, Seq(), Seq())
      val result = backingStore.repair(range, report, rh)
      info(s"Repair result: $result")

      // Must come after the backing store repair, so the rewritten pages already have offsets
      // outside the range when the old ones are dropped.
      deleteLogfile(range)
      Metric.repairs.inc()

      rh.cleanup()
      result
    } catch {
      case e: Throwable =>
        error(s"repair($range) failed: ", e)
        throw e
    }
  }

  def flush(): Unit = {
    info("Flushing Backing Store")
    // Flushing starts a new logfile, which closes the current one to further appends.
    backingStore.newLogfile()
  }

  def close(): Unit = {
    lostnFoundStore.close()
    backingStore.close()
  }

  /**
   * A snapshot covers the whole store; the page id counter is sampled at the same moment.
   */
  override def fullSnapshot: Snapshot = new MySnapshot(backingStore.mkSnapshot(None), pageIdOracle.get())

  override def incrementalSnapshot(startOffset: Long): Snapshot =
    new MySnapshot(backingStore.mkSnapshot(Some(startOffset)), pageIdOracle.get())

  /**
   * Empties the metadata trash and then deletes at most one trashed logfile. Any failure is logged
   * and reported as (0, 0), so the caller cannot tell a failure from an empty trash.
   */
  override def purge(): (Long, Int) = {
    try {
      deleteObjectMetadataTrash()
      deleteSingleLogfile() getOrElse (0L, 0)
    } catch {
      case e: Throwable =>
        error("Failed to execute purge(): ", e)
        (0L, 0)
    }
  }

  /**
   * Deletes only the first ".ddl" file the directory stream returns and answers (bytes freed,
   * files deleted): (0, 0) when none are left, otherwise (size, 1).
   */
  private[this] def deleteSingleLogfile(): Try[(Long, Int)] = Try {
    val s = Files.newDirectoryStream(p.logfileTrashDir, "*.ddl")
    try {
      val iter = s.iterator()
      if (!iter.hasNext) {
        (0L, 0)
      } else {
        val path = iter.next()
        val size = purgeTrashedLogfile(path)
        info(s"Deleted trash file: size=$size,filename=${path.toAbsolutePath}")
        (size, 1)
      }
    } finally {
      s.close()
    }
  }

  private[this] def deleteObjectMetadataTrash(): Unit = {
    val s = Files.newDirectoryStream(p.metadataTrashDir, "*")
    try {
      val iter = asScalaIterator(s.iterator())
      iter.filter(Files.isRegularFile(_)).foreach(Files.delete(_))
    } finally {
      s.close()
    }
  }

  /**
   * The size is read before deleting; an unreadable size counts as zero.
   */
  private[this] def purgeTrashedLogfile(path: Path): Long = {
    val bytes = PathUtil.size(path) getOrElse 0L
    deleteFile(path)

    synchronized {
      // Never lets the total drop below zero: with trash at 100 and a file of 150 bytes, trash
      // becomes 0.
      trash -= math.min(this.trash, bytes)
    }
    bytes
  }

  private[this] def deleteFile(path: Path): Unit =
    try {
      Files.delete(path)
    } catch {
      case e: IOException =>
        error(s"Failed to delete file $path", e)
        throw e
    }

  /**
   * @return the result of writing down the page, iff the page could be locked
   */
  private def atomicReplacePage(pageId: PageId, f: Formatter): Option[(Long, Int)] = {

    // Writes the page only if it could be locked, and unlocks it right after the write.
    val pageLocked = pageTracker.lock(pageId)

    if (pageLocked) {
      val res = f.writeDown()
      debug(s"Atomic Replace of $pageId")
      pageTracker.unlock(pageId)
      Some(res)
    } else {

      debug("Not replacing page %d. Page is locked.".format(pageId))
      None
    }
  }

  /**
   * Tells whether the page's current offset lies in the range; a page id missing from the map is
   * an error, not false.
   */
  @throws(classOf[PageNotFoundException])
  override def isPageCovered(range: DataRange, pageId: PageId): Boolean = {
    lookupPage(pageId) match {
      case Some(offset) => range.contains(offset)
      case None         => throw new PageNotFoundException(pageId)
    }
  }

  /**
   * Tracking is turned on before the snapshot is taken, so page references from then on are
   * recorded. Every segment except the last is given to the mark task.
   */
  def newGC(intr: SoftIntr, gcStrategy: GCStrategy, gcIndex: MainIndex): GCMarkTask = {
    pageTracker.enableTracking()
    val handle = new Handle(this, p.backingStore) with NoTracking
    val logfiles = this.fullSnapshot.segments.dropRight(1)
    new MarkTask(logfiles, intr, gcStrategy, gcIndex, handle)
  }

  private[repository] def lookupPage(pageId: PageId): Option[Long] = pageIdMap.get(pageId)

  /**
    * @return true iff the given page has been overwritten already (and is not the latest version)
    */
  private[repository] def pageIsOverwritten(pageId: PageId, offset: Long): Boolean = {
    lookupPage(pageId) match {
      case None =>
        info(s"pageOverwritten called for non-existing pageId $pageId")
        false
      case Some(prev) if prev != offset =>
        true
      case Some(prev) => // prev == position
        false
    }

  }

  /**
    * Ensures existence of the on-disk directories.
    */
  private[this] def ensureDirs(): Unit = {
    PathUtil.createDirectoryIfNotExists(p.logfileTrashDir)
    PathUtil.createDirectoryIfNotExists(p.metadataTrashDir)
  }

  /**
   * The trash total and the page map change in the same monitor block, so stats() and lookups
   * never see one update without the other.
   */
  private[this] def deleteLogfile(range: DataRange): Unit = {

    // The backing store moves the logfile holding the range into the trash directory and reports
    // the number of bytes moved.
    val bytes = backingStore.moveLogfileForDelete(p.logfileTrashDir, range)

    // Update trash size and pageIdMap in atomic block
    synchronized {
      trash += bytes
      unsafeDropPageIds(range)
    }
  }

  private[this] def writeBytes(f: Path, bytes: Array[Byte]): Unit = {
    Files.write(f, bytes)
  }

  private[this] def readBytes(p: Path): Array[Byte] = {
    Files.readAllBytes(p)
  }

  /**
   * Decodes with the platform default charset.
   */
  private[this] def readString(path: Path): String = new String(Files.readAllBytes(path))

  /**
   * Handle for low-level operation on pages in the repository.
   */
  private abstract class Handle(repo: FsRepository, basedir: Path) extends FsBackingStoreHandle(basedir)
      with RepositoryHandle with Logging {

    override def newFormatterBuffer: ByteBuffer = repo.newFormatterBuffer
    override def newFormatter(buffer: ByteBuffer): Formatter = repo.newFormatter(buffer)
    override def replacementFormatter(buffer: ByteBuffer, pageId: PageId): Formatter =
      repo.replacementFormatter(buffer, pageId)

    override def newPageHeaderBuffer: ByteBuffer =
      DefaultFormatter.newPageHeaderBuffer(FsRepository.PAGE_CAPACITY)

    override def newChunkDirBuffer: ByteBuffer =
      DefaultFormatter.chunkdirBuffer(FsRepository.PAGE_CAPACITY)

    override def readPage(buffer: ByteBuffer, pageId: PageId): Option[PageDirectory] = {
      Helper.time(Metric.pagedirReadLatency) {
        val offset = repo.lookupPage(pageId)

        if (!offset.isDefined) {
          throw new PageNotFoundException(pageId)
        }
        readDirectory(buffer, offset.get)
      }
    }

    override def pageOverwritten(pageId: PageId, offset: Long): Boolean =
      repo.pageIsOverwritten(pageId, offset)

    override def pageOffset(pageId: PageId): Option[Long] = {
      val offset = repo.lookupPage(pageId)
      if (!offset.isDefined) throw new PageNotFoundException(pageId)
      offset
    }

    /**
     * Size of the chunk at the offset as stored on the page.
     */
    def chunkSize(offset: Long): Int =
      readChunk(offset)(_.bytesOnPage)

    final def isPageCovered(s: Snapshot, pageId: PageId): Boolean = {
      repo.lookupPage(pageId) match {
        case Some(offset) => s.range.contains(offset);
        case None         => throw new PageNotFoundException(pageId);
      }
    }

    /**
     * Removes the page's entries from the index at the page's current offset, which is the offset
     * they were indexed under.
     */
    override def unindexPage(pageId: PageId, dir: PageDirectory, index: Strategy): Unit = {
      val pos = repo.lookupPage(pageId)
      if (!pos.isDefined) {
        throw new PageNotFoundException(pageId)
      }
      index.drop(pos.get, dir);
    }

    /**
     * Always answers Some here; the PageTracking mixin turns this into None when the page cannot
     * be referenced.
     */
    override def readDirectory(buffer: ByteBuffer, offset: Long): Option[PageDirectory] = {
      Some(super.readPageDirectory(buffer, offset))
    }

  }

  /**
   * Operation on indexed pages.
   */
  private class MarkTask(val logfiles: Seq[BackingStoreSnapshot],
                         intr: SoftIntr,
                         gcs: GCStrategy,
                         gcIndex: MainIndex,
                         handle: Handle)
    extends GCMarkTask with Logging {

    /**
     * Shared by the mark phase and the rewrite phase, so marks made here decide which chunks the
     * later cleanup keeps.
     */
    private[this] val gci = new GcIndex(handle, 10, gcIndex)
    private[this] val rohandle = newReadonlyHandle
    private[this] val re = new CachingRecoverEngine(rohandle, 10)
    private[this] val dirtyPages = new DirtyPagesTracker

    private[this] val worker = newWorker()
    /**
     * Object id to new tree page id, applied in finish() rather than during marking.
     */
    private[this] val objectUpdates = HashMap.empty[String, PageId]
    private[this] val visitor: MarkingGCVisitor = new MarkingGCVisitor(gcs)

    private def newVisitor(): MyGCVisitor = new MyGCVisitor(gcs, re, gci, dirtyPages)

    /**
     * Visits the tree root first. A Continue status means the root has not been seen, so the whole
     * tree is walked; any other status treats the object as a duplicate and takes the root's page
     * id from the GC index. The object is queued for an update only when the walk saw no data
     * errors and the page id changed. StopGc ends the visit quietly, and a missing page is only
     * logged.
     */
    override def markObject(oid: String, hdr: DedupImageHeader): Unit = try {
      debug(s"Marking object $oid")

      val pageId = hdr.stat.treePageId
      val hash = new Array[Byte](20)
      hdr.stat.treeHash.asReadOnlyBuffer().get(hash)

      val gcv = newVisitor()
      val status = gcv.visitInnerNode(hash, pageId)
      val newPageId: PageId = status match {
        case RecoveryInfoVisitor.Continue =>
          worker.visit(gcv, hash, pageId)
          gcv.innerNodeVisited(hash, pageId)
          pageId
        case _ =>
          debug(s"Skipping duplicate object $oid")

          val found = gci.lookup(hash)
          // A duplicate root must already be in the GC index; a missing entry fails here and is
          // not caught by the handlers below.
          require(found.isDefined)

          found.get
      }

      // Only record the new page id if the visit did not run into data errors.
      if (gcv.cleanRun) {
        if (newPageId != pageId) {
          addPendingObject(oid, hdr, newPageId)
        }
      } else {
        debug("Not updating object stats for %s due to non-clean run.".format(oid))
      }

    } catch {
      case StopGc =>
      case e: PageNotFoundException =>
        warn("Page not found" + e)
    }

    override def markUpload(tree: ChunkDir): Unit = {
      worker.visit(visitor, tree)
    }

    /**
     * Closes the read-only handle, then writes the collected tree page ids into the object headers,
     * one read and one write per object. It then hands the dirty page log, in the order pages were
     * first marked, and the write handle, which the rewrite phase closes, to the rewrite phase.
     */
    override def finish(mdRepo: MetadataRepository): KaczmarekTask = {
      rohandle.close()
      objectUpdates.foreach { case (oid, newPageId) =>
        val hdr = mdRepo.getObject(oid)
        hdr.stat.setTreePageId(newPageId)
        mdRepo.updateObject(oid, hdr)
      }
      new KaczmarekTask(logfiles, intr, dirtyPages.getPageIdLog(), gci, gcs, handle)
    }

    /**
     * Close failures are ignored so that the tracker is always reset when tracking was on.
     */
    override def abort(): Unit = {
      Try(rohandle.close())
      Try(handle.close())
      if (pageTracker.isTrackingEnabled) {
        pageTracker.reset()
      }
    }

    /**
     * The interrupt flag is checked before every directory read, so a soft interrupt stops marking
     * at the next directory by throwing StopGc.
     */
    private def newWorker() = new GCWorker with StatsCollection {
      override def makeBuffer(): ByteBuffer = handle.newChunkDirBuffer
      override def readDir(hash: Array[Byte], pageId: PageId, buffer: ByteBuffer) = {
        if (intr()) {
          throw StopGc
        }
        debug("Marking ChunkDir %x%x%x%x / %d".format(hash(0), hash(1), hash(2), hash(3), pageId))
        re.readChunk(buffer, hash, pageId)
        DefaultFormatter.chunkDir(buffer)
      }
    }

    private def addPendingObject(oid: String, hdr: DedupImageHeader, newPageId: PageId): Unit = {
      objectUpdates.put(oid, newPageId)
      debug("Added object %s to pending list".format(oid))
    }
  }

  /**
   * The range runs from the backing snapshot's start offset to its highest offset and is computed
   * on first use.
   */
  final private class MySnapshot(snapshot: BackingStoreSnapshot, val maxPageId: PageId) extends Snapshot {
    lazy val range = new DataRange {
      val start: Long = snapshot.startOffset
      val until: Long = snapshot.maxOffset
    }

    override def foreach(cb: (Long, Chunk.Type) => Unit): Unit = {
      snapshot.enumerate(cb)
    }

    override def segments: Seq[BackingStoreSnapshot] = snapshot.segments
  }

  /**
   * resetStats returns the counts gathered so far and starts a new set, so each call sees only the
   * writes made since the last one.
   */
  private trait StatsCollection {
    private[this] var _stats = new DedupStats

    def resetStats(): DedupStats = {
      val s = _stats
      _stats = new DedupStats
      s
    }

    protected def updateStats(size: Int): Unit = {
      _stats.incrementBytesWritten(size)
      _stats.incrementChunksWritten(1)
    }
  }

  /**
   * Decides whether a page is overwritten from the repository's current page map.
   */
  private class PureGcRecommender(gcs: GCStrategy) extends HeuristicGCRecommender(gcs) with ResolvingGCRecommender {
    override def pageOverwritten(pageId: PageId, offset: Long): Boolean = {
      FsRepository.this.pageIsOverwritten(pageId, offset)
    }
  }

  /**
   * Adds each page id once and keeps the first-seen order. Calls with 5, 9, 5 return true, true,
   * false and leave the log as [5, 9].
   */
  private class DirtyPagesTracker extends Function1[PageId, Boolean] {
    private[this] val dirtyPages = new HashSet[PageId]
    private[this] val pageIdLog = new ArrayBuffer[PageId](2*1024)

    override def apply(pageId: PageId): Boolean = {
      val added = dirtyPages.add(pageId)
      if (added) {
        pageIdLog += pageId
      }
      added
    }

    def getPageIdLog(): ISeq[PageId] = pageIdLog.toIndexedSeq
  }

  private class MyGCVisitor(gcs: GCStrategy, re: CachingRecoverEngine, gci: GcIndex, markDirty: PageId => Boolean)
    extends SkippingGCVisitor(gcs, gci) with DirtyPageTracking {

    /**
     * Cleared by any handled error; markObject reads it to decide whether to record a new tree
     * page id.
     */
    var cleanRun: Boolean = true

    /**
     * A leaf counts only if its chunk exists on the stated page; otherwise the visit fails with
     * ChunkNotFoundException, which the visitor's error handling then sees.
     */
    override def visitLeafChunk(hash: Array[Byte], pageId: PageId, length: Int): Boolean = {
      super.visitLeafChunk(hash, pageId, length)
      if (!re.existsChunk(hash, pageId)) {
        error("Cannot find hash %02x%02x%02x%02x in page %d".format(hash(0), hash(1), hash(2), hash(3), pageId))
        throw new ChunkNotFoundException(ByteBuffer.wrap(hash), pageId.toInt)
      }
      true
    }

    override def markPageDirty(dirtyPageId: PageId): Unit = {
      val added = markDirty(dirtyPageId)
      if (added) {
        debug(s"GC Optimization: Marking page as dirty: $dirtyPageId")
      }
    }

    override def handleLeafChunkError(e: Throwable, hash: Array[Byte], pageId: PageId): Boolean = {
      super.handleLeafChunkError(e, hash, pageId)
      handleErrorCommon(e)
    }
    override def handleInnerNodeError(e: Throwable, hash: Array[Byte], pageId: PageId): Boolean = {
      super.handleInnerNodeError(e, hash, pageId)
      handleErrorCommon(e)
    }

    /**
     * Any error marks the run as not clean. Missing pages, chunks or page files and data errors
     * let collection continue (true); any other error makes it stop (false).
     */
    private[this] def handleErrorCommon(e: Throwable): Boolean = {
      cleanRun = false
      if (e.isInstanceOf[PageNotFoundException] || e.isInstanceOf[ChunkNotFoundException]
        || e.isInstanceOf[PageFileNotFoundException] || e.isInstanceOf[DataException]) {
        // Ignore, resume gc.
        true
      } else {
        // Unknown error. terminate gc.
        false
      }
    }
  }

  /**
   * Second GC phase: uses the marks in the GC index to rewrite dirty metadata pages, estimate what
   * each logfile would free, and rewrite each logfile's pages into new pages before moving the old
   * logfile to the trash. All rewrites share one formatter buffer, so only one page is rewritten
   * at a time.
   */
  private class KaczmarekTask(val logfiles: Seq[BackingStoreSnapshot],
                              intr: SoftIntr,
                              dirtyPages: ISeq[PageId],
                              gci: GcIndex,
                              gcs: GCStrategy,
                              handle: Handle)
      extends GCKaczmarekTask
      with Logging{

    import GCKaczmarekTask._

    private[this] val pageHdrBuffer = handle.newPageHeaderBuffer
    private[this] val formatterBuffer = handle.newFormatterBuffer
    private[this] val chunkdirBuffer = handle.newChunkDirBuffer
    private[this] val rohandle = newReadonlyHandle
    private[this] val pageCleaner = new SimplePageCleaner(gci, rohandle)
    private[this] val recommender = new PureGcRecommender(gcs)

    /**
     * For each dirty page still in the map, while not interrupted, reads its directory and tries
     * to lock it. Metadata pages keep only chunks the GC strategy's filter accepts; other pages
     * keep everything. A page with kept chunks is rewritten and indexed again at its new offset, a
     * page with none is only removed from the index, and a failed cleaning leaves the index
     * untouched.
     */
    override def optimizeMetadata(is: Strategy): OptimizeResult = {
      val result = GcOptimizeResult()
      val alwaysTrueFilter = (hash: Array[Byte], pageId: PageId) => true
      val bloomFilter = (hash: Array[Byte], pageId: PageId) => gcs.filter(hash, pageId)
      for (pageId <- dirtyPages if !intr()) {
        lookupPage(pageId) foreach { offset =>
          val pageDir = readPageDirectory(offset)
          result.totalPages += 1
          result.totalChunks += pageDir.length
          if (!pageTracker.lock(pageId)) {
            result.lockProblems += 1
          } else {
            val chunkFilter =
              if ((pageDir.flags & PageDirectoryFlags.METADATA) != 0) bloomFilter else alwaysTrueFilter
            val formatter = replace(pageDir)
            pageCleaner(formatter, pageDir)(chunkFilter) match {
              // The old index entries are dropped before the new page is written and indexed, so
              // the index does not hold both offsets for the page.
              case Success(kept) if kept > 0 =>
                is.drop(offset, pageDir)
                val (newPageDir, newOffset) = writeDownPage(formatter, pageDir, kept)
                is.index(newOffset, newPageDir, hashReader)
                result.keptChunks += kept
                result.garbageProduced += pagedirBytes(pageDir)
              case Success(_) =>
                is.drop(offset, pageDir)
                result.droppedPages += 1
                result.garbageProduced += pagedirBytes(pageDir)
              case Failure(e) =>
                warn(s"Failed to optimize page $pageId", e)
            }
            pageTracker.unlock(pageId)
          }
        }
      }
      result
    }

    /**
     * Estimates without writing: a page referenced by a reader counts as locked, a page the
     * recommender would delete counts as fully deletable, and other pages are split by the filter
     * into deletable and kept bytes. The returned kept total includes the locked bytes.
     */
    override def checkLogfile(s: BackingStoreSnapshot): CheckResult = {
      @volatile var bytesDeletable = 0L
      @volatile var bytesKept = 0L
      @volatile var bytesLocked = 0L

      readSegmentDirectory(s).sample(1)((hash: Array[Byte], pageId: PageId, relOffset: Long, chunkType: Byte) => {
        // Entries in the segment directory hold offsets relative to the segment start; adding the
        // start gives the absolute offset.
        val offset = relOffset + s.startOffset

        val pageDir = readPageDirectory(offset)
        assert(pageDir.pageId == pageId)

        val status = recommender(pageDir, pageId, offset)

        if (pageTracker.isReferenced(pageId)) {
          bytesLocked += pagedirBytes(pageDir)
        } else status match {
          case GCRecommender.Delete =>
            bytesDeletable += pagedirBytes(pageDir)
          case GCRecommender.GC | GCRecommender.Ignore =>
            val (gcable, referenced) = collectGcStat(pageDir)
            bytesKept += referenced
            bytesDeletable += gcable
        }

      })
      CheckResult(bytesDeletable, bytesKept + bytesLocked, bytesLocked)
    }

    /**
     * Visits every page of the logfile, removes it from the index, and indexes again only the
     * pages that were rewritten; metadata pages and raw pages are counted separately. Buffers are
     * flushed before the old logfile is moved to the trash, so rewritten pages are durable before
     * their originals go.
     */
    override def cleanLogfile(s: BackingStoreSnapshot, is: Strategy): AllCleanResult = {
      val mdStats = new GcStats
      val rawStats = new GcStats
      readSegmentDirectory(s).sample(1)((hash: Array[Byte], pageId: PageId, relOffset: Long, chunkType: Byte) => {
        val offset = relOffset + s.startOffset

        val pageDir = readPageDirectory(offset)
        assert(pageDir.pageId == pageId, s"Expected pageDir=$pageId but got=${pageDir.pageId}")
        is.drop(offset, pageDir)

        val thisStats =
          if ((pageDir.flags & PageDirectoryFlags.METADATA) != 0) {
            mdStats
          } else {
            rawStats
          }


        cleansing(pageDir, pageId, offset, thisStats) foreach {
          case (newPageDir, newPageOffset) =>
            is.index(newPageOffset, newPageDir, hashReader)
        }
      })

      handle.flushBuffers()
      deleteLogfile(backingStore.affectedRange(s.startOffset))

      AllCleanResult(mdStats, rawStats)
    }

    /**
     * Performs cleansing on the given page unless it has been modified concurrently or it can be dropped already.
     *
     * @param pageDir    page directory
     * @param pageId     associated page id
     * @param offset     page offset before cleansing
     * @param stats      cleansing stats
     * @return the new page dir and page offset if the given page has been rewritten, None otherwise.
     */
    private def cleansing(pageDir: PageDirectory, pageId: PageId, offset: Long, stats: GcStats): Option[(PageDirectory, Long)] = {
      // The lock attempt and the recommendation are both taken before any branch. A page that
      // could not be locked and has been overwritten elsewhere is dropped; one that could not be
      // locked but is still current is copied whole, so a reader never loses chunks. A locked page
      // is deleted, copied whole or filtered as the recommender says.
      val lockAcquired = pageTracker.lock(pageId)
      val status = recommender(pageDir, pageId, offset)

      val result: Option[(PageDirectory, Long)] = if (!lockAcquired && handle.pageOverwritten(pageId, offset)) {
        stats.overwrittenAndDeleted += pagedirBytes(pageDir)
        debug("Cleansing: dropping duplicate page")
        None
      } else {
        if (!lockAcquired) {
          debug(s"Copying already locked page $pageId")
          stats.lockedBytes += pagedirBytes(pageDir)
          cleanPage(pageDir, pageId, offset, copyAll=true, stats)
        } else status match {
          case GCRecommender.Delete =>
            debug(s"Cleansing: Deleting page $pageId")
            stats.prunedPageBytes += pagedirBytes(pageDir)
            None
          case GCRecommender.Ignore =>
            debug(s"Cleansing: Copying page $pageId")
            cleanPage(pageDir, pageId, offset, copyAll=true, stats)
          case GCRecommender.GC =>
            debug(s"Cleansing: GC'ing page $pageId")
            cleanPage(pageDir, pageId, offset, copyAll=false, stats)
        }
      }
      // The lock is released only when the page was rewritten.
      if (result.isDefined && lockAcquired) {
        pageTracker.unlock(pageId)
      }
      result
    }

    /**
     * Rewrites the page under its own id. With copyAll, every chunk counts as fully copied;
     * otherwise the bytes not kept count as dropped. For a 10000-byte page keeping 6000 bytes,
     * that gives 4000 dropped and 6000 copied. A page that keeps no chunks is not written.
     */
    private def cleanPage(pageDir: PageDirectory, pageId: PageId, offset: Long, copyAll: Boolean, stats: GcStats): Option[(PageDirectory, Long)] = {
      val f = replace(pageDir)
      val (keptBytes, chunksWritten, compressedBytes) = gcPage(f, pageDir, copyAll)
      debug(s"cleanPage(pageId): keptBytes=$keptBytes, chunksWritten=$chunksWritten, compressedBytes=$compressedBytes")
      stats.compressedBytes += compressedBytes
      if (chunksWritten > 0) {
        if (copyAll) {
          stats.fullCopiedBytes += keptBytes
        } else {
          stats.droppedChunkBytes += pagedirBytes(pageDir) - keptBytes
          stats.copiedBytes += keptBytes
        }
        Some(writeDownPage(f, pageDir, chunksWritten))
      } else {
        None
      }
    }

    /**
     * Builds the new page directory from the shared formatter buffer at the offset just written,
     * and checks that it holds the expected number of chunks with the original id and flags.
     */
    private def writeDownPage(formatter: Formatter, origPageDir: PageDirectory, chunksWritten: Int) = {
      val (offset, size) = formatter.writeDown()
      formatterBuffer.position(DefaultFormatter.HEADER_SIZE).limit(size + DefaultFormatter.HEADER_SIZE)
      val thisPageDir = DefaultFormatter.pageDirectory(offset, formatterBuffer.slice())
      assert(thisPageDir.length == chunksWritten)
      assert(thisPageDir.pageId == origPageDir.pageId, "Expected Page ID %s but found %d".format(thisPageDir.pageId, origPageDir.pageId))
      assert(thisPageDir.flags == origPageDir.flags, "Expected flags %d but found %d".format(thisPageDir.flags, origPageDir.flags))
      (thisPageDir, offset)
    }

    /**
     * The chunk at the offset must be a page; any other chunk type raises
     * IllegalChunkTypeException.
     */
    private def readPageDirectory(offset: Long): PageDirectory = {
      pageHdrBuffer.clear()
      rohandle.readChunk(pageHdrBuffer, offset) match {
        case Chunk.Page(_, _, body) =>
          DefaultFormatter.pageDirectory(offset, body)
        case chunk =>
          throw new IllegalChunkTypeException(Chunk.ctype(chunk))
      }
    }

    @inline
    private[this] def optCompress(c: Chunk.Raw): Chunk.Type = {
      // Uses the compressed form only when compressOpt offers one; otherwise the raw chunk is
      // written unchanged.
      Chunk.compressOpt(c) match {
        case Some(compressedChunk) =>
          debug(s"gcPage(): compressed raw chunk. Previous size: ${c.bytesOnPage}, now ${compressedChunk.bytesOnPage}")
          compressedChunk
        case None =>
          c
      }
    }

    /**
      * Inspect each chunk, drop it or rewrite it to the provided page formatter.
      */
    private def gcPage(formatter: Formatter, pageDir: PageDirectory, copyAll: Boolean): (Long, Int, Long) = {
      var chunksRewritten = 0
      var keptBytes = 0L
      var compressedBytes = 0L

      val pageId = pageDir.pageId
      pageDir.sample(1)((hash: Array[Byte], chunkPageId: PageId, offset: Long, chunkType: Byte) => {
        if (copyAll || gcs.filter(hash, pageId)) {
          handle.readChunk(offset) {
            case c: Chunk.Raw =>
              val o = optCompress(c)
              compressedBytes += o.bytesOnPage
              keptBytes += c.bytesOnPage
              formatter.append(hash, o)
            case c =>
              compressedBytes += c.bytesOnPage
              keptBytes += c.bytesOnPage
              formatter.append(hash, c)
          }
          chunksRewritten += 1
        } else {
          trace("Page %d: Dropped %02x%02x%02x%02x".format(pageId, hash(0), hash(1), hash(2), hash(3)))
        }
      })

      (keptBytes, chunksRewritten, compressedBytes)
    }

    override def finish(): Unit = {
      info("task is finish()'ing")
      cleanupCommon()
    }

    override def abort(): Unit = {
      info("task is abort()'ing")
      cleanupCommon()
    }

    /**
     * Shared by finish and abort: handle close failures are ignored so that the tracker reset and
     * buffer release always run.
     */
    private def cleanupCommon(): Unit = {
      Try(handle.close())
      Try(rohandle.close())
      pageTracker.reset()
      GCUtil.freeBuffer(formatterBuffer)
    }

    private def pagedirBytes(pageDir: PageDirectory): Long = {
      var result = 0L
      pageDir.sample(1)((metaData: PageDirectory.MetaData) =>
        result += metaData.bytesOnPage
      )
      result
    }

    /**
     * Chunks the filter rejects count as collectable; the rest count as still referenced.
     */
    private def collectGcStat(pageDir: PageDirectory): (Long, Long) = {
      var gcable = 0L
      var referenced = 0L

      val pageId = pageDir.pageId
      pageDir.sample(1)((metaData: PageDirectory.MetaData) =>
        if (!gcs.filter(metaData.hash(), pageId)) {
          gcable += metaData.bytesOnPage
        } else {
          referenced += metaData.bytesOnPage
        }
      )
      (gcable, referenced)
    }

    /**
     * The first chunk of a segment must be a page holding the segment's chunk directory.
     */
    private def readSegmentDirectory(s: BackingStoreSnapshot): ChunkDir = {
      chunkdirBuffer.clear()
      rohandle.readChunk(chunkdirBuffer, s.startOffset) match {
        case Chunk.Page(_, _, body) => DefaultFormatter.chunkDir(body)
        case chunk => throw new IllegalChunkTypeException(Chunk.ctype(chunk))
      }
    }

    /**
     * Clears the shared buffer, so any formatter made from it earlier must already be written
     * down.
     */
    private def replace(pageDir: PageDirectory): Formatter = {
      val pageId = pageDir.pageId
      formatterBuffer.clear()
      val f = replacementFormatter(formatterBuffer, pageId)
      f.setFlags(pageDir.flags) // preserve metadata flag of the original page
      f
    }

    def hashReader(hashReference: Long): Array[Byte] = {
      // upper bits: page offset, lower 12 bits: index in the page directory
      val offset = hashReference >>> 12
      val idx = (hashReference & ((1L << 12) - 1)).toInt

      // Example: reference (5 << 12) | 7, which is 20487, reads the page directory at offset 5 and
      // returns its hash at index 7.
      handle.readChunk(offset) {
        case Chunk.Page(_, _, body) =>
          DefaultFormatter.pageDirectory(offset, body).getHash(idx)

        case chunk =>
          throw new IllegalChunkTypeException(Chunk.ctype(chunk))
      }
    }

  }

  final private case class GcStats(var overwrittenAndDeleted: Long = 0L,
                                   var prunedPageBytes: Long = 0L,
                                   var droppedChunkBytes: Long = 0L,
                                   var copiedBytes: Long = 0L,
                                   var lockedBytes: Long = 0L,
                                   var compressedBytes: Long = 0L,
                                   var fullCopiedBytes: Long = 0L)
    extends GCKaczmarekTask.CleanResult {

    /**
     * Adds each counter of the two results field by field and returns a new result; neither input
     * is changed.
     */
    override def merge(l: GCKaczmarekTask.CleanResult): GcStats =
      GcStats(
        overwrittenAndDeleted = overwrittenAndDeleted + l.overwrittenAndDeleted,
        prunedPageBytes = prunedPageBytes + l.prunedPageBytes,
        droppedChunkBytes = droppedChunkBytes + l.droppedChunkBytes,
        copiedBytes = copiedBytes + l.copiedBytes,
        fullCopiedBytes = fullCopiedBytes + l.fullCopiedBytes,
        compressedBytes = compressedBytes + l.compressedBytes,
        lockedBytes = lockedBytes + l.lockedBytes)
  }

  final private case class GcOptimizeResult(cleanResult: GcStats = GcStats(),
                                            var totalPages: Long = 0L,
                                            var totalChunks: Long = 0L,
                                            var keptChunks: Long = 0L,
                                            var droppedPages: Long = 0L,
                                            var garbageProduced: Long = 0L,
                                            var lockProblems: Long = 0L)
    extends GCKaczmarekTask.OptimizeResult

  /**
   * Makes reading a page directory also reference the page in the tracker. A page the tracker
   * refuses is counted in the pageLocked metric and reported as unreadable (None), which keeps GC
   * from rewriting it while it is in use.
   */
  private trait PageTracking extends RepositoryHandle {

    abstract override def readDirectory(buffer: ByteBuffer, offset: Long): Option[PageDirectory] = {
      super.readDirectory(buffer, offset) match {
        case s @ Some(dir) =>
          if (pageTracker.reference(dir.pageId)) {
            s
          } else {
            warn(s"Page ${dir.pageId} is locked")
            Metric.pageLocked.mark()
            None
          }
        case None =>
          None // Nothing to track
      }
    }

    final override def referencePage(pageId: PageId): Boolean = {
      pageTracker.reference(pageId)
    }

    final override def isTrackingEnabled: Boolean = pageTracker.isTrackingEnabled

  }

  /**
   * Handles used by GC and read-only access claim every reference succeeds and report tracking as
   * off, so they never block or record pages.
   */
  sealed private trait NoTracking extends RepositoryHandle {
    final override def referencePage(pageId: PageId): Boolean = true
    final override def isTrackingEnabled: Boolean = false
  }
}

object FsRepository {

  private[repository] val PAGE_CAPACITY = 2048
  private[repository] val AVG_CHUNKSIZE = 6144
  private[repository] val MAX_CHUNKSIZE = 65536

  /** Three components, dot separated, trailing newline {{{VERSION.RELEASE.INCREMENT\n}}} */
  private[repository] val VSN_STRING = "3.0.0\n"
  /**
   * Matches any line starting with "3.0." and then digits, such as "3.0.0" or "3.0.12"; "3.1.0" is
   * rejected.
   */
  private[repository] val VSN_ACCEPT_REGEX = """^3.0.[0-9]+""".r

  /**
    * Describe to result of checking the state of the repository
    *
    */
  sealed trait CheckResult

  /**
    * There is a repository in a version below 3.0 at the given location.
    *
    * The method for an idempotent upgrade to 3.0 is returned.
    */
  final case class RepoNeedsUpgrade(idempotentApplyUpgrade: () => Unit) extends CheckResult

  /**
    * There is an up to date repository at the location.
    */
  case object RepoExists extends CheckResult

  /**
    * There is no repository at the given location.
    */
  case object RepoNotExists extends CheckResult

  /**
    * There is a repository of an incompatible version at the given location.
    */
  case object IncompatibleVersion extends CheckResult

  final class IllegalVersionError(vsnFound: String) extends Error("Illegal repository version detected: " + vsnFound)

  /**
   * The parameters of the callback are the data range to repair, the repair report and the original exception
   * that caused the repair.
   */
  type RepairHandler = (DataRange, RepairReport, Throwable) => Unit

  /**
   * Create the directories and files for an empty repository at the given path.
   */
  def create(basedir: Path, label: String, uuid: String): Unit = {
    create(new ServerPaths(basedir), label, uuid)
  }
  /**
   * Refuses a base directory that is its own parent and creates missing parents unless the parent
   * is the root. The base directory itself must be new: an existing one, or an existing
   * subdirectory, becomes RepoExistsException. The uuid, label and version files are then created,
   * and any of them that already exists makes the call fail.
   */
  def create(p: ServerPaths, label: String, uuid: String): Unit = {
    val basedir = p.basedir
    try {
      if(basedir.getParent.toAbsolutePath == basedir.toAbsolutePath) {
        throw new RepoExistsException(basedir)
      }
      if(basedir.getRoot != basedir.getParent) {
        Files.createDirectories(basedir.getParent)
      }
      Files.createDirectory(basedir)

      Seq("data", "trash", "object", "lostnfound") map (basedir.resolve(_)) foreach (Files.createDirectory(_))
    } catch {
      case e: FileAlreadyExistsException =>
        throw new RepoExistsException(basedir)
    }
    writeNewFile(p.uuidFile, uuid)
    writeNewFile(p.labelFile, label)
    writeVersionFile(p)
  }

  /**
   * Safe to run again: files already moved or a version file already present are left alone, so a
   * second run changes nothing.
   */
  @throws(classOf[IOException])
  def migrateToV3(p: ServerPaths): Unit = {
    val oldPaths = new Version2ServerPaths(p)
    if (Files.exists(oldPaths.uuidFile)) {
      Files.move(oldPaths.uuidFile, p.uuidFile)
    }
    if (Files.exists(oldPaths.labelFile)) {
      Files.move(oldPaths.labelFile, p.labelFile)
    }
    if (Files.exists(p.versionFile)) {
      ()
    } else {
      writeVersionFile(p)
    }
  }

  private def writeVersionFile(p: ServerPaths): Unit = {
    writeNewFile(p.versionFile, VSN_STRING)
  }

  /**
   * Create the in-memory data structures that manage access to the physical backing store files.
   */
  def apply(p: ServerPaths, atfDedupeEnabled: Boolean)(rhdl: RepairHandler): Repository with MetadataRepository = {
    val repo = new FsRepository(p, atfDedupeEnabled)
    repo.boot(rhdl)
    repo
  }

  /**
    * Inspect the content of the given directory for the expected structures of a v3 repository.
    */
  def check(p: ServerPaths): CheckResult = {

    val v3Files = Seq(
      p.versionFile,
      p.uuidFile,
      p.labelFile)

    if (v3Files.forall(Files.exists(_))) {
      verifyVersion(p)
    } else {
      if (v2Files(p).forall(Files.exists(_))) {
        RepoNeedsUpgrade(() => migrateToV3(p))
      } else {
        RepoNotExists
      }
    }
  }

  private[this] def v2Files(p: ServerPaths): Seq[Path] = {
    val oldPaths = new Version2ServerPaths(p)
    Seq(
      oldPaths.labelFile,
      oldPaths.uuidFile)
  }

  private[this] def writeNewFile(f: Path, content: String): Unit = {
    Files.write(f, content.getBytes(), StandardOpenOption.CREATE_NEW)
  }

  /**
   * Only a rejected version line becomes IncompatibleVersion; read failures such as I/O errors are
   * thrown to the caller.
   */
  private def verifyVersion(p: ServerPaths) = {
    Try(assertVersion(p)) match {
      case Success(_) => RepoExists
      case Failure(_: IllegalVersionError) => IncompatibleVersion
      case Failure(e) => throw e
    }
  }

  @throws(classOf[IllegalVersionError])
  private def assertVersion(p: ServerPaths): Unit = {
    val lines = Files.readAllLines(p.versionFile, StandardCharsets.ISO_8859_1)

    if (lines.isEmpty) {
      throw new IllegalVersionError("ERROR:empty-version-file")
    }

    val vsnLine = lines.get(0)
    if (VSN_ACCEPT_REGEX.findFirstIn(vsnLine).isEmpty) {
      throw new IllegalVersionError(vsnLine)
    }
  }
}
