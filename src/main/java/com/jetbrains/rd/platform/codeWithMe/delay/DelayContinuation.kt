/*
 * Resumes by calling the scheduler's schedule with a zero argument.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

internal class DelayContinuation(
  private val scheduler: DelayScheduler,
) {
  suspend fun resume() {
    scheduler.schedule(0)
  }
}
