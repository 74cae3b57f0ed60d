package com.jetbrains.rd.platform.codeWithMe.ui

import java.util.concurrent.atomic.AtomicLong

/** Bytes sent and received over one wire, counted by the wire, and the speed since the last look. */
class WireStats(val name: String) {
  val sentBytes = AtomicLong()
  val receivedBytes = AtomicLong()

  /**
   * The counts and time seen by the previous takeSpeed call. The method's lock guards them, unlike
   * the atomic counters the wire writes.
   */
  private var lastSent = 0L
  private var lastReceived = 0L
  private var lastNanos = System.nanoTime()

  /** Bytes per second sent and received since the previous call. */
  @Synchronized
  fun takeSpeed(): Pair<Long, Long> {
    val now = System.nanoTime()
    // At least 1 ns, so two calls in the same nanosecond never divide by zero. For example, 2048
    // bytes in 0.5 s gives 4096 B/s.
    val seconds = ((now - lastNanos).coerceAtLeast(1)) / 1e9
    val sent = sentBytes.get()
    val received = receivedBytes.get()
    val speed = ((sent - lastSent) / seconds).toLong() to ((received - lastReceived) / seconds).toLong()
    lastSent = sent
    lastReceived = received
    lastNanos = now
    return speed
  }
}
