// Stand-in for the rd framework's call of a model: one side sets the answer, the other asks.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.async

class RdCall<TReq, TRes> {
  @Volatile private var answer: ((TReq) -> TRes)? = null

  fun set(handler: (TReq) -> TRes) {
    answer = handler
  }

  /** Asks the answer for [request]; cancelled when [lifetime] ends first. */
  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
    val handler = answer ?: throw IllegalStateException("No answer is set for this call")
    return lifetime.coroutineScope.async { handler(request) }.await()
  }
}
