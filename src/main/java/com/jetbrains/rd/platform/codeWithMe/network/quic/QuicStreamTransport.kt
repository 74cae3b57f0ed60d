package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionStateProperty
import java.util.concurrent.BlockingDeque

/**
 * A byte stream over QUIC: bytes put on [getToSendQueue] go out (add to [getWakeupQueue] to have them sent at once),
 * bytes that come in land on [getReceivedQueue], and [getConnected] tells the connection's state.
 */
abstract class QuicStreamTransport {
  abstract fun getName(): String
  abstract fun getReceivedQueue(): BlockingDeque<ByteArray>
  abstract fun getToSendQueue(): BlockingDeque<ByteArray>
  abstract fun getWakeupQueue(): BlockingDeque<Boolean>
  abstract fun getConnected(): ConnectionStateProperty

  /**
   * On the first change prevState is null, and the line reads "<name>: no state -> <newState>".
   */
  protected fun stateChangeMessage(prevState: ConnectionState?, newState: ConnectionState): String =
    "${getName()}: ${prevState ?: "no state"} -> $newState"
}
