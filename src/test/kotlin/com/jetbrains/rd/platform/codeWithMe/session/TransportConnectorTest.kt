/*
 * Tests how TransportConnector picks among SocketTransportCreators and how its state hub reports
 * the outcome. The creators cover a far end one RemoteTransport version ahead, a closed port, a
 * listener that never answers, and a compatible SessionFarEnd. withConnector creates a lifetime
 * and a connector, limits each test to 20 s and terminates the lifetime afterwards. withTimeouts
 * overrides the shared transport check and wait timeouts for one test and restores them in
 * finally. reaches suspends until the hub's shared flow yields the given state.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.rd.platform.codeWithMe.connection.socket.exceptions.TransportException
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.RemoteTransport
import com.jetbrains.rd.platform.codeWithMe.settings.network.timeouts.TimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.state.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.state.Connected
import com.jetbrains.rd.platform.codeWithMe.state.Disconnected
import com.jetbrains.rd.platform.codeWithMe.state.Failed
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TransportConnectorTest {
  private fun withConnector(test: suspend (Lifetime, TransportConnector) -> Unit) = runBlocking {
    val lifetime = LifetimeDefinition()
    try {
      withTimeout(20.seconds) { test(lifetime, TransportConnector(lifetime)) }
    }
    finally {
      lifetime.terminate()
    }
  }

  private fun closedPort() =
    ServerSocketChannel.open().use { it.bind(InetSocketAddress("127.0.0.1", 0)).localAddress as InetSocketAddress }

  private fun badCreators(lifetime: Lifetime) = listOf(
    SocketTransportCreator("incompatible", SessionFarEnd(lifetime, RemoteTransport.VERSION + 1).address),
    SocketTransportCreator("closed port", closedPort()),
  )

  // the kernel accepts its connections, nobody answers them
  private fun silent(lifetime: Lifetime, farEnd: ServerSocketChannel = ServerSocketChannel.open()) = SocketTransportCreator("silent", farEnd.let {
    // The listener is closed with the lifetime; it never accepts, so nothing reads what arrives.
    lifetime.onTermination(it)
    it.bind(InetSocketAddress("127.0.0.1", 0)).localAddress as InetSocketAddress
  })

  private fun withTimeouts(check: Duration, wait: Duration, test: () -> Unit) {
    // The shared values are saved first, so later tests see the originals even if this one fails.
    val (checkBefore, waitBefore) = TimeoutSettings.transportCheckTimeout().value to TimeoutSettings.transportWaitTimeout().value
    TimeoutSettings.transportCheckTimeout().value = check
    TimeoutSettings.transportWaitTimeout().value = wait
    try {
      test()
    }
    finally {
      TimeoutSettings.transportCheckTimeout().value = checkBefore
      TimeoutSettings.transportWaitTimeout().value = waitBefore
    }
  }

  private suspend fun TransportConnector.reaches(state: ConnectionState) = stateHub.sharedStateFlow.first { it == state }

  @Test
  fun `the creator whose far end answers compatible wins, run after run`() = withConnector { lifetime, connector ->
    connector.addCreators(badCreators(lifetime) + SocketTransportCreator("compatible", SessionFarEnd(lifetime).address))
    // Three rounds show the compatible creator is picked again after each drop, not just the first
    // time.
    repeat(3) {
      val transport = connector.connect(lifetime)
      assertEquals("compatible", transport.name)
      assertTrue(transport.connection.isActive)
      connector.reaches(Connected)
      // the transport drops: the session is disconnected until the next connect
      transport.lifetimeDefinition.terminate()
      assertTrue(transport.connection.isClosed())
      connector.reaches(Disconnected)
    }
  }

  @Test
  fun `incompatible, unreachable and silent far ends fail with TransportException`() =
    withTimeouts(check = 300.milliseconds, wait = 20.seconds) {
      withConnector { lifetime, connector ->
        connector.addCreators(badCreators(lifetime) + silent(lifetime))
        assertFailsWith<TransportException> { connector.connect(lifetime) }
        connector.reaches(Failed)
      }
    }

  @Test
  fun `connect gives up after the wait timeout and closes the transport it opened`() = withTimeouts(check = 20.seconds, wait = 300.milliseconds) {
    withConnector { lifetime, connector ->
      val farEnd = ServerSocketChannel.open()
      connector.addCreator(silent(lifetime, farEnd))
      assertFailsWith<IllegalStateException> { connector.connect(lifetime) }
      connector.reaches(Failed)
      // the far end reads the parameters the transport sent, then its end
      farEnd.socket().apply { soTimeout = 10_000 }.accept().apply { soTimeout = 10_000 }.use { it.getInputStream().readAllBytes() }
    }
  }

  @Test
  fun `without creators connect fails at once`() = withTimeouts(check = 20.seconds, wait = 10.seconds) {
    withConnector { lifetime, connector ->
      val took = measureTime { assertFailsWith<TransportException> { connector.connect(lifetime) } }
      // Failing in under the 10 s wait timeout shows connect did not wait for it.
      assertTrue(took < TimeoutSettings.transportWaitTimeout().value, "took $took")
    }
  }
}
