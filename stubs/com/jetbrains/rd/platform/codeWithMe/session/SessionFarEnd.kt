// Stand-in for the session's far end (the host side of a shared session): accepts sockets on 127.0.0.1, runs a socket
// session over each and answers every transport's parameters frame with a RemoteTransport of its own [version].
package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.rd.platform.codeWithMe.connection.socket.DebugFlags
import com.jetbrains.rd.platform.codeWithMe.connection.socket.config.ClientConfig
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.RemoteTransport
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

class SessionFarEnd(lifetime: Lifetime, private val version: Int = RemoteTransport.VERSION) {
  private val server = ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
  val address = server.localAddress as InetSocketAddress

  init {
    lifetime.onTermination(server)
    thread(isDaemon = true, name = "far end ${address.port}") {
      while (true) {
        val channel = try { server.accept() } catch (e: IOException) { break }
        val session = DebugFlags(lifetime, "far end ${address.port}", channel, ClientConfig(null, address.port, 5000))
        session.onFrame(session.lifetime) { if (it is RemoteTransport) session.setFrame(RemoteTransport(version)) }
        session.lifetime.coroutineScope.launch { runCatching { session.awaitReady() } }
      }
    }
  }
}
