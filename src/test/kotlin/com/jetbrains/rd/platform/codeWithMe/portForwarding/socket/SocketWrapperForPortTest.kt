/*
 * Tests SocketWrapperForPort, which opens a socket to a local service for each RdConnection put
 * into a forwarded port's connections map and relays data through that connection's signals. The
 * test plays the far client: it fires toDestinationSocket and
 * acceptedConnectionSocketInputShutdown, and collects ready, toServerSocket chunks and the two
 * shutdown signals in a Client. A loopback ServerSocket stands in for the service. serviceSawEnd
 * is released when the service sees end of input. tearDown ends the lifetime and closes the
 * server.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SocketWrapperForPortTest {
  private val lifetime = LifetimeDefinition()
  private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  private val serviceSawEnd = CountDownLatch(1)

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    server.close()
  }

  /** A service that echoes what one client sends and closes when the client stops sending. */
  private fun startEcho() = thread(isDaemon = true) {
    server.accept().use { socket ->
      val buffer = ByteArray(8192)
      while (true) {
        val read = socket.getInputStream().read(buffer)
        if (read < 0) break
        socket.getOutputStream().write(buffer, 0, read)
      }
      serviceSawEnd.countDown()
    }
  }

  /**
   * Filled from signal callbacks and read by the test with timeouts.
   */
  private class Client(val connection: RdConnection) {
    val ready = CountDownLatch(1)
    val chunks = LinkedBlockingQueue<DebugTrafficInfo>()
    val shutdowns = LinkedBlockingQueue<String>()
  }

  private fun connect(port: Int): Client {
    val rdPort = RdForwardedPort(port)
    // The wrapper is created before the connection is added, so it sees the addition; the instance
    // is not kept.
    SocketWrapperForPort(lifetime, rdPort)
    val client = Client(RdConnection(connectionId = 7, clientInitiatedPortNumber = 50000))
    // All signals are advised before the connection goes into the map, so none fired on addition
    // is missed.
    with(client.connection) {
      ready.advise(lifetime) { client.ready.countDown() }
      toServerSocket.advise(lifetime) { client.chunks.add(it) }
      destinationSocketInputShutdown.advise(lifetime) { client.shutdowns.add("input") }
      destinationSocketOutputShutdown.advise(lifetime) { client.shutdowns.add("output") }
    }
    rdPort.connections[7] = client.connection
    return client
  }

  /**
   * Two polls compared as a set, so their order does not matter. A timeout yields null and fails
   * the comparison.
   */
  private fun Client.awaitShutdowns() =
    assertEquals(setOf("input", "output"), setOf(shutdowns.poll(10, TimeUnit.SECONDS), shutdowns.poll(10, TimeUnit.SECONDS)))

  @Test
  fun `messages come back from the service in order, and the client's end of input ends both directions`() {
    startEcho()
    val client = connect(server.localPort)
    assertTrue(client.ready.await(10, TimeUnit.SECONDS))

    val received = ArrayList<DebugTrafficInfo>()
    for ((index, size) in listOf(3, 1500, 100_000).withIndex()) {
      // The pattern differs per message. Index 1, byte 2 gives 2*31+1 = 63.
      val message = ByteArray(size) { (it * 31 + index).toByte() }
      client.connection.toDestinationSocket.fire(DebugTrafficInfo(index, message))
      var echoed = ByteArray(0)
      // The echo may come back in several chunks, so chunks are gathered until the full size is
      // reached.
      while (echoed.size < size) {
        val chunk = client.chunks.poll(10, TimeUnit.SECONDS)!!
        received.add(chunk)
        echoed += chunk.bytes
      }
      assertContentEquals(message, echoed)
    }
    // Counters across all chunks of all three messages must run 0, 1, 2, … without gaps, so they
    // number chunks per connection, not per message.
    assertEquals(received.indices.toList(), received.map { it.counter })

    // Ending the client's input must reach the service as end of input and then produce both
    // shutdown signals.
    client.connection.acceptedConnectionSocketInputShutdown.fire(Unit)
    assertTrue(serviceSawEnd.await(10, TimeUnit.SECONDS))
    client.awaitShutdowns()
  }

  @Test
  fun `ending the connection's lifetime closes the socket to the service`() {
    startEcho()
    val rdPort = RdForwardedPort(server.localPort)
    SocketWrapperForPort(lifetime, rdPort)
    val connection = RdConnection(connectionId = 1, clientInitiatedPortNumber = 50001)
    val ready = CountDownLatch(1)
    connection.ready.advise(lifetime) { ready.countDown() }
    rdPort.connections[1] = connection
    assertTrue(ready.await(10, TimeUnit.SECONDS))

    // Removing the connection from the map must close its socket, which the echo service sees as
    // end of input.
    rdPort.connections.remove(1)
    assertTrue(serviceSawEnd.await(10, TimeUnit.SECONDS))
  }

  @Test
  fun `a service that ends its output sees its connection closed once both shutdowns are fired`() {
    thread(isDaemon = true) {
      server.accept().use { socket ->
        socket.shutdownOutput()
        if (socket.getInputStream().read() < 0) serviceSawEnd.countDown()
      }
    }
    connect(server.localPort).awaitShutdowns()
    assertTrue(serviceSawEnd.await(10, TimeUnit.SECONDS))
  }

  @Test
  fun `a port with no service fires both shutdowns and never gets ready`() {
    val port = server.localPort
    // Closing the server frees the port, so the wrapper's connection attempt finds no listener.
    server.close()
    val client = connect(port)
    client.awaitShutdowns()
    assertNull(client.chunks.poll())
    // A count still at 1 means ready never fired.
    assertEquals(1, client.ready.count)
  }
}
