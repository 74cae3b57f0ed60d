/*
 * Runs a DelayScheduler's send loop: it takes the next frame, waits out the rest of its delay,
 * passes through FlowFirstCollector, then hands the frame to the session.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Sends the frames of [scheduler] to [session] once their delay is over and sending is enabled. */
internal class FrameSender(private val scheduler: DelayScheduler, private val session: FrameListener) {
  suspend fun invoke(scope: CoroutineScope) {
    while (scope.isActive) {
      val (given, frame) = scheduler.next()
      while (true) {
        // Recomputed on each pass because the delay may change; for example, a 50 ms delay with 20
        // ms elapsed waits 31 ms, the extra millisecond covering truncation.
        val left = scheduler.delay - given.elapsedNow()
        if (!left.isPositive()) break
        DelayedAction(scheduler, left.inWholeMilliseconds + 1).run()
      }
      FlowFirstCollector(scheduler).collect()
      try {
        session.onFrame(frame)
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        logger.warn("Frame not sent: $frame", e)
      }
    }
  }
}
