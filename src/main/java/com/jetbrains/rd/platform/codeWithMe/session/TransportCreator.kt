package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.codeWithMe.config.TransportType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** Makes one kind of transport to the peer. */
interface TransportCreator {
  val name: String
  /**
   * The kind of transport [create] opens; one creator makes only this kind.
   */
  val transportType: TransportType

  /** Opens a transport whose lifetime is nested in [lifetime]; null when this creator has none to offer. */
  suspend fun create(lifetime: LifetimeDefinition): ClientInfo?
}
