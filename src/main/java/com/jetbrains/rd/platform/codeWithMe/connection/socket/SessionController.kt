package com.jetbrains.rd.platform.codeWithMe.connection.socket

/** Keeps ranges of ids for a session. */
interface SessionController {
  /**
   * Reserves the ids from start to end for the session; the call may suspend.
   */
  suspend fun reserveRange(start: Long, end: Long)
}
