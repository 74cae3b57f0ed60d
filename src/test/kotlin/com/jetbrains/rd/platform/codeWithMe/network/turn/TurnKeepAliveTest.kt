/*
 * Tests TurnClient against a local coturn with user u and password p. The tests cover allocation
 * and channel binding, refresh by the keep-alive loop once items fall due, no refresh before that,
 * the loop thread ending with its lifetime, and failure on a wrong password. PER_CLASS lets
 * startCoturn and stopCoturn be instance methods, so one server serves all tests. awaitTrue polls
 * a condition every 20 ms for up to 10 s.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.network.Coturn
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TurnKeepAliveTest {
  private val loopback = InetAddress.getByName("127.0.0.1")
  private lateinit var coturn: Coturn
  /**
   * A getter, so coturn is read only after startCoturn has set it.
   */
  private val server get() = coturn.address

  @BeforeAll
  fun startCoturn() {
    coturn = Coturn()
  }

  @AfterAll
  fun stopCoturn() = coturn.close()

  // a coroutine running on the thread may add its own name to the thread's
  private fun keepAliveThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith(TurnClient.KEEP_ALIVE_THREAD_NAME) }

  private fun awaitTrue(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      // On timeout check throws IllegalStateException naming what was awaited.
      check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
      Thread.sleep(20)
    }
  }

  @Test
  fun `allocation and channel binding are refreshed when due while the lifetime lives`() = DatagramSocket(0, loopback).use { peerSocket ->
    val lifetime = LifetimeDefinition()
    try {
      // refreshing 10 minutes ahead makes both a 600 s allocation and a 300 s binding due at every round
      val client = TurnClient(lifetime, server, "u", "p", refreshDelay = 100.milliseconds, refreshAhead = 10.minutes)
      val allocation = client.allocate()
      assertEquals(loopback, allocation.relayedAddress.address)
      // The binding is stored under the same channel in the client socket's peersByChannel map.
      val peer = client.channelBind(0x4000.toChar(), TransportAddress(peerSocket.localSocketAddress as InetSocketAddress, Transport.UDP))
      assertEquals(peer, client.socket.peersByChannel[0x4000.toChar()])
      awaitTrue("the keep-alive loop") { client.isKeepAliveThreadRunning().get() }

      // Snapshots taken before waiting, so the condition below needs both values to grow.
      val allocated = allocation.expiresAtMillis
      val bound = peer.boundUntilMillis
      // both move on only when the server answers Refresh and ChannelBind with success
      awaitTrue("Refresh and ChannelBind") { allocation.expiresAtMillis > allocated && peer.boundUntilMillis > bound }
    }
    finally {
      lifetime.terminate()
    }
  }

  @Test
  fun `the keep-alive loop ends with its lifetime, not a refresh delay later`() {
    val lifetime = LifetimeDefinition()
    val client = TurnClient(lifetime, server, "u", "p")
    client.allocate()
    awaitTrue("the keep-alive loop") { client.isKeepAliveThreadRunning().get() }
    val threads = keepAliveThreads()
    assertTrue(threads.isNotEmpty())
    lifetime.terminate()
    // waits a third of the default refresh delay of 30 s at most
    for (thread in threads) thread.join(10_000)
    assertTrue(threads.none { it.isAlive })
  }

  @Test
  fun `nothing is refreshed before it falls due`() = DatagramSocket(0, loopback).use { peerSocket ->
    val lifetime = LifetimeDefinition()
    try {
      val client = TurnClient(lifetime, server, "u", "p", refreshDelay = 50.milliseconds)
      val allocation = client.allocate()
      val peer = client.channelBind(0x4001.toChar(), TransportAddress(peerSocket.localSocketAddress as InetSocketAddress, Transport.UDP))
      val allocated = allocation.expiresAtMillis
      val bound = peer.boundUntilMillis
      // At refreshDelay 50 ms, 400 ms leaves room for several loop rounds, yet both expiry times
      // must stay unchanged.
      Thread.sleep(400)
      assertEquals(allocated, allocation.expiresAtMillis)
      assertEquals(bound, peer.boundUntilMillis)
    }
    finally {
      lifetime.terminate()
    }
  }

  @Test
  fun `wrong credentials fail with TurnError`() {
    val lifetime = LifetimeDefinition()
    try {
      val client = TurnClient(lifetime, server, "u", "wrong")
      val error = assertFailsWith<TurnError> { client.allocate() }
      // The message must contain 401 and doubles as the failure text.
      assertTrue("401" in error.message!!, error.message)
      // A failed allocate leaves no active allocation and starts no keep-alive thread.
      assertNull(client.getActiveAllocationOrNull())
      assertFalse(client.isKeepAliveThreadRunning().get())
    }
    finally {
      lifetime.terminate()
    }
  }
}
