// Stand-in for the rd framework's signal of a model: what is fired reaches the handlers later, on the
// protocol's scheduler, as a fire from the other side would.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.Signal

class RdSignal<T>(private val owner: IRdDynamic) : ISignal<T> {
  private val signal = Signal<T>()

  /**
   * Queued here; rd calls this side's handlers at once.
   */
  override fun fire(value: T) = owner.protocolOrThrow.scheduler.queue { signal.fire(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = signal.advise(lifetime, handler)

  /** Runs [handler] on [scheduler] for each value, in the order fired. */
  fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) =
    advise(lifetime) { value -> scheduler.queue { handler(value) } }
}
