// Stand-in for the host platform's message bus topic: the listener interface that messages are sent to.
package com.intellij.util.messages

class Topic<L : Any>(val listenerClass: Class<L>)
