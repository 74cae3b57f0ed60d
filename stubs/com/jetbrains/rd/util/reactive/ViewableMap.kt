// Working replacement for the rd library's reactive map: additions and removals reach the handlers
// advised over a lifetime; a view gives each entry a lifetime that ends when the entry goes.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class ViewableMap<K : Any, V : Any> {
  private val entries = LinkedHashMap<K, V>()
  private val changes = Signal<Triple<AddRemove, K, V>>()

  operator fun set(key: K, value: V) {
    val old = synchronized(entries) { entries.put(key, value) }
    if (old != null) changes.fire(Triple(AddRemove.Remove, key, old))
    changes.fire(Triple(AddRemove.Add, key, value))
  }

  fun remove(key: K) {
    val old = synchronized(entries) { entries.remove(key) } ?: return
    changes.fire(Triple(AddRemove.Remove, key, old))
  }

  /** Calls [handler] with each entry present now, then with each addition and removal while [lifetime] lives. */
  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, K, V) -> Unit) {
    changes.advise(lifetime) { (kind, key, value) -> handler(kind, key, value) }
    synchronized(entries) { entries.toList() }.forEach { (key, value) -> handler(AddRemove.Add, key, value) }
  }

  /** Calls [handler] for each entry with a lifetime nested in [lifetime] that ends when the entry is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val entryLifetimes = HashMap<K, LifetimeDefinition>()
    adviseAddRemove(lifetime) { kind, key, value ->
      if (kind == AddRemove.Add) {
        val entryLifetime = lifetime.createNested()
        entryLifetimes[key] = entryLifetime
        handler(entryLifetime, key, value)
      } else {
        entryLifetimes.remove(key)?.terminate()
      }
    }
  }
}
