package com.jetbrains.rd.platform.codeWithMe.clientsession

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A client's connection kept by the registry: its wire, alive until [lifetimeDefinition] ends. */
class ClientSessionConnection(val lifetimeDefinition: LifetimeDefinition, private val wire: SessionWire) {
  /**
   * The same wire for the whole life of the connection.
   */
  fun wire(): SessionWire = wire
}
