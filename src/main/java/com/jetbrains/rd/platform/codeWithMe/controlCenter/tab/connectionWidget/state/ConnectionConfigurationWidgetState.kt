/*
 * Stores the widget's persisted settings as BaseState properties: flags for the switch and three
 * panels, and durations as number-and-unit pairs.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state

import com.intellij.openapi.components.BaseState
import com.jetbrains.rd.platform.codeWithMe.settings.connection.ConnectionSettings

/** The connection widget's state: whether it is enabled, which panels are expanded and the values entered. */
class ConnectionConfigurationWidgetState : BaseState() {
  /**
   * Off by default; ConnectionConfigurationWidgetService reads and writes it through isEnabled,
   * which publishes each real change.
   */
  var enabled: Boolean by property(false)
  var pingPanelExpanded: Boolean by property(true)
  var connectionStatePanelExpanded: Boolean by property(true)
  var connectionConfigPanelExpanded: Boolean by property(true)

  /**
   * Both ping delays start at zero milliseconds, from the no-argument constructor.
   */
  var delayPingDirect: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  var delayPingUi: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  /**
   * These three start from the defaults of the matching ConnectionSettings entries, in each
   * setting's own unit.
   */
  var connectionIdleTimeout: ConnectionConfigDurationStateProperty by property(
    ConnectionConfigDurationStateProperty(ConnectionSettings.connectionIdleTimeout()))
  var pingsInterval: ConnectionConfigDurationStateProperty by property(
    ConnectionConfigDurationStateProperty(ConnectionSettings.pingsInterval()))
  var transportLifetimeTerminationDelay: ConnectionConfigDurationStateProperty by property(
    ConnectionConfigDurationStateProperty(ConnectionSettings.transportLifetimeTerminationDelay()))
}
