package com.jetbrains.rd.platform.codeWithMe.clientsession

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.currentSession
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.nextValue
import java.time.LocalTime
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Application service that keeps the live connection of each client, from its registration until
 * the connection's lifetime ends. The Control Center's connection widget reads it.
 */
class ClientSessionRegistry {
  val lifetime: Lifetime = Lifetime.Eternal
  val timeout: Duration = 10.seconds

  class Entry(val clientId: ClientId, private val connection: ClientSessionConnection) {
    fun connection(): ClientSessionConnection = connection
  }

  private val entries = MutableStateFlow<Map<ClientId, Entry>>(emptyMap())

  /** Keeps [connection] as [clientId]'s until the connection's lifetime ends. */
  fun register(clientId: ClientId, connection: ClientSessionConnection): Entry {
    val entry = Entry(clientId, connection)
    // onTerminationIfAlive returns false for a lifetime that has already ended. Such a connection
    // is never stored, though its entry is still returned.
    if (connection.lifetimeDefinition.onTerminationIfAlive { remove(entry) }) {
      // Writes take the lock so that concurrent register and remove calls do not lose each other's
      // change. Reads use the StateFlow value without it.
      synchronized(entries) { entries.value += clientId to entry }
    }
    return entry
  }

  private fun remove(entry: Entry) = synchronized(entries) {
    // Removes only this very entry. An older connection ending for the same client then leaves a
    // newer registration in place.
    if (entries.value[entry.clientId] === entry) entries.value -= entry.clientId
  }

  fun findWireEntry(clientId: ClientId): Entry? = entries.value[clientId]

  fun allWireEntries(): List<Entry> = entries.value.values.toList()

  fun findClientInfo(clientId: ClientId): SessionTransport? = findWireEntry(clientId)?.connection()?.wire()?.clientInfo()

  /** Waits for the current client's registered connection and its connected wire; [TimingException] after [timeout] a step. */
  suspend fun awaitConnected() = coroutineScope {
    TimedAwaitLambda(this@ClientSessionRegistry).invoke(this)
    TimedAwaitConnectedLambda(this@ClientSessionRegistry).invoke(this)
  }

  /** Waits, while [lifetime] lasts, for a connection of the current client to be registered. */
  suspend fun timedAwait(lifetime: Lifetime, timeout: Duration) {
    val clientId = application.currentSession.clientId
    awaitWithin(lifetime, timeout, "no connection of client $clientId registered") {
      // first resumes as soon as the client's id is in the map, at once if it is there already.
      entries.first { clientId in it }
    }
  }

  /** Waits, while [lifetime] lasts, for the current client's registered wire to be connected. */
  suspend fun timedAwaitConnected(lifetime: Lifetime, timeout: Duration) {
    val clientId = application.currentSession.clientId
    awaitWithin(lifetime, timeout, "the wire of client $clientId not connected") {
      entries.first { clientId in it }.getValue(clientId).connection().wire().connected.nextValue { it }
    }
  }

  private suspend fun awaitWithin(lifetime: Lifetime, timeout: Duration, what: String, condition: suspend () -> Unit) {
    // Taken before waiting, so the error message names the moment the wait was due to end.
    val deadline = LocalTime.now().plus(timeout.toJavaDuration())
    // withTimeoutOrNull gives null only on timeout, because the condition returns Unit. If the
    // lifetime ends first, its scope is cancelled and await throws CancellationException instead
    // of TimingException.
    val done = lifetime.coroutineScope.async { withTimeoutOrNull(timeout) { condition() } }.await()
    if (done == null) throw TimingException("$what by ${getTimestampFormat().format(deadline)}")
  }
}
