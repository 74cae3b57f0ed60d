package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.codeWithMe.config.TransportType
import com.jetbrains.rd.platform.codeWithMe.connection.socket.DebugFlags
import com.jetbrains.rd.platform.codeWithMe.connection.socket.config.ClientConfig
import com.jetbrains.rd.platform.codeWithMe.settings.network.timeouts.TimeoutSettings
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel

/** Makes a transport over a TCP socket to [address]; it fails when the socket does not connect. */
class SocketTransportCreator(override val name: String, private val address: InetSocketAddress) : TransportCreator {
  override val transportType: TransportType = TransportType.Socket

  override suspend fun create(lifetime: LifetimeDefinition): ClientInfo {
    // A nested lifetime of its own, so a failed attempt ends only its own connection.
    val definition = lifetime.createNested()
    try {
      // the connect is left pending: the session's connect loop finishes it
      val channel = SocketChannel.open().apply {
        configureBlocking(false)
        connect(address)
        // Back to blocking once the connect has started, for the reads and writes that follow.
        configureBlocking(true)
      }
      // The check timeout in whole milliseconds, as the Int that ClientConfig takes.
      val timeout = TimeoutSettings.transportCheckTimeout().value.inWholeMilliseconds.toInt()
      val connection = DebugFlags(definition, name, channel, ClientConfig(null, address.port, timeout))
      connection.awaitReady()
      return ClientInfo(name, definition, connection)
    }
    catch (e: Throwable) {
      // Any failure, cancellation included, ends this attempt's lifetime before rethrowing, so
      // nothing of it stays open.
      definition.terminate()
      throw e
    }
  }
}
