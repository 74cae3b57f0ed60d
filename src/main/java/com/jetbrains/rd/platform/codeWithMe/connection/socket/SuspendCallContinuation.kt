// The coroutine base classes of the standard library are internal to it
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.rd.platform.codeWithMe.connection.socket

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Holds the state of a suspended awaitReady call
internal class SuspendCallContinuation(
  private val owner: DebugFlags,
  completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

  var result: Any? = null
  var state: Any? = null
  var label : Int = 0


  public override fun invokeSuspend(`$result`: Result<Any?>): Any? {
    this.state = `$result`
    this.label = (this.label or Int.MIN_VALUE)
    return owner::awaitReady.startCoroutineUninterceptedOrReturn(this)
  }
}
