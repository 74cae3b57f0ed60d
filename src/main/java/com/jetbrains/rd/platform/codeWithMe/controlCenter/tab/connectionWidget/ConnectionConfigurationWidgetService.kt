package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigurationWidgetState

/**
 * Application service of the connection widget: whether the tab is offered, whether it is enabled
 * (told to [ConnectionConfigurationWidgetInternalListener.TOPIC] when it changes) and the widget's state.
 */
class ConnectionConfigurationWidgetService {
  val state: ConnectionConfigurationWidgetState = ConnectionConfigurationWidgetState()

  /**
   * Volatile, so a change made on one thread is seen on the others.
   */
  @Volatile
  var isAvailable: Boolean = true

  var isEnabled: Boolean
    get() = state.enabled
    set(value) {
      // Setting the same value again publishes nothing.
      if (state.enabled == value) return
      state.enabled = value
      // syncPublisher runs the listeners on this thread before the setter returns.
      application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(value)
    }
}
