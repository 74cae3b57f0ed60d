package com.jetbrains.rd.platform.codeWithMe.clientsession

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that runs the registry's timed await for the connected wire with the registry's lifetime and timeout. */
internal class TimedAwaitConnectedLambda(private val registry: ClientSessionRegistry) {
    /**
     * Runs in the caller's coroutine with the registry's own lifetime and timeout; the given scope
     * plays no part.
     */
    suspend fun invoke(scope: CoroutineScope) {
        registry.timedAwaitConnected(registry.lifetime, registry.timeout)
    }
}
