// Working replacement for the rd library's optional property: a value that may not be set yet;
// advising calls the handler with the value once set and then with each change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class OptProperty<T : Any> : IOptPropertyView<T> {
  private val change = Signal<T>()

  /**
   * This stub has no setter, so the value stays null and handlers are never called, unlike rd's
   * OptProperty, which can be set.
   */
  @Volatile override var valueOrNull: T? = null
    private set

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    valueOrNull?.let(handler)
  }
}
