package i2.dedup.metric

import com.codahale.metrics.{Counter, Histogram, Meter, MetricRegistry, Timer}

/** Declares metrics named `<basename>.<group>.<name>` in the one registry of the process. */
trait Instrumentation {
  protected def metricBasename: String

  protected def declHistogram(group: String, name: String): Histogram =
    Instrumentation.registry.histogram(MetricRegistry.name(metricBasename, group, name))
  protected def declMeter(group: String, name: String): Meter =
    Instrumentation.registry.meter(MetricRegistry.name(metricBasename, group, name))
  protected def declTimer(group: String, name: String): Timer =
    Instrumentation.registry.timer(MetricRegistry.name(metricBasename, group, name))
  protected def declCounter(group: String, name: String): Counter =
    Instrumentation.registry.counter(MetricRegistry.name(metricBasename, group, name))
  protected def declCounter(name: String): Counter =
    Instrumentation.registry.counter(MetricRegistry.name(metricBasename, name))
}

object Instrumentation {
  val registry: MetricRegistry = new MetricRegistry
}

object Helper {
  /** Runs the block and records how long it took in the timer, also when it throws. */
  def time[A](timer: Timer)(block: => A): A = {
    val ctx = timer.time()
    try block finally ctx.stop()
  }
}
