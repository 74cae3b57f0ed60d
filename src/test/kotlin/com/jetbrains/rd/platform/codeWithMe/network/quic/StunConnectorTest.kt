/*
 * Tests StunConnector.getStunnedAddress against one coturn started for the whole class and a bound
 * socket that never replies. Server and client are both on loopback, so the expected answer is the
 * local socket's own address. Each test gets its own lifetime, socket and wrapper, which tearDown
 * ends and closes. The companion starts coturn before all tests and closes it after them.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.Coturn
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class StunConnectorTest {
  private val loopback = InetAddress.getByName("127.0.0.1")
  private val lifetime = LifetimeDefinition()
  private val socket = DatagramSocket(0, loopback)
  private val wrapper = DatagramSocketWrapper(lifetime, socket)
  private val silent = DatagramSocket(0, loopback) // bound, never read: nobody answers there

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    socket.close()
    silent.close()
  }

  /**
   * runBlocking bridges the suspending call into plain test code.
   */
  private fun stunned(servers: List<StunTurnUrl>, timeout: Duration) = runBlocking {
    StunConnector.getStunnedAddress(lifetime, servers, wrapper, timeout)
  }

  private fun url(port: Int) = StunTurnUrl(StunTurnUrl.Protocol.STUN, "127.0.0.1", port)

  @Test
  fun `coturn reports the local socket's address`() {
    assertEquals(InetSocketAddress(loopback, socket.localPort), stunned(listOf(url(coturnPort)), Duration.ofSeconds(10)))
  }

  @Test
  fun `answer comes although another server is silent`() {
    // The silent server comes first in the list, yet the later server's answer is still used.
    val servers = listOf(url(silent.localPort), url(coturnPort))
    assertEquals(InetSocketAddress(loopback, socket.localPort), stunned(servers, Duration.ofSeconds(10)))
  }

  @Test
  fun `only a silent server gives null after the timeout and the ping threads end`() = runBlocking {
    // the ping threads are the ones that start now and name the local socket
    val before = Thread.getAllStackTraces().keys
    val start = System.nanoTime()
    // Runs on the IO dispatcher, so this coroutine can keep looking for threads while the call
    // blocks.
    val stunned = async(Dispatchers.IO) { stunned(listOf(url(silent.localPort)), Duration.ofMillis(1500)) }
    var pingThreads: List<Thread>
    // Polls every 10 ms for new threads named after the wrapper's address. It stops when one shows
    // up or the call finishes; in the second case the next assertion fails.
    do {
      delay(10)
      pingThreads = (Thread.getAllStackTraces().keys - before).filter { it.name.endsWith("${wrapper.localAddress}") }
    } while (pingThreads.isEmpty() && !stunned.isCompleted)
    assertTrue(pingThreads.isNotEmpty())
    assertNull(stunned.await())
    // 1500 ms is 1,500,000,000 ns, so the null may not come before the timeout.
    assertTrue(System.nanoTime() - start >= 1_500_000_000L)
    // Checked after await, so the ping threads must be gone by the time the call returns.
    assertTrue(pingThreads.none { it.isAlive })
  }

  companion object {
    /**
     * Set in startCoturn before any test runs; coturnPort reads it through a getter, so it is read
     * only at use.
     */
    private lateinit var coturn: Coturn
    private val coturnPort get() = coturn.address.port

    @JvmStatic
    @BeforeAll
    fun startCoturn() {
      coturn = Coturn()
    }

    @JvmStatic
    @AfterAll
    fun stopCoturn() = coturn.close()
  }
}
