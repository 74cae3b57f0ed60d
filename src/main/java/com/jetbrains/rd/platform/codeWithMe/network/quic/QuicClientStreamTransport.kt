/*
 * Runs a QUIC client connection to one peer over a shared datagram socket, carrying byte arrays
 * between application queues and the connection's streams. Socket callbacks put the peer's
 * datagrams into a private queue and add a wakeup token. A single daemon thread then loops: it
 * waits for a token or the connection timer, feeds the queued datagrams to quiche, fires timers
 * and updates the connection state. It then copies readable stream data into receivedQueue, writes
 * toSendQueue onto stream 4 and flushes every outgoing packet to the peer. The loop exits on
 * FailedState, ClosedState or a dead lifetime, and the thread frees the native connection in its
 * finally block; lifetime termination joins that thread. Log and protocol strings come from a
 * companion table that is decoded on first use.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.lifetime.ClosedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionStateProperty
import com.jetbrains.rd.platform.codeWithMe.lifetime.EstablishedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.FailedState
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.Quiche.library
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.assertQuicheError
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.getQuicheErrorName
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.isQuicheErrDone
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toBoolean
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toByte
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toNativeSize
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Arrays
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

private val logger = Logger.getInstance(QuicClientStreamTransport::class.java)

/**
 * The lifetime bounds the socket subscriptions and the worker thread. hostName goes to
 * quiche_connect as the server name, and idleTimeout goes to the quiche config; peer is the only
 * address whose datagrams are fed into the connection.
 */
class QuicClientStreamTransport(
        private val lifetime: Lifetime,
        private val localSocket: IDatagramSocketWrapper,
        private val peer: InetSocketAddress,
        private val hostName: String,
        private val idleTimeout: Duration)
    : QuicStreamTransport() {

    // Used as the prefix of the log lines; it is built from a decoded table entry followed by the
    // peer address.
    private val name: String = decodeString(-498459210 - 30366, -498459210 - 31893, 79998559345147L.toInt()) + peer
    override fun getName(): String = name

    // Only the worker thread sets this property, and the loop's exits are decided by its value;
    // outside code observes it through getConnected.
    private val myConnectionState = ConnectionStateProperty()

    // Written by the socket callback and drained only by the worker thread; the address in each
    // pair is always peer, because only the peer-specific callback adds to it.
    private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()

    // Each entry is an exact-length copy of one quiche_conn_stream_recv result, taken from any
    // readable stream.
    private val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    override fun getReceivedQueue() = receivedQueue

    // The worker polls from the head; unsent remainders are pushed back onto the head so the byte
    // order on the stream is kept.
    private val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
    override fun getToSendQueue() = toSendQueue

    // The Boolean values are never read; each element only makes one pending poll in the worker
    // loop return early, so extra tokens just cause extra loop passes.
    private val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()
    override fun getWakeupQueue() = wakeupQueue

    override fun getConnected(): ConnectionStateProperty {
        return myConnectionState
    }

    // The !! throws at construction if the socket has no local address yet; both converted
    // addresses are reused for every recv_info and for quiche_connect.
    private val localSockAddress = localSocket.localAddress!!.quicheSockAddr
    private val peerSockAddr = peer.quicheSockAddr

    // Assigned once in init before the thread starts, used only by that thread afterwards, and
    // freed in its finally block.
    private val connection: PointerByReference

    init {
        val stringKey = 79998559345147L.toInt()

        myConnectionState.adviseWithPrev(lifetime) { prevState, newState ->
            logger.info(stateChangeMessage(prevState.asNullable, newState))
        }

        // Datagrams that arrive before the thread starts simply wait in socketReceivedDatagrams;
        // the token makes a sleeping loop process them at once instead of after the timer.
        localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes: ByteArray ->
            val packetKey = 69470929952674L.toInt()
            if (logger.isTraceEnabled) {
                logger.trace(name + decodeString(166065690 - 5289, 166065690 - 21648, packetKey) + peer.printToString()
                        + decodeString(166065690 - 5288, 166065690 - 1894, packetKey) + datagramBytes.size)
            }
            socketReceivedDatagrams.add(peer to datagramBytes)
            wakeupQueue.add(true)
        }
        // Datagrams from any other address are only traced and then dropped, never passed to
        // quiche.
        localSocket.adviseOnRemainingPackets(lifetime) { remoteAddress: InetSocketAddress, datagramBytes: ByteArray ->
            val packetKey = 138410753728386L.toInt()
            if (logger.isTraceEnabled) {
                logger.trace(name + decodeString(-1137647267, -1137641022, packetKey) + remoteAddress.printToString()
                        + decodeString(-1137647278, -1137643884, packetKey) + datagramBytes.size)
            }
        }

        // This initial token makes the first poll return at once, so the first loop pass can flush
        // the client's first packets without waiting for the timer.
        wakeupQueue.add(true)
        // The connection must exist before the thread starts, because the thread uses it from its
        // first pass.
        connection = quicConnection()

        val quicThread = thread(isDaemon = true, name = decodeString(-498459210 - 30363, 498494207, stringKey) + peer, priority = Thread.MAX_PRIORITY) {
            quicThread()
        }

        // The thread sees the dead lifetime only after its poll returns, on a token or on the
        // timer, so the join can take up to one timer interval.
        lifetime.onTermination {
            val terminationKey = 6880105793308L.toInt()
            if (logger.isTraceEnabled) {
                logger.trace(name + decodeString(431815104, -431809782, terminationKey))
            }
            ThreadUtil.gracefullyJoinThread(quicThread)
        }
    }

    // Creates the native client connection with a random 16-byte connection id, a config carrying
    // the idle timeout, and two supported protocol names from the string table; the returned
    // pointer belongs to the worker thread.
    private fun quicConnection(): PointerByReference {
        val stringKey = 70308121974279L.toInt()
        val conn_id = Random.nextBytes(16)

        val quicheConfig = QuicheConfig()
        quicheConfig.setCommonSensibleOptions(idleTimeout)
        quicheConfig.setSupportedProtocols(
                decodeString(492692130 - 31164, 492692130 - 30542, stringKey),
                decodeString(492692130 - 31161, -492692130 + 28789, stringKey))

        return library.quiche_connect(hostName, conn_id, NativeSize(conn_id.size.toLong()),
                localSockAddress.quicheSockAddr, localSockAddress.nativeSize,
                peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
                quicheConfig.pointer)
    }

    // Worker loop for the connection; it is the only code that calls quiche on this connection.
    // Exceptions end the loop: InterruptedException leaves the state as it is, and any other
    // Throwable sets FailedState. recvBuffer holds 64 KiB and is reused for both incoming stream
    // data and outgoing packets, which works because each use copies out what it needs before the
    // next.
    private fun quicThread() {
        val stringKey = 9111890699896L.toInt()
        // Native memory backing quiche_send_info; its contents are never read, because packets
        // always go to peer.
        val buf = Memory(512L)
        var stoppedNormally = false
        try {
            val recvBuffer = ByteBuffer.allocate(65536)
            val fin = ByteBuffer.allocate(1)
            logger.info(name + decodeString(2029881090 + 20882, -2029881090 - 2840, stringKey))
            while (true) {
                // A terminal state set during the previous pass, for example after a received fin,
                // ends the loop here; by then that pass has already flushed its last packets.
                if (myConnectionState.value is FailedState) {
                    break
                }
                if (myConnectionState.value == ClosedState) {
                    break
                }

                logger.run { if (isTraceEnabled) trace(name + decodeString(2029881090 + 20883, 2029881090 + 4626, stringKey) + library.quiche_conn_timeout_as_millis(connection) + decodeString(2029881090 + 20880, -2029881090 - 15921, stringKey)) }

                // A negative signed result, as when the unsigned timer value is at its maximum, is
                // replaced by one second (1_000_000_000 ns) so the wait stays bounded.
                var timeoutNanos = library.quiche_conn_timeout_as_nanos(connection)
                if (timeoutNanos < 0) {
                    timeoutNanos = TimeUnit.SECONDS.toNanos(1)
                }
                // Returns on the first wakeup token or when the timer runs out; either way one
                // full pass of work follows.
                wakeupQueue.poll(timeoutNanos, TimeUnit.NANOSECONDS)
                // Checked again after the wait because the lifetime may have ended while the
                // thread was blocked.
                val lifetimeNonAliveOrFailed = lifetime.isNotAlive || myConnectionState.value is FailedState || myConnectionState.value is ClosedState
                if (lifetimeNonAliveOrFailed) {
                    logger.info(name + decodeString(2029881090 + 20881, -2029881090 - 12532, stringKey) + myConnectionState.value
                            + decodeString(2029881090 + 20878, -2029881090 - 9349, stringKey) + lifetime.isAlive)
                    break
                }

                // Feed all datagrams received from the peer into the connection
                while (true) {
                    val receivedPacket = socketReceivedDatagrams.poll() ?: break
                    logger.run { if (isTraceEnabled) trace(name + decodeString(2029881090 + 20879, 2029881090 + 9005, stringKey) + receivedPacket.first.printToString() + decodeString(2029881090 + 20876, 2029881090 + 4433, stringKey) + receivedPacket.second.size.toNativeSize()) }

                    // from is the peer and to is the local socket, matching the addresses used in
                    // quiche_connect.
                    val recv_info = quiche_recv_info(peerSockAddr.quicheSockAddr, peerSockAddr.size(),
                            localSockAddress.quicheSockAddr, localSockAddress.size())

                    // The whole datagram is handed over at once; assertQuicheError checks the
                    // signed result, and a Throwable thrown from there ends the thread with
                    // FailedState.
                    val read = library.quiche_conn_recv(connection,
                            ByteBuffer.wrap(receivedPacket.second),
                            receivedPacket.second.size.toNativeSize(),
                            recv_info).toLong()

                    assertQuicheError(decodeString(2029881090 + 20877, -2029881090 - 1045, stringKey), read)
                }
                // Called on every pass, even after an early wakeup, so that quiche can act on
                // expired timers; an idle timeout shows up below as a closed connection.
                library.quiche_conn_on_timeout(connection)

                // Promotion to EstablishedState happens only from ConnectingState, so a later
                // state is never moved back.
                if (myConnectionState.value == ConnectingState) {
                    val isEstablished = library.quiche_conn_is_established(connection).toBoolean()
                    logger.run { if (isTraceEnabled) trace(name + decodeString(2029881090 + 20874, 2029881090 + 100, stringKey) + isEstablished) }
                    if (isEstablished) {
                        myConnectionState.set(EstablishedState)
                    }
                }

                // A close while still connecting is reported as a QuicTimeoutException failure,
                // and a close after establishment as a normal ClosedState; for other states the
                // loop goes on and the top check decides.
                if (library.quiche_conn_is_closed(connection).toBoolean()) {
                    when (myConnectionState.value) {
                        EstablishedState -> {
                            myConnectionState.set(ClosedState)
                            break
                        }
                        ConnectingState -> {
                            myConnectionState.set(FailedState(QuicTimeoutException(decodeString(2029881090 + 20875, -2029881090 - 20614, stringKey))))
                            break
                        }
                        else -> {
                        }
                    }
                }

                if (ConnectionStateProperty.isConnected(myConnectionState)) {
                    // The iterator is native and is freed in finally even if a read throws or a
                    // fin breaks out early.
                    val readable = library.quiche_conn_readable(connection)

                    try {
                        while (true) {
                            val streamIdWrapper = LongByReference()
                            val hasNext = library.quiche_stream_iter_next(readable, streamIdWrapper).toBoolean()
                            if (!hasNext) {
                                break
                            }

                            // Reads at most 65536 bytes per call into the array behind recvBuffer;
                            // quiche writes the fin flag into the one-byte fin buffer.
                            val read = library.quiche_conn_stream_recv(connection, streamIdWrapper.value,
                                    recvBuffer, recvBuffer.capacity().toNativeSize(), fin).toLong()

                            assertQuicheError(decodeString(2029881090 + 20872, -2029881090 - 13609, stringKey), read)

                            logger.run { if (isTraceEnabled) trace(name + decodeString(2029881090 + 20873, -2029881090 - 149, stringKey) + streamIdWrapper.value + " " + read + decodeString(2029881090 + 20870, 2029881090 + 20601, stringKey)) }

                            // Copies only the bytes read; for example, read = 1200 gives a
                            // 1200-byte entry even though the buffer holds 65536.
                            val pureData = Arrays.copyOf(recvBuffer.array(), read.toInt())
                            receivedQueue.add(pureData)

                            // A fin from the peer closes the whole connection with an application
                            // close, error code 0 and no reason. The flush step later in this pass
                            // still sends the close packet, and the next pass stops at the
                            // ClosedState check.
                            if (fin[0].toBoolean()) {
                                logger.info(name + decodeString(2029881090 + 20871, -2029881090 - 7573, stringKey))

                                val closeResult = library.quiche_conn_close(connection, true.toByte(), 0, Pointer.NULL, 0.toNativeSize())
                                if (closeResult < 0) {
                                    logger.warn(decodeString(2029881090 + 20868, 2029881090 + 28557, stringKey) + getQuicheErrorName(closeResult))
                                }
                                myConnectionState.set(ClosedState)
                                break
                            }
                        }
                    } finally {
                        library.quiche_stream_iter_free(readable)
                    }
                }

                // Stream data may be written once the handshake is done or while 0-RTT early data
                // is allowed.
                val established = library.quiche_conn_is_established(connection).toBoolean()
                val inEarlyData = library.quiche_conn_is_in_early_data(connection).toBoolean()
                logger.run { if (isTraceEnabled) trace(name + decodeString(2029881090 + 20869, -2029881090 - 12071, stringKey) + established + decodeString(2029881090 + 20866, -2029881090 - 2791, stringKey) + inEarlyData) }

                if (established || inEarlyData) {
                    while (true) {
                        val toSend = toSendQueue.poll() ?: break
                        // Every chunk goes to stream 4, which by QUIC numbering is the first
                        // client-initiated bidirectional stream; fin is never set, so the stream
                        // stays open.
                        val written = library.quiche_conn_stream_send(connection, 4, toSend, toSend.size.toNativeSize(), false.toByte()).toLong()

                        // Done means the stream can take nothing now; the whole chunk goes back to
                        // the head and sending waits for a later pass.
                        if (written.isQuicheErrDone()) {
                            logger.run { if (isTraceEnabled) trace(decodeString(2029881090 + 20867, 2029881090 + 19957, stringKey) + toSend.size) }
                            addToSendQueue(toSend)
                            break
                        }

                        assertQuicheError(decodeString(2029881090 + 20864, 2029881090 + 2297, stringKey), written)
                        // quiche accepting more bytes than offered cannot be handled, so it raises
                        // an IOException and the thread ends with FailedState.
                        if (written > toSend.size) {
                            throw IOException(decodeString(2029881090 + 20865, -2029881090 - 348, stringKey) + written
                                    + decodeString(2029881090 + 20862, -2029881090 - 29329, stringKey) + toSend.size)
                        }
                        // For example, with a 3000-byte chunk and written = 1200, the 1800-byte
                        // tail goes back to the head. When written is 0 the loop stops, so it does
                        // not spin on the same chunk.
                        if (written < toSend.size) {
                            // Requeue the part that was not accepted by the stream
                            logger.run { if (isTraceEnabled) trace(name + decodeString(2029881090 + 20863, -2029881090 - 30782, stringKey) + written + decodeString(2029881090 + 20924, -2029881090 - 22384, stringKey) + toSend.size) }
                            addToSendQueue(toSend.copyOfRange(written.toInt(), toSend.size))
                            if (written == 0L) {
                                break
                            }
                        }
                    }
                }

                // Flush all outgoing packets produced by the connection
                while (true) {
                    // Resets the buffer position before each packet; quiche_conn_send is given the
                    // full capacity each time.
                    recvBuffer.rewind()
                    if (logger.isTraceEnabled) {
                        logger.trace(name + decodeString(2029881090 + 20925, 2029881090 + 19892, stringKey) + recvBuffer.capacity()
                                + decodeString(2029881090 + 20922, -2029881090 - 15268, stringKey) + recvBuffer.printToString())
                    }

                    val sendInfo = quiche_send_info(buf)
                    // Each call produces at most one packet; the loop runs until quiche reports
                    // Done, so every pending packet, including a close packet, leaves in this
                    // pass.
                    val written = library.quiche_conn_send(connection, recvBuffer,
                            recvBuffer.capacity().toNativeSize(), sendInfo).toLong()
                    logger.run { if (isTraceEnabled) trace(name + decodeString(2029881090 + 20923, -2029881090 - 13887, stringKey) + written + decodeString(2029881090 + 20920, 2029881090 + 22314, stringKey)) }

                    if (written.isQuicheErrDone()) {
                        break
                    }

                    assertQuicheError(decodeString(2029881090 + 20921, -2029881090 - 24586, stringKey), written)
                    logger.run { if (isTraceEnabled) trace(name + decodeString(2029881090 + 20918, 2029881090 + 20006, stringKey) + written + decodeString(2029881090 + 20919, -2029881090 - 23360, stringKey)) }

                    try {
                        logger.run { if (isTraceEnabled) trace(name + decodeString(2029881090 + 20916, 2029881090 + 26219, stringKey) + written + decodeString(2029881090 + 20917, 2029881090 + 15103, stringKey) + localSocket.localAddress.printToString() + decodeString(2029881090 + 20914, 2029881090 + 24828, stringKey) + peer.printToString()) }
                        // Only the first written bytes are sent, always to peer; a send failure is
                        // logged and the flush goes on with the next packet.
                        localSocket.send(recvBuffer.array().copyOf(written.toInt()), peer)
                    } catch (e: IOException) {
                        logger.warn(name + decodeString(2029881090 + 20913, 2029881090 + 2361, stringKey) + e.message, e)
                    }
                }
            }
            // Reached only when the loop exits through a break, so the final log line can tell a
            // normal stop from an error.
            stoppedNormally = true
        } catch (e: InterruptedException) {
            logger.info(name + decodeString(2029881090 + 20911, -2029881090 - 7704, stringKey))
        } catch (t: Throwable) {
            logger.warn(name + decodeString(2029881090 + 20909, -2029881090 - 26548, stringKey) + t.message, t)
            myConnectionState.set(FailedState(t))
        } finally {
            // Runs exactly once, on every exit path from the loop; nothing may use connection
            // after this point. Memory.clear zeroes the send-info buffer.
            library.quiche_conn_free(connection)
            buf.clear()
            logger.info(name + if (stoppedNormally) decodeString(2029881090 + 20910, 2029881090 + 29112, stringKey)
            else decodeString(2029881090 + 20908, 2029881090 + 5448, stringKey))
        }
    }

    // Puts the array back at the head so it goes out before anything queued after it. The token
    // makes the loop run again soon instead of waiting for the timer.
    private fun addToSendQueue(arr: ByteArray) {
        toSendQueue.addFirst(arr)
        wakeupQueue.add(true)
    }

    companion object {
        /**
         * 256 entries, indexed by the low byte of an encoded entry's first char; the value found
         * there is subtracted from both starting key bytes in decodeString.
         */
        private val decodeShifts = intArrayOf(
                27, 4, 195, 65, 97, 3, 35, 28, 226, 191,
                114, 79, 251, 166, 71, 235, 151, 244, 238, 129,
                19, 206, 103, 94, 240, 155, 44, 247, 223, 127,
                154, 212, 211, 121, 196, 222, 176, 73, 53, 173,
                140, 55, 40, 145, 186, 143, 190, 101, 213, 91,
                205, 220, 138, 170, 124, 105, 249, 253, 86, 172,
                118, 85, 50, 36, 119, 14, 201, 54, 227, 61,
                130, 98, 200, 194, 131, 152, 162, 248, 52, 90,
                77, 93, 243, 122, 37, 160, 188, 139, 116, 106,
                74, 56, 158, 30, 13, 250, 161, 67, 137, 22,
                46, 254, 231, 150, 100, 232, 167, 202, 81, 12,
                197, 42, 153, 192, 210, 237, 193, 156, 49, 15,
                252, 26, 51, 255, 134, 17, 179, 113, 126, 33,
                199, 95, 83, 39, 8, 87, 7, 180, 184, 104,
                144, 21, 216, 242, 111, 120, 96, 20, 110, 89,
                171, 115, 159, 164, 69, 88, 239, 246, 148, 63,
                203, 215, 147, 25, 57, 78, 82, 233, 117, 225,
                185, 109, 125, 59, 187, 16, 24, 76, 241, 207,
                236, 112, 31, 165, 230, 45, 169, 10, 234, 102,
                217, 214, 11, 174, 132, 149, 142, 80, 135, 229,
                47, 221, 99, 2, 133, 208, 60, 175, 224, 157,
                163, 182, 70, 38, 48, 178, 218, 5, 177, 189,
                41, 204, 0, 92, 128, 64, 141, 9, 84, 123,
                219, 68, 75, 34, 18, 228, 168, 108, 72, 6,
                23, 146, 209, 32, 198, 29, 245, 183, 62, 43,
                181, 136, 66, 107, 58, 1)

        /**
         * Holds 59 entries once the companion init has run; each index pairs with the same slot in
         * decodedStrings.
         */
        private val encodedStrings: Array<String?>
        /**
         * Filled lazily by decodeString; a null slot means the entry has not been decoded yet.
         */
        private val decodedStrings: Array<String?>

        // Unpacks the string table from two length-prefixed, xor-masked data blocks
        init {
            // Each part is a series of chunks, each chunk preceded by one char that gives its
            // length. The first chunk's length comes from chunkLength instead, and position starts
            // at -1 so that the increment at the top of the loop skips that length char. For
            // example, the first part is 8 chars long with chunkLength 8, so it yields one entry
            // and position reaches its end.
            val strings = arrayOfNulls<String>(59)
            var count = 0
            var data = "\u00f0\u00abW_\u00a7\u00b4g\u0017"
            var dataLength = data.length
            var chunkLength = 8
            var position = -1
            var chunkKey = 81
            var lastPart = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var j = 0
                do {
                    // The mask repeats every 7 chars and is combined with the part's chunkKey, so
                    // the same char value unmasks differently at different offsets.
                    val mask = when (j % 7) {
                        0 -> 59
                        1 -> 96
                        2 -> 113
                        3 -> 121
                        4 -> 60
                        5 -> 47
                        else -> 75
                    }
                    chars[j] = (chars[j].code xor (chunkKey xor mask)).toChar()
                    j++
                } while (j < chars.size)
                // Entries are stored in the order they appear across both parts; count must stay
                // below the array size of 59.
                strings[count++] = String(chars).intern()
                position += chunkLength
                // A char that remains after a chunk is read as the next chunk's length, and the
                // loop's increment then steps past it.
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                // After the second part is used up, lastPart is already true and the loop ends.
                if (lastPart) {
                    break
                }
                data = "\u00d9\u0082~v\u008e\u009dN>\u0093\u0082T\u0011\u00d9\u00bd\u00b6\u00ed\u0093\u009b3 \u00f9\u0089et\u008a\u00cf\u0002f\u00cd\u0096\u00fc\u00f4\u00de\u0001\u00d9\u0001\u00d9\u0001\u00d9\u000f\n{\u0012\u00d1g\u0015\u0007d\u0001\u00b0\u0086\u001e\u00133\u0011\u0010(\$V:\u00efo\n\u00cc?\u00a5H\u00bc\u00f0go0\r\"\u00d7\u0013@n\u0003\u008a\u00a6\u00b0\u00e8\u00b0\u001a\u0093\r\u00f8|H5\u0005\u00ad\u00e7s\u001dR\u0005M&\u0001\u00d9\u0015k\u0087 \u0083S\u00bb\u0091\u0081\u0000\u00d9\u0002\u0003\u009a\u00b6a\u00f81\u0095z\u009cj\u0011r\u0012n\u009b\u0015S\u0097\u008e\u001b\u0091\u00ce\u00ebX=1\u0093#\u0003\u00f5\u0088\u0088\u0012\u00e2\u00af3\u00a7q\u0009g\u009f\u0082\u00b1\u00dd\u00f8\u0016\u00f4\u0017n\u00ab\u0015\u0011\u00a2FxMK\u0000r>\u0011F\u0088\u00e5B\u0090\u00c0\u00ee\u0090\u0010\u00d5\u00d9\u00c2|\u00a1\u00d4\u0012\u000c\u00d6\u00b1\u00b5\u00f5\u0097\u00c0\n\u00c4\u0009\u0001\u0082\u0003\u00f0\u00dc\$G\u000c\u0083\u001b|S\u0095\u00c4\u00b1P\u00a0uIL\u00c1\u00e8f\u00e3\u00f9.\u00c3\u00f8\u00f79((>\u00a7\u00e4\u00b0n\u0011\u00c3RN,\u00d4\u00a5\u009caul\u00ebz&\u008cl\u001c\$2J6\u0007\u00edUJm\u00ee\u00fb\u009a\u00d0{\u00e1\u00b0\u0013#\u00d4\u00c4f\u00a4\u0015\u00cfp\u0083\u0099\u00b9\u009e27\u00d5\u00ab+\u001bv\u000f+\u0000A\u00a2\r\u000b\u0097\u00091\r\u00b3\u00e5\u00ae\u00bb\u008a\u0017\u0096B\u00ca\u00e7\u0018\r\u009b\u008b\u00e7\u0014\u00c0\u00b7\u0000\u00d2\u00f4\u0080\u0092\u00b4r\"\u00d4\u00cca\u0015\u00c73\u0096%\u00e8\u007f\u00c0\u00f9G\u0082\u0003\u00b2]O\u00d2\u00c7Te\u00b2\u007f\u0080\u0006VY\u00f6s\u0088\u0090\u001a\u00c7\u0012\u0097\u0010\u00f8\u00ea\u00f9P,\u00cd\u00ca\u0018\u0003h\u00e5\u000b\u00dc\u00866m5dJ\u00068\u0086\u001f]B\u008e\u00d8_\u001fs\u00c9\u00ef\u0014`\u00a2\u00d1\u00a4\u00f2\u0006\u00f9\u0002\u00e7Q\u00d2\u00a9\u0086\u0091\u0097\u0094\u00a4\u0008\u00b8\u008c\u00be\u000f\u0000\u0001yu\u00f7\u00a5\u00dd<\u0082t~\u0093\u00b9:V\u0011:\u0016\u00e6\u008a\u00dd\u00e0E\u000e\u00f7\u00e5=\u00eb\u0095Z7\u00f5\u00ea \u0014\u000b\u00a8\u00fc-Ls\u0089G4\u0091\u00b2\u0083Z\u0014\u00f48\u00dd/pd\u0009^\u00ff \u0010.\u00e3_\u008byN\u001c\u001b_\u00d6\u00a1\u0092\u00d7\u00ca\u00d0\u00d80\u00c3\u0095C\u0096\u0084\u0016\u00a1\u00af\u00ce\u00df\u00c6?\u0000\u00c3\u00c1<n\u00b9\u0010S\u00d6@G0;\u00d0o#\u00a2\u000cNKi^\u00ba\n\u0016\u00fa\u00fe\u0007\u0089\u001ec\u0018P\u00c0\u0011\u0098\u0002\"-\u00be\u008f\u00c85\u00c6\u0080\u00f4\u001f\u0096\u00e5`\\\u0084\u0001\u0010\u0019gz\u0083\u000cf[\u00bdD\u00eaj\u00bdb\u00f0;m\u00f9\u009duk\u0016\u000e\u0082\u00ecs=\u0008\u00d7\u00d7\u00c6\u00a2\u008e\u00aa\u0099\u00c1\u0015\u008e\u00ac\u00ae\u00dc\u00d1\u0000}y\u0000=\u00afA\u0018\u00d2\u00e2\u0098\u00b5\u00a4\u008a\$\u0003\u0001f\u0019\u00f4\u00f3\u00ca\$\u00cbxp\u00c7S\u001a\u0082\"\u001a\u00ba\u00f7\u000f\u00f5\u00912\u00d9\u00b8QHj\u008e\n}\u00a9\u0098&.D\u00f5\u009f\u00ab{\u0006a\r\u0010\u00f9T\u00c1\u0016\u0096\u009d\u00bd\u00f0\u00a1\u00c4E\u00b7\u00f5\u0014V\u00e3\u0080\u0082\u00a4\u0008\u009fq\u007f\u00cc\u0016\u0092\u0007\u0003Um\u00fe\r\u00f9\u00b8\u0004\u00cd\u0085\u0093h\u0001\u00d9\u0001\u00d9\u0012%\u00f7\u00cb\u00bdom\u009c\u0082\u00ce\u00b26vrT\u00c6qJ\u00e4\u0014\u00c2\u00f4H\u00ae\u00d0\u00e2\u00fe\u00b9)Vz\u0002U`S\u0000\u0081\u00f0Ns\u0019k\u00c8 jS\u0086\u0091&\u0000-\u0002\u009d\u009ae{\u0098>\u00d7*6\u00b7#'\u001ex+X\u008a\u001ba\u00ba\u001b\u00b3\u0086\u0080\u00b1O\u00fe\u00f3\u00ff\u0087\u00f3\u001b\u008e\u001d\u00bc\u00fd\u00f6\u0001\u00f5\u0012\u001d\u00bd\u00a3WF\$\u00d1\u007f\u00a4\u00d3k\u00a6V\u0093l\$\u0017\u00a8\u0016\u00f4\u00aa\u00d3&-\u000f^\u0017\u00f9\u000b=Y}\u00fd\u0088\u0084\u00b3\u00b32\u0084\u000e\u00f1\u0001\u00d9\u0001\u00d9\u0001\u00d9\u0015\u0015:\u00da\u0000\u00a2[r\u00fd\u00da\u008f42\u00a78\u000c\u00dbP8t\u00cb\u00dc\u0009z\u0083l\u00d01 \u00fa\u008c4\u0001\u00d9\u0001\u00d9 8\u00df\u007f\u00bc\u0016\u00cc\u00e4\u000f\u0008\u00d1n\u00f9\u00ecAe\u00f4l\u00d6\u00caz\u0008yh\u00a7R\u00d1\u0014\u001b\u00a6R\u000fu*Q\u0016Z\u008d\u00a9\u00e7P\u00f5\u00e3\u00fe\u009e\u0016\u00ee\u00d4\u00b2h\u00d2\u00c7\u00e5\u00dfu\u00d8\"mV\u00eb>9\"\u00c6`B\u0018\r\u0004H\u00a1\$\u00be\u00e1\u00fd*"
                dataLength = data.length
                // The second part starts again at position -1, with a first chunk of 33 chars and
                // its own chunkKey.
                chunkLength = 33
                position = -1
                chunkKey = 120
                lastPart = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(59)
        }

        // Decodes and caches an entry of the string table
        private fun decodeString(id: Int, keyBits: Int, seed: Int): String {
            // The index mixes the call's id with its seed and keeps the low 16 bits; callers pass
            // arithmetic expressions and a shared seed per method, so each call site always maps
            // to the same slot.
            val index = (id xor seed xor 0xfffffee6.toInt()) and 0xffff
            // Decoding happens at most once per slot; later calls return the cached interned
            // string.
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                val shift = decodeShifts[chars[0].code and 0xff]
                // The low byte of keyMix starts the key for even positions and the second byte the
                // key for odd positions; each has the shift subtracted and wraps into 0..255, for
                // example 0x10 - 0x20 = -16 becomes 240.
                val keyMix = keyBits xor seed
                var evenKey = (keyMix and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((keyMix and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Each decoded char feeds the key for the next char of the same parity: the 8-bit
                // key is rotated right by 3, XORed with the decoded char and masked to a byte.
                // Decoding must therefore run strictly left to right.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned, so repeated and concurrent decodes of an entry give equal strings.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
