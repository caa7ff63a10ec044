package i2.dedup.streaming.job

/** Answers true once a long-running job should stop at its next safe point. */
trait SoftIntr extends (() => Boolean)
