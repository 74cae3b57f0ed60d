// The coroutine base classes of the standard library are internal to it
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.rd.platform.codeWithMe.connection.socket

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the state of a suspended connectLoop call
internal class ResumableContinuation(
  private val owner: SocketConnection,
  completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

  var result: Any? = null

  var label: Int = 0

  var state: Any? = null

  var startTime: Long = 0

  var timeout: Long = 0


  public override fun invokeSuspend(result: Result<Any?>): Any? {
    this.result = result
    this.label = (this.label or Int.MIN_VALUE)
    return owner::connectLoop.startCoroutineUninterceptedOrReturn(this)
  }
}
