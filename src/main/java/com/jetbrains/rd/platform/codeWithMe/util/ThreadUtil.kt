package com.jetbrains.rd.platform.codeWithMe.util

import com.intellij.openapi.diagnostic.logger

object ThreadUtil {
  private val logger = logger<ThreadUtil>()
  private const val JOIN_TIMEOUT_MILLIS = 5000L

  /** Interrupts [thread] and waits a bounded time for it to end; never waits for the calling thread itself. */
  fun gracefullyJoinThread(thread: Thread) {
    // Joining the current thread would only wait out the full timeout on itself, so the method
    // returns at once.
    if (thread === Thread.currentThread()) return
    thread.interrupt()
    thread.join(JOIN_TIMEOUT_MILLIS)
    if (thread.isAlive) logger.warn("Thread ${thread.name} did not end within $JOIN_TIMEOUT_MILLIS ms")
  }
}
