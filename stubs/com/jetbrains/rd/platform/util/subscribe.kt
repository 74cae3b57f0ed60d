// Stand-in for the host platform's `subscribe`: a message bus subscription that ends with the lifetime.
package com.jetbrains.rd.platform.util

import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {
  val connection = connect()
  if (lifetime.onTerminationIfAlive { connection.disconnect() }) connection.subscribe(topic, handler)
}
