package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.jetbrains.rd.platform.codeWithMe.clientsession.ClientSessionRegistry
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigurationWidgetState
import com.jetbrains.rd.platform.codeWithMe.settings.connection.ConnectionSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The plug-in's connection widget model over the application's [ClientSessionRegistry] and the
 * widget service's state. (The base class calls these while it is built: they read no fields of this class.)
 */
class SessionConnectionWidgetModel(lifetime: Lifetime, project: Project) : ConnectionConfigInternalWidgetModel(lifetime, project) {

  override fun getDirectPings(project: Project): IPropertyView<Int> = Property(0)

  /** Time for a task to get through the UI thread, measured every pings interval. */
  override fun getUiPings(project: Project): IPropertyView<Int> = Property(0).also { pings ->
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        val start = System.nanoTime()
        launchChildOnUi { }.join()
        pings.set(((System.nanoTime() - start) / 1_000_000).toInt())
        delay(ConnectionSettings.pingsInterval().value)
      }
    }
  }

  override fun getComponentState(): ConnectionConfigurationWidgetState = service<ConnectionConfigurationWidgetService>().state

  override fun getWireStorage(): ClientSessionRegistry = service()
}
