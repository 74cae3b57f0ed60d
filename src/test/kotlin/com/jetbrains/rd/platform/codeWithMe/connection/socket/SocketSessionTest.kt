/*
 * Drives DebugFlags sessions over real loopback sockets. Peer wraps one session and records its
 * connection states and received frames. withPeers connects a client and a host through a server
 * socket on an ephemeral port, waits up to ten seconds for both to be ready, runs the test, and
 * ends all sessions by terminating the shared lifetime. The tests cover frames in both directions,
 * delayed and disabled sending, errors reported to onError, and a refused connect.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.jetbrains.rd.platform.codeWithMe.connection.socket.config.ClientConfig
import com.jetbrains.rd.platform.codeWithMe.lifetime.ClosedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.lifetime.EstablishedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.FailedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.Frame
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.nextValue
import java.net.ConnectException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTime
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SocketSessionTest {
  private val loopback = "127.0.0.1"

  private class Peer(lifetime: Lifetime, name: String, channel: SocketChannel, port: Int) {
    /**
     * The session is built over a channel that is already open. ClientConfig gets the port the
     * server listens on.
     */
    val session = DebugFlags(lifetime, name, channel, ClientConfig(null, port, 5000))
    val states = CopyOnWriteArrayList<ConnectionState>()
    val received = LinkedBlockingQueue<Frame>()

    /**
     * Both collections are filled from session callbacks, so they are thread-safe types that the
     * test thread can read while those callbacks run.
     */
    init {
      session.getStateProperty().advise(lifetime) { states.add(it) }
      session.onFrame(lifetime) { received.add(it) }
    }

    /**
     * poll gives null after ten seconds, which assertIs turns into a failure, as it does for any
     * frame that is not a DataFrame.
     */
    fun next() = assertIs<DataFrame>(received.poll(10, TimeUnit.SECONDS))
  }

  // A socket whose connect is still pending, as the session's connect loop expects it
  private fun connecting(port: Int): SocketChannel = SocketChannel.open().apply {
    // In non-blocking mode connect returns at once, possibly before the connection is made.
    // Blocking mode is restored afterwards, so finishing the connect is left to the session.
    configureBlocking(false)
    connect(InetSocketAddress(loopback, port))
    configureBlocking(true)
  }

  private fun withPeers(test: suspend (client: Peer, host: Peer) -> Unit) = runBlocking<Unit> {
    val lifetime = LifetimeDefinition()
    try {
      ServerSocketChannel.open().bind(InetSocketAddress(loopback, 0)).use { server ->
        val port = server.socket().localPort
        val client = Peer(lifetime, "client", connecting(port), port)
        // accept blocks until the client's pending connect reaches the server, which is why the
        // client must be created first.
        val host = Peer(lifetime, "host", server.accept(), port)
        withTimeout(10.seconds) {
          client.session.awaitReady()
          host.session.awaitReady()
        }
        test(client, host)
      }
    }
    finally {
      // Terminating the lifetime ends both sessions and every subscription made with it, even when
      // the test throws.
      lifetime.terminate()
    }
  }

  @Test
  fun `frames of any size go both ways, then the client sees the host close`() = withPeers { client, host ->
    val payloads = listOf(9, 4000, 200_000).map { Random.nextBytes(it) }
    payloads.forEachIndexed { i, bytes ->
      client.session.setFrame(DataFrame(i + 1, 0, bytes))
      host.session.setFrame(DataFrame(i + 1, i, bytes))
    }
    // All frames go out before any is read, so each side must hold three frames until the test
    // takes them.
    for (peer in listOf(host, client)) {
      payloads.forEachIndexed { i, bytes ->
        val frame = peer.next()
        assertEquals(i + 1, frame.messageNumber)
        assertContentEquals(bytes, frame.bytes)
      }
    }

    host.session.close()
    withTimeout(10.seconds) { client.session.getStateProperty().nextValue { it == ClosedState } }
    // the state may have moved on before the test subscribed, never out of order
    assertTrue(client.states.size >= 2)
    // takeLast fits the expected list to what was seen. With two states recorded it must be
    // Established then Closed, and with three it must be the full sequence.
    assertEquals(listOf(ConnectingState, EstablishedState, ClosedState).takeLast(client.states.size), client.states)
  }

  @Test
  fun `setDelay holds frames back by the delay, zero does not, disabled holds them until enabled`() = withPeers { client, host ->
    fun timeToArrive() = measureTime {
      client.session.setFrame(DataFrame(1, 0, byteArrayOf(1)))
      host.next()
    }
    client.session.setDelay(300)
    val held = timeToArrive()
    assertTrue(held.inWholeMilliseconds >= 300)
    client.session.setDelay(0)
    // With zero delay the trip only has to be faster than the delayed one; no absolute bound is
    // set.
    assertTrue(timeToArrive() < held)

    client.session.setEnabled(false)
    client.session.setFrame(DataFrame(2, 0, byteArrayOf(2)))
    // While sending is disabled nothing may arrive within 200 ms. Re-enabling must then deliver
    // the held frame, numbered 2.
    assertNull(host.received.poll(200, TimeUnit.MILLISECONDS))
    client.session.setEnabled(true)
    assertEquals(2, host.next().messageNumber)
  }

  @Test
  fun `a malformed frame size is reported to onError`() = runBlocking<Unit> {
    val lifetime = LifetimeDefinition()
    try {
      ServerSocketChannel.open().bind(InetSocketAddress(loopback, 0)).use { server ->
        val port = server.socket().localPort
        // This side is a plain socket and not a session, so the test can write raw bytes that no
        // session would send.
        SocketChannel.open(InetSocketAddress(loopback, port)).use { raw ->
          val host = Peer(lifetime, "host", server.accept(), port)
          val errors = LinkedBlockingQueue<Throwable>()
          host.session.onError(lifetime) { errors.add(it) }
          withTimeout(10.seconds) { host.session.awaitReady() }
          // The four bytes are a big-endian int of -5 where the host expects a frame size, and it
          // must report an IllegalStateException to onError.
          raw.write(ByteBuffer.allocate(4).putInt(-5).flip())
          assertIs<IllegalStateException>(errors.poll(10, TimeUnit.SECONDS))
        }
      }
    }
    finally {
      lifetime.terminate()
    }
  }

  @Test
  fun `a frame handler's failure without a message is reported to onError`() = withPeers { client, host ->
    val errors = LinkedBlockingQueue<Throwable>()
    // Both handlers live on the session's own lifetime. The new frame handler sits beside the one
    // Peer added and throws an exception with no message.
    host.session.onError(host.session.lifetime) { errors.add(it) }
    host.session.onFrame(host.session.lifetime) { throw IllegalStateException() }
    client.session.setFrame(DataFrame(1, 0, byteArrayOf(1)))
    assertIs<IllegalStateException>(errors.poll(10, TimeUnit.SECONDS))
  }

  @Test
  fun `a refused connect fails`() = runBlocking<Unit> {
    // The port is bound and then released at once, so nothing listens there and the connect is
    // refused.
    val port = ServerSocketChannel.open().use { it.bind(InetSocketAddress(loopback, 0)).socket().localPort }
    val lifetime = LifetimeDefinition()
    try {
      val client = Peer(lifetime, "refused", connecting(port), port)
      // awaitReady rethrows the ConnectException, after which the state must be FailedState and
      // the session inactive.
      assertFailsWith<ConnectException> { withTimeout(10.seconds) { client.session.awaitReady() } }
      assertIs<FailedState>(client.session.getStateProperty().value)
      assertTrue(!client.session.isActive)
    }
    finally {
      lifetime.terminate()
    }
  }
}
