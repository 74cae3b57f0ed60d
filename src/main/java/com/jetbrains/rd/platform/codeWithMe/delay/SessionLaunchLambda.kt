/*
 * Launches a FrameSender and a StatusPoller in the given scope as sibling coroutines that share
 * one DelayScheduler.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SessionLaunchLambda(
    private val delayScheduler: DelayScheduler,
    private val session: FrameListener
) {
    /**
     * Returns without waiting for either child; both run concurrently within scope.
     */
    suspend fun invoke(scope: CoroutineScope) {
        scope.launch { FrameSender(delayScheduler, session).invoke(this) }
        scope.launch { StatusPoller(delayScheduler).invoke(this) }
    }
}
