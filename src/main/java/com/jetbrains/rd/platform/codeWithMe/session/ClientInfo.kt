package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.rd.platform.codeWithMe.clientsession.DelayableSession
import com.jetbrains.rd.platform.codeWithMe.clientsession.SessionTransport
import com.jetbrains.rd.platform.codeWithMe.clientsession.SessionWire
import com.jetbrains.rd.platform.codeWithMe.connection.socket.ClientSession
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionStateProperty
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.RemoteTransport
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration

/**
 * A transport that a [TransportCreator] made: its [connection] to the peer, ended with [lifetimeDefinition].
 * It is the wire of the session that selected it.
 */
class ClientInfo(
  val name: String,
  override val lifetimeDefinition: LifetimeDefinition,
  val connection: ClientSession,
  /** The protocol version this side sends the peer when the transport opens. */
  val parameters: Int = RemoteTransport.VERSION,
) : SessionTransport, SessionWire {
  /** Set by the connector: the number of the connect that made this transport. */
  @Volatile
  var sessionCount: Int = 0

  /** The frames of the connection, for the exchange that opens the transport. */
  val channel = FrameChannel(connection)

  /**
   * The delay goes to the connection in whole milliseconds, so 1.5 ms becomes 1.
   */
  override fun clientSession(): DelayableSession = object : DelayableSession {
    override fun setDelay(delay: Duration) = connection.setDelay(delay.inWholeMilliseconds)
  }

  override fun stateProperty(): IPropertyView<ConnectionState> = connection.getStateProperty()

  /**
   * Follows the state while lifetimeDefinition lives and is set false when it ends, so it never
   * stays true after termination.
   */
  override val connected: IPropertyView<Boolean> = Property(false).also { connected ->
    stateProperty().advise(lifetimeDefinition) { connected.set(ConnectionStateProperty.isConnected(stateProperty())) }
    lifetimeDefinition.onTermination { connected.set(false) }
  }

  /**
   * Null once the lifetime has ended, so an ended transport is not handed out.
   */
  override fun clientInfo(): SessionTransport? = takeIf { lifetimeDefinition.isAlive }
}
