// The coroutine base classes of the standard library are internal to it
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionState
import com.jetbrains.rd.util.threading.coroutines.nextValue

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope

// Waits for the next connection state that is not ConnectingState
internal class ConnectedValueLambda(private val owner: DebugFlags, completion: Continuation<Any?>?) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<in ConnectionState>, Any?> {

  /**
   * Resume point of the state machine: 0 on first entry and 1 after the wait has been started; any
   * other value is rejected.
   */
  var label = 0

  private val ERROR_MESSAGE = ""

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    when (label) {
      0 -> {
        // With label 0 the result is the Unit passed by invoke, so this only rethrows a failure
        // handed in at start.
        result.getOrThrow()
        val connected = owner.session.connected
        // Set before the wait starts so that, if the wait suspends, the resumed call lands in
        // branch 1.
        label = 1
        // Runs the suspending call with this lambda as its continuation
        return suspend { connected.nextValue { it != ConnectingState } }.startCoroutineUninterceptedOrReturn(this)
      }
      1 -> {
        // Returns the first state that is not ConnectingState, or rethrows the failure of the
        // wait.
        return result.getOrThrow()
      }
      else -> throw IllegalStateException(ERROR_MESSAGE)
    }
  }

  /**
   * A fresh instance for each call keeps each run's label separate, and the scope value is not
   * stored.
   */
  public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    return ConnectedValueLambda(owner, completion as Continuation<Any?>)
  }

  override fun invoke(scope: CoroutineScope, continuation: Continuation<in ConnectionState>): Any? {
    return (create(scope, continuation) as ConnectedValueLambda).invokeSuspend(Result.success(Unit))
  }
}
