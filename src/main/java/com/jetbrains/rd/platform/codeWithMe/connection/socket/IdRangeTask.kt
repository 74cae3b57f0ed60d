/*
 * Suspending task that asks a session controller to reserve the id range fixed when the task is
 * constructed.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.socket

import kotlinx.coroutines.CoroutineScope

internal class IdRangeTask(private val sessionController: SessionController, private val rangeStart: Long, private val rangeEnd: Long) {

    suspend operator fun invoke(scope: CoroutineScope) {
        sessionController.reserveRange(rangeStart, rangeEnd)
    }
}
