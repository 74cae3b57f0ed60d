// Working replacement for the rd library's single-thread scheduler: queued actions run in order on one
// daemon thread of the given name; the thread ends with the lifetime, and later actions are dropped.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class SingleThreadScheduler(lifetime: Lifetime, private val name: String) : IScheduler {
  @Volatile private var thread: Thread? = null
  private val executor = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, name).apply { isDaemon = true }.also { thread = it }
  }

  init {
    lifetime.onTermination { executor.shutdown() }
  }

  override val isActive: Boolean get() = Thread.currentThread() === thread

  override fun queue(action: () -> Unit) {
    try {
      executor.execute { catch(action) }
    }
    catch (e: RejectedExecutionException) {
      RdDefaultErrorLoggerHolder.defaultErrorLogger.debug("Scheduler '$name' has ended; an action is dropped")
    }
  }

  override fun toString() = "SingleThreadScheduler '$name'"
}
