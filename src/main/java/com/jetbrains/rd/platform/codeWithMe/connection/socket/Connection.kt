package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionStateProperty
import java.nio.channels.ByteChannel

/** A byte channel to the peer and the state of its connection. */
interface Connection : NamedEntity {
  /**
   * Starts as ConnectingState, the initial value of ConnectionStateProperty.
   */
  val connected: ConnectionStateProperty
  val byteChannel: ByteChannel
}
