// Stand-in for the rd framework's optional property of a model: the value is set at once, its
// change reaches the handlers on the protocol's scheduler, as a change from the other side would.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.Signal

class RdOptionalProperty<T : Any>(private val owner: IRdDynamic) : IOptPropertyView<T> {
  private val change = Signal<T>()

  @Volatile override var valueOrNull: T? = null
    private set

  fun set(value: T) {
    valueOrNull = value
    // Queued here; rd calls this side's handlers at once.
    owner.protocolOrThrow.scheduler.queue { change.fire(value) }
  }

  /** Calls [handler] with the value when set, then with each change. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    valueOrNull?.let(handler)
  }
}
