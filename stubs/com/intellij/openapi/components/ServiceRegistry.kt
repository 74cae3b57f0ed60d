// Stand-in for the host platform's service container: one instance per service class, made on
// first request with the class's no-argument constructor and kept for the application's life.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

object ServiceRegistry {
  private val instances = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(instances.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
}
