// The coroutine base classes of the standard library are internal to it
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.rd.platform.codeWithMe.connection.socket

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Ticks the owner once a second while the scope is active
internal class DelayedTaskLambda(private val owner: DebugFlags, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in Unit>, Any?> {

  var label = 0

  private val ERROR_MESSAGE = ""

  /**
   * Keeps the scope passed to create across suspensions, because the local scope is lost when
   * invokeSuspend returns.
   */
  private var scope: Any? = null

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    val scope: CoroutineScope
    when (label) {
      0 -> {
        result.getOrThrow()
        scope = this.scope as CoroutineScope
      }
      1 -> {
        scope = this.scope as CoroutineScope
        // Rethrows a failed delay, such as a cancellation, which ends the loop with that
        // exception.
        result.getOrThrow()
      }
      else -> throw IllegalStateException(ERROR_MESSAGE)
    }

    // Checked before every tick, so the first tick runs at once and later ones follow about 1, 2
    // and 3 seconds after start until the scope stops being active; then Unit is returned.
    while (scope.isActive) {
      owner.tick()
      // Scope and label are saved before the delay starts, so the resumed call takes branch 1.
      this.scope = scope
      this.label = 1
      // Waits one second; this lambda is resumed when the wait is over
      if (suspend { delay(1.seconds) }.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
        // Passes the suspension up to the caller; if the delay returns without suspending, the
        // loop goes on in this same call.
        return COROUTINE_SUSPENDED
      }
    }
    return Unit
  }

  public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    val lambda = DelayedTaskLambda(owner, completion as Continuation<Any?>)
    lambda.scope = value
    return lambda
  }

  override fun invoke(scope: CoroutineScope, continuation: Continuation<in Unit>): Any? {
    return (create(scope, continuation) as DelayedTaskLambda).invokeSuspend(Result.success(Unit))
  }
}
