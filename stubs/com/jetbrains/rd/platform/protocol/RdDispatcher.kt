// Stand-in for the host's dispatcher of a protocol scheduler: it offers a background scheduler that
// runs actions in order off the protocol's thread.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.asRdScheduler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class RdDispatcher {
  val backgroundScheduler: IScheduler by lazy {
    ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()).asRdScheduler(ExecutionOrder.Sequential)
  }
}
