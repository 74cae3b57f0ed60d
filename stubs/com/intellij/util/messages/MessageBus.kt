// Stand-in for the host platform's message bus: a publisher of a topic calls every listener
// subscribed to that topic, in the publisher's thread.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MessageBus {
  private val listeners = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "publisher of ${topic.listenerClass.name}"
        else -> {
          listeners[topic]?.forEach { listener ->
            try { method.invoke(listener, *(args ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
          }
          null
        }
      }
    }
    return topic.listenerClass.cast(proxy)
  }

  internal fun add(topic: Topic<*>, handler: Any) { listeners.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler) }
  internal fun remove(topic: Topic<*>, handler: Any) { listeners[topic]?.remove(handler) }
}
