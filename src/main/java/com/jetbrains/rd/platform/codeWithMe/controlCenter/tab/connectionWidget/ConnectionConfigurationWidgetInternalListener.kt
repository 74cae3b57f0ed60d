package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.util.messages.Topic

/** Told when the connection widget is enabled or disabled. */
interface ConnectionConfigurationWidgetInternalListener {
  /**
   * state is the new enabled value; the service sends it only on a real change.
   */
  fun onStateChanged(state: Boolean)

  companion object {
    // @JvmField lets Java read TOPIC as a plain static field.
    @JvmField
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> = Topic(ConnectionConfigurationWidgetInternalListener::class.java)
  }
}
