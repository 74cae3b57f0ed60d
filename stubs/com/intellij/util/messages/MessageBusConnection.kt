// Stand-in for the host platform's message bus connection: the subscriptions of one subscriber.
package com.intellij.util.messages

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  private val subscriptions = ArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    synchronized(subscriptions) { subscriptions.add(topic to handler) }
    bus.add(topic, handler)
  }

  fun disconnect() {
    val ended = synchronized(subscriptions) { subscriptions.toList().also { subscriptions.clear() } }
    ended.forEach { (topic, handler) -> bus.remove(topic, handler) }
  }
}
