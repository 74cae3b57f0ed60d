package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.client.currentSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.clientsession.ClientSessionRegistry
import com.jetbrains.rd.platform.codeWithMe.connection.socket.ClientSession
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigurationWidgetState
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.RemoteTransport
import com.jetbrains.rd.platform.codeWithMe.session.ClientInfo
import com.jetbrains.rd.platform.codeWithMe.settings.connection.ConnectionSettings
import com.jetbrains.rd.platform.codeWithMe.settings.network.timeouts.TimeoutSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The plug-in's connection widget model over the application's [ClientSessionRegistry] and the
 * widget service's state. (The base class calls these while it is built: they read no fields of this class.)
 */
class SessionConnectionWidgetModel(lifetime: Lifetime, project: Project) : ConnectionConfigInternalWidgetModel(lifetime, project) {

  /** One frame round trip over the current client's transport; none while it has no transport. */
  override fun getDirectPings(project: Project): IPropertyView<Int> = measuredEveryPingsInterval {
    (getWireStorage().findClientInfo(application.currentSession.clientId) as? ClientInfo)?.let { roundTrip(it.connection) }
  }

  /** Milliseconds until the far end answers a [RemoteTransport], or null when it does not answer in time. */
  private suspend fun roundTrip(connection: ClientSession): Int? {
    // This ping's own listener lifetime. It is ended in finally, so the listener goes away on an
    // answer, a timeout or a cancellation.
    val ping = lifetime.createNested()
    try {
      val answered = CompletableDeferred<Unit>()
      // Registered before the send, so an answer that comes quickly is not missed. Any
      // RemoteTransport completes it; later ones are no-ops.
      connection.onFrame(ping) { if (it is RemoteTransport) answered.complete(Unit) }
      // Taken after the listener is in place and just before the send, so only the round trip is
      // timed.
      val start = System.nanoTime()
      connection.setFrame(RemoteTransport(RemoteTransport.VERSION))
      // On timeout this gives null, and the row keeps its last value. Nanoseconds are cut down to
      // whole milliseconds, e.g. 2_700_000 ns gives 2.
      return withTimeoutOrNull(TimeoutSettings.transportCheckTimeout().value) {
        answered.await()
        ((System.nanoTime() - start) / 1_000_000).toInt()
      }
    }
    finally {
      ping.terminate()
    }
  }

  /** Time for a task to get through the UI thread. */
  override fun getUiPings(project: Project): IPropertyView<Int> = measuredEveryPingsInterval {
    val start = System.nanoTime()
    // An empty task, so the time measured is only the wait to get onto the UI thread and back.
    launchChildOnUi { }.join()
    ((System.nanoTime() - start) / 1_000_000).toInt()
  }

  /** A row that [measure] sets every pings interval while the tab lives; a null measure leaves it as it is. */
  private fun measuredEveryPingsInterval(measure: suspend CoroutineScope.() -> Int?): IPropertyView<Int> = Property(0).also { pings ->
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        // The row starts at 0 and keeps its last value when measure gives null.
        measure()?.let { pings.set(it) }
        // The interval is read on each round, so a changed setting applies after the current wait.
        delay(ConnectionSettings.pingsInterval().value)
      }
    }
  }

  override fun getComponentState(): ConnectionConfigurationWidgetState = service<ConnectionConfigurationWidgetService>().state

  override fun getWireStorage(): ClientSessionRegistry = service()
}
