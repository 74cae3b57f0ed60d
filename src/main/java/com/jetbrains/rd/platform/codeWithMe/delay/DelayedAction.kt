/*
 * Runs by suspending in the scheduler's awaitDelay with the stored delay.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

internal class DelayedAction(
  private val scheduler: DelayScheduler,
  private val delay: Long,
) {
  suspend fun run() {
    scheduler.awaitDelay(delay)
  }
}
