/*
 * Waits for the configured termination delay, then terminates the given lifetime definition.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.jetbrains.rd.platform.codeWithMe.settings.network.timeouts.TimeoutSettings
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedLifetimeTermination(private val definition: LifetimeDefinition) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The delay is read at each call; if the coroutine is cancelled while waiting, terminate
        // is never reached.
        delay(TimeoutSettings.terminationDelay().get())
        definition.terminate()
    }
}
