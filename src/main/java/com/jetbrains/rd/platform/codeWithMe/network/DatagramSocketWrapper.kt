/*
 * Dispatches datagrams from one socket to handlers on a daemon thread. Each handler is added and
 * removed with its own lifetime through bracketIfAlive, and each call is wrapped in logger.catch,
 * so one failing handler does not stop the others or the loop. The thread stops when the wrapper's
 * lifetime ends or the socket closes, and the lifetime's termination joins it through ThreadUtil.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

private val logger = logger<DatagramSocketWrapper>()

/**
 * [IDatagramSocketWrapper] over a [DatagramSocket]: a thread receives datagrams while [lifetime] is alive
 * and hands each to the handlers of its sender's address, or else to the remaining-packets handlers.
 */
class DatagramSocketWrapper(lifetime: Lifetime, private val socket: DatagramSocket) : IDatagramSocketWrapper {
  // An address's list is created on the first advise and stays in the map after its handlers are
  // removed; an empty list then falls through to remainingHandlers.
  private val specificHandlers = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
  private val remainingHandlers = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  override val localAddress: InetSocketAddress?
    get() = socket.localSocketAddress as? InetSocketAddress

  init {
    // The timeout makes receive return every 100 ms, so the loop notices a terminated lifetime
    // even when no packet arrives.
    socket.soTimeout = RECEIVE_POLL_MILLIS
    val receiveThread = thread(isDaemon = true, name = "Datagram receiver on $localAddress") { receiveLoop(lifetime) }
    lifetime.onTermination { ThreadUtil.gracefullyJoinThread(receiveThread) }
  }

  override fun send(bytes: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(bytes, bytes.size, address))
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    val handlers = specificHandlers.computeIfAbsent(address) { CopyOnWriteArrayList() }
    lifetime.bracketIfAlive({ handlers.add(handler) }, { handlers.remove(handler) })
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    lifetime.bracketIfAlive({ remainingHandlers.add(handler) }, { remainingHandlers.remove(handler) })
  }

  private fun receiveLoop(lifetime: Lifetime) {
    val packet = DatagramPacket(ByteArray(MAX_DATAGRAM_SIZE), MAX_DATAGRAM_SIZE)
    while (lifetime.isAlive && !socket.isClosed) {
      try {
        // Reset each time, because receive shrinks the packet's length to the last datagram's
        // size, which would cut off a longer one.
        packet.setLength(MAX_DATAGRAM_SIZE)
        socket.receive(packet)
      }
      catch (e: SocketTimeoutException) {
        continue
      }
      catch (e: IOException) {
        if (socket.isClosed) break
        logger.warn("Receiving on $localAddress failed: ${e.message}", e)
        continue
      }
      val sender = packet.socketAddress as InetSocketAddress
      // Copied because the next receive reuses the packet's buffer.
      val bytes = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      val handlers = specificHandlers[sender]
      if (!handlers.isNullOrEmpty())
        handlers.forEach { logger.catch { it(bytes) } }
      else
        remainingHandlers.forEach { logger.catch { it(sender, bytes) } }
    }
  }

  private companion object {
    const val MAX_DATAGRAM_SIZE = 65536
    const val RECEIVE_POLL_MILLIS = 100
  }
}
