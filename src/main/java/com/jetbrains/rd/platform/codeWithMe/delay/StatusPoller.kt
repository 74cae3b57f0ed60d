package com.jetbrains.rd.platform.codeWithMe.delay

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Watches the delay of [scheduler]; when it gets shorter, the frame held for the longer one is timed anew at once. */
internal class StatusPoller(private val scheduler: DelayScheduler) {
  suspend fun invoke(scope: CoroutineScope) {
    var last = scheduler.delay
    while (scope.isActive) {
      // A shorter delay is noticed up to 100 ms late.
      delay(POLL_INTERVAL)
      val current = scheduler.delay
      // A longer delay needs no wake-up, because FrameSender recomputes the time left after each
      // wait.
      if (current < last) DelayContinuation(scheduler).resume()
      last = current
    }
  }

  private companion object {
    val POLL_INTERVAL = 100.milliseconds
  }
}
