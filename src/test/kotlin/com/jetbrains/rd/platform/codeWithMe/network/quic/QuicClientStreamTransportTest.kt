/*
 * Tests QuicClientStreamTransport between two loopback UDP sockets. The first test checks the
 * handshake to EstablishedState, an in-order 1 MiB transfer, that the transport's thread ends with
 * its lifetime, and that the peer then sees ClosedState. The second checks for FailedState
 * carrying QuicTimeoutException when nothing answers. tearDown ends the shared lifetime and closes
 * every socket made through socket(). awaitState polls the transport's state every 10 ms.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.lifetime.ClosedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.lifetime.EstablishedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.FailedState
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.io.ByteArrayOutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class QuicClientStreamTransportTest {
  private val loopback = InetAddress.getByName("127.0.0.1")
  private val lifetime = LifetimeDefinition()
  private val sockets = mutableListOf<DatagramSocket>()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    sockets.forEach { it.close() }
  }

  private fun socket() = DatagramSocket(0, loopback).also { sockets += it }

  /**
   * Fails with the transport's name and current state once the deadline passes; otherwise returns
   * the state read after done accepted one.
   */
  private fun awaitState(transport: QuicStreamTransport, timeoutMillis: Long, done: (ConnectionState) -> Boolean): ConnectionState {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!done(transport.getConnected().value)) {
      if (System.currentTimeMillis() > deadline) fail("${transport.getName()} stays ${transport.getConnected().value}")
      Thread.sleep(10)
    }
    return transport.getConnected().value
  }

  @Test
  fun `two transports connect, carry 1 MiB in order, and ending one closes the other`() {
    val a = DatagramSocketWrapper(lifetime, socket())
    val b = DatagramSocketWrapper(lifetime, socket())
    // Nested so that ta alone can be ended while tb keeps running on the parent lifetime.
    val aLifetime = lifetime.createNested()
    val before = Thread.getAllStackTraces().keys
    val ta = QuicClientStreamTransport(aLifetime, a, b.localAddress!!, "127.0.0.1", Duration.ofSeconds(3))
    // ta's own thread: the one it started, named after its peer
    val taThreads = (Thread.getAllStackTraces().keys - before).filter { it.name.endsWith("${b.localAddress}") }
    assertTrue(taThreads.isNotEmpty())
    val tb = QuicClientStreamTransport(lifetime, b, a.localAddress!!, "127.0.0.1", Duration.ofSeconds(3))
    awaitState(ta, 10_000) { it == EstablishedState }
    awaitState(tb, 10_000) { it == EstablishedState }

    // The fixed seed makes the data repeatable. 1 shl 20 is 1,048,576 bytes; split every 50,000
    // bytes, that is 20 full chunks and one of 48,576.
    val sent = Random(11).nextBytes(1 shl 20)
    for (offset in sent.indices step 50_000) ta.getToSendQueue().add(sent.copyOfRange(offset, minOf(offset + 50_000, sent.size)))
    // A single wakeup is queued, after all chunks are in the send queue.
    ta.getWakeupQueue().add(true)
    val received = ByteArrayOutputStream()
    val deadline = System.currentTimeMillis() + 20_000
    // Stops at full size or after 20 s. A short or reordered result then fails
    // assertContentEquals.
    while (received.size() < sent.size && System.currentTimeMillis() < deadline) {
      tb.getReceivedQueue().poll(100, TimeUnit.MILLISECONDS)?.let(received::write)
    }
    assertContentEquals(sent, received.toByteArray())

    aLifetime.terminate()
    // Checked right after terminate with no wait, so ending the lifetime must already have stopped
    // ta's thread.
    assertTrue(taThreads.none { it.isAlive })
    // The peer must end in ClosedState, not in FailedState.
    assertEquals(ClosedState, awaitState(tb, 10_000) { it != EstablishedState })
  }

  @Test
  fun `a transport with no peer fails with QuicTimeoutException after its idle timeout`() {
    val silent = socket()
    val start = System.nanoTime()
    val transport = QuicClientStreamTransport(lifetime, DatagramSocketWrapper(lifetime, socket()),
                                              InetSocketAddress(loopback, silent.localPort), "127.0.0.1", Duration.ofMillis(500))
    val state = awaitState(transport, 10_000) { it != ConnectingState }
    // 500 ms is 500,000,000 ns, so the failure must not come before the idle timeout.
    assertTrue(System.nanoTime() - start >= 500_000_000L)
    assertIs<QuicTimeoutException>(assertIs<FailedState>(state).error)
  }
}
