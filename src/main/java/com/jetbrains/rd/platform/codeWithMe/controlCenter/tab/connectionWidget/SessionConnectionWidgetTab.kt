/*
 * Builds the connection widget tab from a session-backed model and two drop actions, each finding
 * the current client in the application's ClientSessionRegistry and ending a lifetime found there.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.client.currentSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.clientsession.ClientSessionRegistry
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * The plug-in's connection widget tab, registered on [com.jetbrains.rd.platform.codeWithMe.controlCenter.ControlCenterSingleSideTabsCustomization.EP_NAME]:
 * its drop buttons end the current client's transport or its whole connection.
 */
class SessionConnectionWidgetTab : ConnectionConfigInternalWidgetTab() {
  override fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel =
    SessionConnectionWidgetModel(lifetime, project)

  override fun dropTransport(project: Project) {
    // Ends only the client's transport lifetime; if the registry has no info for this client id,
    // nothing happens.
    service<ClientSessionRegistry>().findClientInfo(application.currentSession.clientId)?.lifetimeDefinition?.terminate()
  }

  override fun dropWire(project: Project) {
    // Ends the wire entry's whole connection instead.
    service<ClientSessionRegistry>().findWireEntry(application.currentSession.clientId)?.connection()?.lifetimeDefinition?.terminate()
  }
}
