package com.jetbrains.rd.platform.codeWithMe.common.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The program's own coroutine scope, for work that is not bound to a caller; a failed child does not end it. */
class CoroutineScopes private constructor() {
  private val scope = CoroutineScope(SupervisorJob() + dispatcher())

  fun coroutineScope(): CoroutineScope = scope

  companion object {
    /**
     * Built when the companion is first used, so every caller shares the same scope and its IO
     * threads.
     */
    private val instance = CoroutineScopes()

    fun instance(): CoroutineScopes = instance

    /** Where the program's background work runs: it may block on sockets. */
    fun dispatcher(): CoroutineDispatcher = Dispatchers.IO
  }
}
