package com.jetbrains.rd.platform.codeWithMe.delay

import kotlinx.coroutines.flow.first

internal class FlowFirstCollector(
  private val scheduler: DelayScheduler,
) {
  // Suspends until the wrapped source flow emits its first value.
  suspend fun collect() {
    BooleanFlowWrapper(scheduler.source).first()
  }
}
