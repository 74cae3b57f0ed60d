// Working replacement for the rd reactive library's lifetimes: nested definitions that run their
// termination actions in reverse order, and a coroutine scope cancelled when the lifetime ends.
package com.jetbrains.rd.util.lifetime

import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * rd's own LifetimeStatus also has a Canceling state ahead of Terminating; this one lacks it, so a
 * lifetime here goes straight from Alive to Terminating once terminate takes its actions.
 */
enum class LifetimeStatus { Alive, Terminating, Terminated }

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile var status: LifetimeStatus = LifetimeStatus.Alive
    private set

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  /** Runs [action] when this lifetime ends; runs it at once when it has already ended. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (status != LifetimeStatus.Alive) return false
    actions.add(action)
    true
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    if (!onTerminationIfAlive { nested.terminate() }) nested.terminate()
  }

  fun <T : Any> bracketIfAlive(opening: () -> T, terminationAction: (T) -> Unit): T? {
    if (status != LifetimeStatus.Alive) return null
    val value = opening()
    if (!onTerminationIfAlive { terminationAction(value) }) terminationAction(value)
    return value
  }

  protected fun doTerminate(): Boolean {
    val toRun = synchronized(actions) {
      if (status != LifetimeStatus.Alive) return false
      status = LifetimeStatus.Terminating
      actions.toList().also { actions.clear() }
    }
    for (action in toRun.asReversed()) {
      try { action() } catch (t: Throwable) { RdDefaultErrorLoggerHolder.defaultErrorLogger.error(t.toString(), t) }
    }
    status = LifetimeStatus.Terminated
    return true
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this
  fun terminate(): Boolean = doTerminate()
}

val Lifetime.isAlive: Boolean get() = status == LifetimeStatus.Alive
val Lifetime.isNotAlive: Boolean get() = !isAlive
