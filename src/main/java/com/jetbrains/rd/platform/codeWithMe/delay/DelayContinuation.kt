package com.jetbrains.rd.platform.codeWithMe.delay

private class DelayContinuation(
  private val scheduler: DelayScheduler,
) {
  suspend fun resume() {
    scheduler.schedule(0)
  }
}
