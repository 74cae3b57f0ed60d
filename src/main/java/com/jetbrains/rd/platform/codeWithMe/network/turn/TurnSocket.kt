package com.jetbrains.rd.platform.codeWithMe.network.turn

import org.ice4j.StunException
import org.ice4j.message.Message
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap

/** The UDP socket a TURN client talks to its server through, with the peers bound to its channels. */
class TurnSocket(private val server: InetSocketAddress, timeoutMillis: Int) : Closeable {
  val peersByChannel: MutableMap<Char, TurnPeer> = ConcurrentHashMap()
  /**
   * The timeout bounds each receive, not the whole transaction, so every unrelated datagram
   * restarts the wait.
   */
  private val socket = DatagramSocket().apply { soTimeout = timeoutMillis }

  /** Sends an encoded request and returns the server's answer with the same transaction id. */
  fun transact(transactionId: ByteArray, request: ByteArray): Message {
    socket.send(DatagramPacket(request, request.size, server))
    // 65535 bytes holds any UDP payload, so no answer is cut short.
    val buffer = ByteArray(MAX_DATAGRAM)
    while (true) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (e: SocketTimeoutException) {
        throw TurnError("no answer from TURN server $server")
      }
      val message = try {
        Message.decode(packet.data, 0, packet.length)
      }
      catch (e: StunException) {
        // Datagrams that are not STUN are skipped rather than failing the request.
        continue
      }
      // Answers to other transactions, such as late ones to an earlier try, are dropped.
      if (message.transactionID.contentEquals(transactionId)) return message
    }
  }

  override fun close() = socket.close()

  private companion object {
    const val MAX_DATAGRAM = 65535
  }
}
