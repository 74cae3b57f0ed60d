// Stand-in for the rd library's adapter that turns an executor into a scheduler.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executor

/** A scheduler whose actions the executor runs; [ExecutionOrder.Sequential] relies on an executor of one thread. */
fun Executor.asRdScheduler(order: ExecutionOrder): IScheduler {
  val executor = this
  return object : IScheduler {
    private val running = ThreadLocal.withInitial { false }
    override val isActive: Boolean get() = running.get()

    override fun queue(action: () -> Unit) = executor.execute {
      running.set(true)
      try { catch(action) } finally { running.set(false) }
    }

    override fun toString() = "$order scheduler on $executor"
  }
}
