package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.rd.platform.codeWithMe.connection.socket.ClientSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** One transport of a session: its name, the mode it was created for, its lifetime and its connection to the peer. */
class ClientInfo(
  val name: String,
  val lifetimeDefinition: LifetimeDefinition,
  val connection: ClientSession,
) {
  var mode: Int = 0

  fun clientSession(): ClientSession = connection
}
