/*
 * Holds the repository's Dropwizard metrics (histograms, meters, timers and counters), each built
 * by an Instrumentation decl helper from a group and a name under the "repository" basename.
 */
package i2.dedup.streaming.repository

import com.codahale.metrics.{Timer, Histogram, Counter, Meter}
import i2.dedup.metric.Instrumentation

object Metric extends Instrumentation {
  final override protected def metricBasename: String = "repository"

  /**
   * Every metric is a lazy val, so each is only built the first time it is read.
   */
  lazy val pageBytes: Histogram = declHistogram("page", "bytes")
  lazy val pageWrites: Meter = declMeter("page", "writes")
  lazy val pageWriteLatency: Timer = declTimer("page", "write-latency")
  lazy val pageNotFound: Counter = declCounter("page", "not-found")
  lazy val pageLocked: Meter = declMeter("page", "locked")
  lazy val pagePostDedupe: Meter = declMeter("page", "dedupe-ATF")
  lazy val pagePostDeDupeLatency: Timer = declTimer("page", "dedupe-AFT-latency")
  lazy val pagedirReads: Meter = declMeter("pagedir", "reads")
  lazy val pagedirReadLatency: Timer = declTimer("pagedir", "read-latency")
  lazy val objectUpdateLatency: Timer = declTimer("object", "update-latency")
  lazy val objectKvUpdateLatency: Timer = declTimer("object", "update-kv-latency")
  lazy val objectDeleteLatency: Timer = declTimer("object", "delete-latency")
  lazy val objectNotFound: Counter = declCounter("object", "not-found")
  /**
   * Unlike the others, this counter takes a single name and no group.
   */
  lazy val repairs: Counter = declCounter("repairs")
}
