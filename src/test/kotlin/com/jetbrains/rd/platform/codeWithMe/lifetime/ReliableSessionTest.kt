/*
 * Tests ClientSession delivery against a second ClientSession over real loopback sockets: message
 * numbering, refusal of repeated frames, and resending after the transport is swapped mid-stream.
 * withSession creates a lifetime, a client session and a Peer, runs the test on a Run, and
 * terminates the lifetime afterwards. link opens a socket pair and waits until both connections
 * are ready. It then gives the host end to the peer and the client end to the session. The test
 * thread reads what the peer accepted from a blocking queue.
 */
package com.jetbrains.rd.platform.codeWithMe.lifetime

import com.jetbrains.rd.platform.codeWithMe.connection.socket.DebugFlags
import com.jetbrains.rd.platform.codeWithMe.connection.socket.config.ClientConfig
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.AckFrame
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.ResendFrame
import com.jetbrains.rd.platform.codeWithMe.session.ClientInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ReliableSessionTest {
  private val loopback = "127.0.0.1"

  /** The far end: a second session that takes data frames in with handleFrame and answers an ack with what it has. */
  private class Peer(lifetime: Lifetime) {
    val session = ClientSession(lifetime, "host", true)
    val accepted = LinkedBlockingQueue<DataFrame>()
    val refused = LinkedBlockingQueue<DataFrame>()
    @Volatile
    var last = 0

    fun attach(transport: ClientInfo) {
      // The handler is tied to the transport's own lifetime, so it stops when that one transport
      // is terminated. It is advised before setTransport, so frames that arrive right after the
      // session takes the transport already reach it.
      transport.connection.onFrame(transport.lifetimeDefinition) { frame ->
        when {
          // Branch order matters: handleFrame decides first, and a true result is taken to mean a
          // DataFrame, hence the cast. An AckFrame it refuses is answered with ResendFrame(last),
          // a refused DataFrame goes to refused, and any other refused frame is dropped.
          session.handleFrame(frame) -> (frame as DataFrame).let { last = it.messageNumber; accepted.add(it) }
          frame is AckFrame -> session.sendFrame(ResendFrame(last))
          frame is DataFrame -> refused.add(frame)
        }
      }
      session.setTransport(transport)
    }

    /**
     * Waits up to 10 s; on timeout assertNotNull fails the test instead of returning null.
     */
    fun next(): DataFrame = assertNotNull(accepted.poll(10, TimeUnit.SECONDS))
  }

  private class Run(val lifetime: LifetimeDefinition, val session: ClientSession, val peer: Peer)

  private fun withSession(test: suspend Run.() -> Unit) = runBlocking<Unit> {
    val lifetime = LifetimeDefinition()
    try {
      Run(lifetime, ClientSession(lifetime, "client", false), Peer(lifetime)).test()
    }
    finally {
      // Ends every nested lifetime made in link too, closing both ends of each socket pair.
      lifetime.terminate()
    }
  }

  /** A socket transport over loopback: the client's end for the session, the host's end attached to the peer. */
  private suspend fun Run.link(name: String): Pair<ClientInfo, ClientInfo> =
    ServerSocketChannel.open().bind(InetSocketAddress(loopback, 0)).use { server ->
      val port = server.socket().localPort
      // The connect is started in non-blocking mode, so it returns before the server side accepts.
      // The channel is then put back in blocking mode for the transport.
      val socket = SocketChannel.open().apply {
        configureBlocking(false)
        connect(InetSocketAddress(loopback, port))
        configureBlocking(true)
      }
      // Each end gets its own nested lifetime, so a single transport can be terminated while the
      // session's lifetime goes on.
      fun info(name: String, channel: SocketChannel) = lifetime.createNested().let {
        ClientInfo(name, it, DebugFlags(it, name, channel, ClientConfig(null, port, 5000)))
      }
      val client = info("client $name", socket)
      val host = info("host $name", server.accept())
      // Both readiness waits share one 10 s budget.
      withTimeout(10.seconds) {
        client.connection.awaitReady()
        host.connection.awaitReady()
      }
      peer.attach(host)
      session.setTransport(client)
      // use closes only the listening socket; both accepted and connected channels stay open.
      client to host
    }

  /**
   * Runs the session's writeFrames on the given transport under a 10 s timeout; the tests call it
   * once for each new transport.
   */
  private suspend fun Run.resend(transport: ClientInfo) = withTimeout(10.seconds) { session.writeFrames(transport) }

  @Test
  fun `ten messages arrive in order numbered 1 to 10, and a repeated frame is refused`() = withSession {
    resend(link("first").first)
    // Each message is one byte. Byte 0 goes out as message 1, byte 9 as message 10.
    repeat(10) { session.sendBytes(byteArrayOf(it.toByte())) }

    val frames = List(10) { peer.next() }
    assertEquals((1..10).toList(), frames.map { it.messageNumber })
    assertEquals((0..9).map { it.toByte() }, frames.map { it.bytes.single() })

    // Numbers already accepted, the newest (10) and an older one (4), are refused.
    assertFalse(peer.session.handleFrame(frames[9]))
    assertFalse(peer.session.handleFrame(frames[3]))
    // The next number, 11, is accepted even though the test hands it in directly, so acceptance
    // follows the number alone.
    assertTrue(peer.session.handleFrame(DataFrame(11, 0, byteArrayOf(10))))
  }

  @Test
  fun `after the transport is replaced mid-stream what the peer had not confirmed is sent again, nothing lost or doubled`() = withSession {
    val (client, host) = link("first")
    resend(client)
    repeat(5) { session.sendBytes(byteArrayOf(it.toByte())) }
    repeat(5) { peer.next() }

    // 6..8 go out over the first transport, which holds them back and then breaks
    client.connection.setEnabled(false)
    repeat(3) { session.sendBytes(byteArrayOf((5 + it).toByte())) }
    // Each message holds one byte, so 8 pending bytes means messages 1 to 8 are all still held.
    withTimeout(10.seconds) { while (session.pendingBytesCount < 8) delay(10) }
    client.lifetimeDefinition.terminate()
    host.lifetimeDefinition.terminate()

    val second = link("second").first
    // 9 and 10 are sent while the new transport is not yet resumed
    repeat(2) { session.sendBytes(byteArrayOf((8 + it).toByte())) }
    resend(second)

    val frames = List(5) { peer.next() }
    // Sending resumes at 6, right after the 5 the peer reports in its ResendFrame reply.
    assertEquals((6..10).toList(), frames.map { it.messageNumber })
    assertEquals((5..9).map { it.toByte() }, frames.map { it.bytes.single() })
    assertNull(peer.accepted.poll(300, TimeUnit.MILLISECONDS))
    // An empty refused queue shows that 1 to 5 were not sent a second time.
    assertTrue(peer.refused.isEmpty())
    // what the peer confirmed (1..5) is dropped, the rest is kept until it is confirmed
    assertEquals(5, session.pendingBytesCount)
  }
}
