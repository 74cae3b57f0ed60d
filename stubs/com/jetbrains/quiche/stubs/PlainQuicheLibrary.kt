// Stand-in for the quiche QUIC library itself (no native code, no crypto): a plain protocol of its own
// that carries stream bytes in datagrams. Each packet starts with its type, its number and the number
// of the next DATA packet the sender expects (a cumulative acknowledgement). Both ends send HELLO
// (flags, receive window, application protocols) until each knows the other, then the connection is
// established. DATA packets are numbered and resent from the first unacknowledged one when no
// acknowledgement comes in time; the receiver takes them only in order. A connection that hears
// nothing for its idle timeout closes; CLOSE closes the peer at once.
package com.jetbrains.quiche.stubs

import com.jetbrains.quiche.stubs.QuicheLibrary.Companion.QUICHE_ERR_BUFFER_TOO_SHORT
import com.jetbrains.quiche.stubs.QuicheLibrary.Companion.QUICHE_ERR_DONE
import com.jetbrains.quiche.stubs.QuicheLibrary.Companion.QUICHE_ERR_INVALID_PACKET
import com.jetbrains.quiche.stubs.QuicheLibrary.Companion.QUICHE_ERR_INVALID_STATE
import com.jetbrains.quiche.stubs.QuicheLibrary.Companion.QUICHE_ERR_INVALID_STREAM_STATE
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer

class PlainQuicheLibrary : QuicheLibrary {
  private class Handle<T>(val target: T) : PointerByReference()

  @Suppress("UNCHECKED_CAST")
  private fun <T> PointerByReference.target(): T = (this as Handle<T>).target

  private class Config {
    var idleTimeoutMillis = 0L
    var maxData = 0L
    var protocols = emptyList<String>()
  }

  private class ByteQueue {
    private val chunks = ArrayDeque<ByteArray>()
    private var headOffset = 0
    var size = 0L
      private set

    fun add(bytes: ByteArray) {
      chunks.addLast(bytes)
      size += bytes.size
    }

    fun take(max: Int): ByteArray {
      val result = ByteArray(minOf(max.toLong(), size).toInt())
      var filled = 0
      while (filled < result.size) {
        val head = chunks.first()
        val n = minOf(head.size - headOffset, result.size - filled)
        System.arraycopy(head, headOffset, result, filled, n)
        filled += n
        headOffset += n
        if (headOffset == head.size) { chunks.removeFirst(); headOffset = 0 }
      }
      size -= result.size
      return result
    }
  }

  private class SendStream(val bytes: ByteQueue = ByteQueue(), var fin: Boolean = false, var finSent: Boolean = false)
  private class RecvStream(val bytes: ByteQueue = ByteQueue(), var finReceived: Boolean = false, var finDelivered: Boolean = false)
  private class SentPacket(val number: Long, val bytes: ByteArray, val dataSize: Int)

  private class Connection(config: Config, val local: sockaddr, val peer: sockaddr) {
    val idleTimeoutNanos = config.idleTimeoutMillis * 1_000_000
    val localWindow = config.maxData
    val protocols = config.protocols
    var peerWindow = 0L
    var peerKnown = false
    var peerKnowsUs = false
    var established = false
    var closeRequested = false
    var closeApp: Byte = 0
    var closeError = 0L
    var closed = false
    var helloDue = true
    var nextHelloAt = System.nanoTime()
    var idleDeadline = System.nanoTime() + idleTimeoutNanos

    val sendStreams = LinkedHashMap<Long, SendStream>()
    var nextPacketNumber = 0L
    val unacked = ArrayDeque<SentPacket>()
    var unackedBytes = 0L
    var resendIndex = -1
    var retransmitAt = NEVER

    val recvStreams = LinkedHashMap<Long, RecvStream>()
    var expectedPacketNumber = 0L
    var bufferedBytes = 0L
    var ackDue = false
  }

  /**
   * The version argument is ignored here; real quiche gives a null config for a version it does
   * not support.
   */
  override fun quiche_config_new(version: Int): PointerByReference = Handle(Config())

  override fun quiche_config_set_application_protos(config: PointerByReference, protos: ByteArray, protosLen: NativeSize): Int {
    config.target<Config>().protocols = parseProtocols(ByteBuffer.wrap(protos, 0, protosLen.toInt()))
    // Always 0 here; real quiche returns a negative error code when the list is not valid
    // length-prefixed wire format.
    return 0
  }

  override fun quiche_config_set_max_idle_timeout(config: PointerByReference, millis: Long) {
    config.target<Config>().idleTimeoutMillis = millis
  }

  override fun quiche_config_set_initial_max_data(config: PointerByReference, bytes: Long) {
    config.target<Config>().maxData = bytes
  }

  /**
   * The server name and source connection id are ignored here; real quiche uses the name for TLS
   * server name indication and the scid as this end's connection id.
   */
  override fun quiche_connect(serverName: String, scid: ByteArray, scidLen: NativeSize, local: sockaddr, localLen: NativeSize,
                              peer: sockaddr, peerLen: NativeSize, config: PointerByReference): PointerByReference =
    Handle(Connection(config.target(), local, peer))

  override fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, bufLen: NativeSize, info: quiche_recv_info): NativeSize {
    val c = conn.target<Connection>()
    val bytes = ByteArray(bufLen.toInt()).also { buf.duplicate().get(it) }
    if (bytes.size < HEADER || bytes[0] !in HELLO..CLOSE) return size(QUICHE_ERR_INVALID_PACKET)
    if (c.closed) return size(bytes.size)
    val packet = ByteBuffer.wrap(bytes)
    val type = packet.get()
    val number = packet.getLong()
    val ack = packet.getLong()
    c.idleDeadline = System.nanoTime() + c.idleTimeoutNanos
    if (type == HELLO) {
      if (packet.remaining() < 9) return size(QUICHE_ERR_INVALID_PACKET)
      val flags = packet.get().toInt()
      c.peerWindow = packet.getLong()
      val peerProtocols = parseProtocols(packet)
      if (c.protocols.none { it in peerProtocols }) {
        c.closeRequested = true
        return size(bytes.size)
      }
      c.peerKnown = true
      if (flags and HEARD_YOU != 0) c.peerKnowsUs = true
      if (flags and ESTABLISHED == 0) c.helloDue = true
    }
    else {
      if (!c.peerKnown) return size(bytes.size)
      c.peerKnowsUs = true
    }
    if (c.peerKnown && c.peerKnowsUs) c.established = true
    onAck(c, ack)
    when (type) {
      DATA -> {
        c.ackDue = true
        if (number == c.expectedPacketNumber && packet.remaining() >= 9) {
          val streamId = packet.getLong()
          val fin = packet.get() != 0.toByte()
          val data = ByteArray(packet.remaining()).also { packet.get(it) }
          if (c.bufferedBytes + data.size <= c.localWindow) {
            val stream = c.recvStreams.getOrPut(streamId) { RecvStream() }
            stream.bytes.add(data)
            if (fin) stream.finReceived = true
            c.bufferedBytes += data.size
            c.expectedPacketNumber++
          }
        }
      }
      CLOSE -> c.closed = true
    }
    return size(bytes.size)
  }

  private fun onAck(c: Connection, ack: Long) {
    var progressed = false
    while (c.unacked.isNotEmpty() && c.unacked.first().number < ack) {
      c.unackedBytes -= c.unacked.removeFirst().dataSize
      progressed = true
    }
    if (progressed) {
      c.resendIndex = -1
      c.retransmitAt = if (c.unacked.isEmpty()) NEVER else System.nanoTime() + RETRANSMIT_NANOS
    }
  }

  override fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, outLen: NativeSize, info: quiche_send_info): NativeSize {
    val c = conn.target<Connection>()
    if (c.closed) return size(QUICHE_ERR_DONE)
    val limit = minOf(outLen.toInt(), MAX_DATAGRAM)
    if (limit < HEADER + 9 + c.protocols.sumOf { it.length + 1 }) return size(QUICHE_ERR_BUFFER_TOO_SHORT)
    val packet: ByteArray = when {
      c.closeRequested -> {
        c.closed = true
        packet(c, CLOSE, 0, 9).put(c.closeApp).putLong(c.closeError).array()
      }
      c.helloDue -> {
        c.helloDue = false
        if (!c.established) c.nextHelloAt = System.nanoTime() + HELLO_INTERVAL_NANOS
        val protocols = protocolsWire(c.protocols)
        val flags = (if (c.peerKnown) HEARD_YOU else 0) or (if (c.established) ESTABLISHED else 0)
        packet(c, HELLO, 0, 9 + protocols.size).put(flags.toByte()).putLong(c.localWindow).put(protocols).array()
      }
      !c.established -> return size(QUICHE_ERR_DONE)
      c.resendIndex in c.unacked.indices -> {
        val resent = c.unacked[c.resendIndex++].bytes
        if (c.resendIndex == c.unacked.size) c.resendIndex = -1
        ByteBuffer.wrap(resent).putLong(9, c.expectedPacketNumber)
        resent
      }
      c.unackedBytes < IN_FLIGHT_LIMIT && c.sendStreams.values.any { it.bytes.size > 0 || it.fin && !it.finSent } -> {
        val (streamId, stream) = c.sendStreams.entries.first { it.value.bytes.size > 0 || it.value.fin && !it.value.finSent }
        val data = stream.bytes.take(limit - HEADER - 9)
        val fin = stream.fin && stream.bytes.size == 0L
        if (fin) stream.finSent = true
        val number = c.nextPacketNumber++
        val bytes = packet(c, DATA, number, 9 + data.size).putLong(streamId).put(if (fin) 1 else 0).put(data).array()
        c.unacked.addLast(SentPacket(number, bytes, data.size))
        c.unackedBytes += data.size
        if (c.retransmitAt == NEVER) c.retransmitAt = System.nanoTime() + RETRANSMIT_NANOS
        bytes
      }
      c.ackDue -> packet(c, ACK, 0, 0).array()
      else -> return size(QUICHE_ERR_DONE)
    }
    c.ackDue = false
    out.duplicate().put(packet)
    info.from = c.local
    info.to = c.peer
    return size(packet.size)
  }

  private fun packet(c: Connection, type: Byte, number: Long, payloadSize: Int): ByteBuffer =
    ByteBuffer.allocate(HEADER + payloadSize).put(type).putLong(number).putLong(c.expectedPacketNumber)

  override fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, bufLen: NativeSize, fin: Byte): NativeSize {
    val c = conn.target<Connection>()
    if (!c.established || c.closed || c.closeRequested) return size(QUICHE_ERR_INVALID_STATE)
    val stream = c.sendStreams.getOrPut(streamId) { SendStream() }
    if (stream.fin) return size(QUICHE_ERR_INVALID_STREAM_STATE)
    val queued = c.unackedBytes + c.sendStreams.values.sumOf { it.bytes.size }
    val accepted = minOf(bufLen.toLong(), c.peerWindow - queued).coerceAtLeast(0).toInt()
    if (accepted == 0 && bufLen.toLong() > 0) return size(QUICHE_ERR_DONE)
    if (accepted > 0) stream.bytes.add(buf.copyOf(accepted))
    if (fin != 0.toByte() && accepted.toLong() == bufLen.toLong()) stream.fin = true
    return size(accepted)
  }

  override fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, out: ByteBuffer, outLen: NativeSize, fin: ByteBuffer): NativeSize {
    val c = conn.target<Connection>()
    val stream = c.recvStreams[streamId] ?: return size(QUICHE_ERR_INVALID_STREAM_STATE)
    if (stream.bytes.size == 0L && (!stream.finReceived || stream.finDelivered)) return size(QUICHE_ERR_DONE)
    val data = stream.bytes.take(outLen.toInt())
    out.duplicate().put(data)
    c.bufferedBytes -= data.size
    val finNow = stream.finReceived && stream.bytes.size == 0L
    if (finNow) stream.finDelivered = true
    fin.put(0, if (finNow) 1 else 0)
    return size(data.size)
  }

  override fun quiche_conn_readable(conn: PointerByReference): PointerByReference {
    val c = conn.target<Connection>()
    val readable = c.recvStreams.filter { (_, s) -> s.bytes.size > 0 || s.finReceived && !s.finDelivered }.keys.toList()
    return Handle(readable.iterator())
  }

  override fun quiche_stream_iter_next(iter: PointerByReference, streamId: LongByReference): Byte {
    val streams = iter.target<Iterator<Long>>()
    if (!streams.hasNext()) return 0
    streamId.value = streams.next()
    return 1
  }

  /**
   * Empty here, since the iterator is an ordinary JVM object; real quiche frees the iterator,
   * which must not be used afterwards.
   */
  override fun quiche_stream_iter_free(iter: PointerByReference) {}

  override fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long {
    val c = conn.target<Connection>()
    if (c.closed) return -1
    var deadline = if (c.idleTimeoutNanos > 0) c.idleDeadline else NEVER
    if (!c.established) deadline = minOf(deadline, c.nextHelloAt)
    if (c.unacked.isNotEmpty()) deadline = minOf(deadline, c.retransmitAt)
    return if (deadline == NEVER) -1 else maxOf(0L, deadline - System.nanoTime())
  }

  override fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long =
    quiche_conn_timeout_as_nanos(conn).let { if (it < 0) it else it / 1_000_000 }

  override fun quiche_conn_on_timeout(conn: PointerByReference) {
    val c = conn.target<Connection>()
    if (c.closed) return
    val now = System.nanoTime()
    if (c.idleTimeoutNanos > 0 && now >= c.idleDeadline) {
      c.closed = true
      return
    }
    if (!c.established && now >= c.nextHelloAt) c.helloDue = true
    if (c.unacked.isNotEmpty() && now >= c.retransmitAt) {
      c.resendIndex = 0
      c.retransmitAt = now + RETRANSMIT_NANOS
    }
  }

  override fun quiche_conn_is_established(conn: PointerByReference): Byte = flag(conn.target<Connection>().established)

  /**
   * Always 0 because this stub has no 0-RTT, while real quiche reports whether the connection is
   * still in early data.
   */
  override fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte = 0

  override fun quiche_conn_is_closed(conn: PointerByReference): Byte = flag(conn.target<Connection>().closed)

  /**
   * The reason bytes are ignored and never sent; real quiche carries them to the peer in its
   * CONNECTION_CLOSE frame.
   */
  override fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLen: NativeSize): Int {
    val c = conn.target<Connection>()
    if (c.closed || c.closeRequested) return QUICHE_ERR_DONE
    c.closeRequested = true
    c.closeApp = app
    c.closeError = err
    return 0
  }

  /**
   * This only marks the connection closed, so the handle keeps answering afterwards and no CLOSE
   * packet is sent; real quiche frees the connection, and its handle must not be used again.
   */
  override fun quiche_conn_free(conn: PointerByReference) {
    conn.target<Connection>().closed = true
  }

  private fun parseProtocols(wire: ByteBuffer): List<String> {
    val protocols = ArrayList<String>()
    while (wire.hasRemaining()) {
      val name = ByteArray(wire.get().toInt() and 0xff).also { wire.get(it) }
      protocols.add(String(name, Charsets.US_ASCII))
    }
    return protocols
  }

  private fun protocolsWire(protocols: List<String>): ByteArray =
    protocols.flatMap { listOf(it.length.toByte()) + it.toByteArray(Charsets.US_ASCII).asList() }.toByteArray()

  private fun size(value: Int) = NativeSize(value.toLong())
  private fun flag(value: Boolean): Byte = if (value) 1 else 0

  private companion object {
    const val HELLO: Byte = 1
    const val DATA: Byte = 2
    const val ACK: Byte = 3
    const val CLOSE: Byte = 4
    const val HEARD_YOU = 1
    const val ESTABLISHED = 2
    const val HEADER = 17
    const val MAX_DATAGRAM = 1350
    const val IN_FLIGHT_LIMIT = 64 * 1024
    const val HELLO_INTERVAL_NANOS = 100_000_000L
    const val RETRANSMIT_NANOS = 100_000_000L
    const val NEVER = Long.MAX_VALUE
  }
}
