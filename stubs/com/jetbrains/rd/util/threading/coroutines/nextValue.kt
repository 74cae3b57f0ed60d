// Working replacement for the rd library's coroutine helper: suspends until a source gives a value that matches
// (a property gives its current value first).
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ISource
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> ISource<T>.nextValue(condition: (T) -> Boolean): T = suspendCancellableCoroutine { continuation ->
  val subscription = LifetimeDefinition()
  continuation.invokeOnCancellation { subscription.terminate() }
  advise(subscription) { value ->
    if (condition(value) && subscription.terminate()) continuation.resume(value)
  }
}
