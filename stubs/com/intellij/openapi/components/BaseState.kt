// Stand-in for the host platform's BaseState: a persistent state whose properties are declared
// with `property(default)` and listed, with their names and defaults, by `__getProperties()`.
package com.intellij.openapi.components

import kotlin.properties.PropertyDelegateProvider

abstract class BaseState {
  private val properties = ArrayList<StoredProperty<Any>>()

  @Suppress("FunctionName", "UNCHECKED_CAST")
  fun __getProperties(): List<StoredProperty<Any>> = properties.toList()

  @Suppress("UNCHECKED_CAST")
  protected fun <T> property(defaultValue: T): PropertyDelegateProvider<BaseState, StoredProperty<T>> =
    PropertyDelegateProvider { _, property ->
      StoredProperty(property.name, defaultValue).also { properties.add(it as StoredProperty<Any>) }
    }
}
