package com.jetbrains.rd.platform.codeWithMe.clientsession

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that runs the registry's timed await with the registry's lifetime and timeout. */
internal class TimedAwaitLambda(private val registry: ClientSessionRegistry) {
    suspend fun invoke(scope: CoroutineScope) {
        registry.timedAwait(registry.lifetime, registry.timeout)
    }
}
