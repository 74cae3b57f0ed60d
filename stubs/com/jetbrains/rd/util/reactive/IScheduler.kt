// Stand-in for the rd library's scheduler: a place that runs queued actions in order.
package com.jetbrains.rd.util.reactive

interface IScheduler {
  /** True on the thread that runs this scheduler's actions. */
  val isActive: Boolean

  fun queue(action: () -> Unit)

  /** Runs [action] at once when already on this scheduler, else queues it. */
  fun invokeOrQueue(action: () -> Unit) {
    if (isActive) action() else queue(action)
  }
}
