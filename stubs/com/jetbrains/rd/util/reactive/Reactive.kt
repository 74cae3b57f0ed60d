// Working replacement for the rd library's reactive primitives: signals and properties whose
// subscriptions end with the lifetime they were made in.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T>, ISignal<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
  override fun fire(value: T) = set(value)
}

open class Signal<T> : ISignal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.onTerminationIfAlive { handlers.remove(handler) }) return
    handlers.add(handler)
  }
}

/** A value with change notification; advising calls the handler with the current value first. */
open class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()
  private val lock = Any()

  @Volatile private var current: T = initial
  override var value: T
    get() = current
    set(newValue) {
      synchronized(lock) {
        if (current == newValue) return
        current = newValue
      }
      change.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    handler(current)
  }
}

fun <T> ISource<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { cur -> handler(prev, cur); prev = Maybe.Just(cur) }
}

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
  advise(lifetime) { if (it != null) handler(it) }

fun <T, R> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<R>, transform: (T) -> R) =
  advise(lifetime) { target.set(transform(it)) }
