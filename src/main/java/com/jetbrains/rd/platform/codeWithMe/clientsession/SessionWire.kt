package com.jetbrains.rd.platform.codeWithMe.clientsession

import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IPropertyView
import kotlin.time.Duration

/** One session's wire as the registry and the connection widget read it. */
interface SessionWire {
  /** The state of the transport the session uses now. */
  fun stateProperty(): IPropertyView<ConnectionState>

  /** Whether the session has a connected transport now. */
  val connected: IPropertyView<Boolean>

  /** The transport the session uses now, or null while it has none. */
  fun clientInfo(): SessionTransport?
}

/** A transport of a session: ended by terminating its lifetime; its client session holds frames back by a delay. */
interface SessionTransport {
  val lifetimeDefinition: LifetimeDefinition

  /**
   * The session whose frames this transport's delay holds back.
   */
  fun clientSession(): DelayableSession
}

/**
 * Holds back a session's frames by the delay it is given.
 */
interface DelayableSession {
  fun setDelay(delay: Duration)
}
