package com.jetbrains.rd.platform.codeWithMe.clientsession

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that runs the registry's second timed await with the registry's lifetime and timeout. */
internal class TimedAwaitSecondLambda(private val registry: ClientSessionRegistry) {
    suspend fun invoke(scope: CoroutineScope) {
        val lifetime = registry.lifetime
        val timeout  = registry.timeout
        registry.secondTimedAwait(lifetime, timeout)
    }
}
