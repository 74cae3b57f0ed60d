// Stand-in for the host platform's stored property of a BaseState: a named value with its default.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class StoredProperty<T>(val name: String, private val defaultValue: T) : ReadWriteProperty<BaseState, T> {
  @Volatile var value: T = defaultValue

  /** A nested state equals its default when all its own properties do. */
  fun isEqualToDefault(): Boolean = when (val current = value) {
    is BaseState -> current.__getProperties().all { it.isEqualToDefault() }
    else -> current == defaultValue
  }

  override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value
  override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) { this.value = value }
}
