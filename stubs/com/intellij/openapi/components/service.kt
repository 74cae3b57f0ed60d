// Stand-in for the host platform's `service<T>()`: the application service of class T.
package com.intellij.openapi.components

inline fun <reified T : Any> service(): T = ServiceRegistry.getService(T::class.java)
