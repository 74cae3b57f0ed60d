/*
 * Keeps an ordered, resendable stream of data frames between this side and a remote peer across
 * changing transports. Outgoing data frames go through an unbounded channel to a background
 * coroutine, which queues each one until the peer confirms it. The coroutine sends a frame at once
 * only when a transport is set and no replay is pending. After setTransport, writeFrames must run
 * with the same transport. It swaps acknowledgements with the peer, drops confirmed frames and
 * replays the rest, and only then lets live delivery resume. Incoming data frames are checked
 * against the last received number so duplicates are rejected.
 */
package com.jetbrains.rd.platform.codeWithMe.lifetime

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.AckFrame
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.ControlFrame
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.DataFrame
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.FrameCodec
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.ResendFrame
import com.jetbrains.rd.platform.codeWithMe.connection.socket.NamedEntity
import com.jetbrains.rd.platform.codeWithMe.session.ClientInfo
import com.jetbrains.rd.platform.codeWithMe.settings.network.timeouts.TimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.IOException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

/**
 * The lifetime bounds the background coroutine that moves frames from the channel into the queue,
 * and remote only feeds the sessionId expression.
 */
class ClientSession(lifetime: Lifetime, id: String, remote: Boolean)
    : NamedEntity {
    /**
     * Appends the session id to a prefix taken from the companion's string table, so every log
     * line carries it.
     */
    override val name: String = decrypt(-96467520 - 25923, -96467520 - 21738, 132989270869242L.toInt()) + id

    private val sessionId: String = (if (remote) "" else "")
    /**
     * Numbers outgoing data frames starting at 1, so a confirmed number of 0 from the peer means
     * it has received nothing yet.
     */
    private val nextFrameNumber = AtomicInteger(1)

    /**
     * Number of the last data frame received from the remote side
     */
    private val remoteConfirmedNumber = AtomicInteger(0)
    /**
     * Holds data frames the peer has not confirmed, oldest first; discardConfirmed trims its head
     * and writeFrames replays what remains.
     */
    private val frameQueue = LinkedBlockingQueue<DataFrame>()
    /**
     * Running byte total of frameQueue, kept in step by enqueue (adds frame.size) and dequeueFrame
     * (subtracts it).
     */
    private val pendingBytes = AtomicLong(0)

    /**
     * Unlimited capacity means trySend never fails for lack of space, so senders never block or
     * suspend; it only fails once the channel is closed.
     */
    private val frameChannel = Channel<DataFrame>(Channel.UNLIMITED)

    /**
     * The transport frames are written to; null after disconnect, in which case getTransport
     * throws.
     */
    private val currentTransport = AtomicReference<ClientInfo?>(null)
    /**
     * Held by the pump coroutine for each enqueue-and-deliver step and by writeFrames for the
     * whole replay, so live frames cannot interleave with replayed ones.
     */
    private val writeMutex = Mutex()
    /**
     * Non-null while a transport has been set but its replay has not finished; while set, the pump
     * only queues frames and does not send them.
     */
    private val lastTransport = AtomicReference<ClientInfo?>(null)

    /**
     * The lambda given to the helper closes frameChannel, which ends the for loop below once the
     * buffered frames are drained.
     */
    init {
        lifetime.launchAndJoinOnTerminationWithSoftCancellation(
            decrypt(-96467520 - 25924, 96467520 + 5423, 132989270869242L.toInt()),
            TimeoutSettings.current.debugTimeout,
            { frameChannel.close() },
            Dispatchers.IO
        ) {
            // Each frame is queued before any send attempt, so it stays resendable even when
            // delivery fails or is skipped.
            for (frame in frameChannel) {
                writeMutex.withLock {
                    enqueue(frame)
                    // Sends directly only in the steady state: a transport exists and writeFrames
                    // has already cleared lastTransport. Otherwise the frame waits in the queue
                    // for the next replay.
                    if (lastTransport.get() == null && currentTransport.get() != null) {
                        deliverFrame(frame)
                    }
                }
            }
        }
    }

    /**
     * Throws IllegalStateException when no transport is set (before setTransport or after
     * disconnect); the message is built only on failure.
     */
    private fun getTransport(): ClientInfo = checkNotNull(currentTransport.get()) {
        name + decrypt(83884800 + (-24150).toChar().code, 83884800 + (-3571).toChar().code, 29579523717163L.toInt())
    }

    private val connection get() = getTransport().connection

    /**
     * Lets callers see how many bytes are still waiting for confirmation from the peer.
     */
    val pendingBytesCount: Long
        get() = pendingBytes.get()

    /**
     * Setting lastTransport as well puts the pump into queue-only mode until
     * writeFrames(transportInfo) finishes the replay and clears it.
     */
    fun setTransport(transportInfo: ClientInfo) {
        lastTransport.set(transportInfo)
        currentTransport.set(transportInfo)
    }

    /**
     * Example: with two frames already sent and frame 7 last accepted from the peer, the new frame
     * is numbered 3 and carries 7 as its confirmation.
     */
    fun sendBytes(bytes: ByteArray) {
        // We use current received frame
        sendFrame(DataFrame(nextFrameNumber.getAndIncrement(), remoteConfirmedNumber.get(), bytes))
    }

    /**
     * Routes by frame type: control and ack frames are written straight to the current connection,
     * data frames go through the queued path, and any other type is only logged as an error.
     */
    fun sendFrame(frame: Frame) {
        val salt = 88887195774348L.toInt()
        when (frame) {
            is ControlFrame -> handleControlFrame(frame)
            is DataFrame -> sendDataFrame(frame)
            is AckFrame -> handleAck(frame)
            else -> {
                SessionLog.logger.error(
                    decrypt(-1447406010 - -29371, -1447406010 - -21492, salt) + ControlFrame::class.simpleName +
                        decrypt(-1447406010 - -29370, -1447406010 - -21527, salt) + DataFrame::class.simpleName +
                        decrypt(-1447406010 - -29373, 1447406010 - 13771, salt) + frame +
                        decrypt(-1447406010 - -29372, -1447406010 - -11099, salt)
                )
            }
        }
    }

    /**
     * Ack frames are not queued, so one is lost when the connection is inactive.
     */
    private fun handleAck(frame: AckFrame) {
        if (getTransport().connection.isActive)
            deliverFrame(frame)
    }

    /**
     * Like acks, control frames skip the queue and are dropped silently when the connection is not
     * active.
     */
    private fun handleControlFrame(frame: ControlFrame) {
        val salt = 40524822239449L.toInt()
        if (getTransport().connection.isActive) {
            SessionLog.logger.trace {
                name + decrypt(1805751390 + (-22542).toChar().code, -1805751390 + -(-21141).toChar().code, salt) +
                    sessionId +
                    decrypt(1805751390 + (-22541).toChar().code, 1805751390 + (-23496).toChar().code, salt) + frame
            }
            deliverFrame(frame)
        }
    }

    /**
     * I/O failures are logged and swallowed, since data frames stay queued and can be replayed on
     * the next transport. Any other failure is logged as an error and rethrown to the caller.
     */
    private fun deliverFrame(frame: Frame) {
        val salt = 107520765364167L.toInt()
        SessionLog.logger.trace {
            name + decrypt(554163960 - (-1123).toChar().code, -554032890 + -(-5672).toChar().code, salt) +
                sessionId +
                decrypt(554163960 - (-1120).toChar().code, 554032890 + (-15947).toChar().code, salt) + frame
        }
        // The connection property calls getTransport, so a missing transport raises
        // IllegalStateException here; that falls into the rethrow branch.
        runCatching {
            connection.setFrame(frame)
        }.onFailure { th ->
            when (th) {
                is ClosedChannelException, is IOException -> {
                    SessionLog.logger.warn(
                        name + decrypt(554163960 - (-1121).toChar().code, -554032890 + -(-24102).toChar().code, salt) +
                            th.message,
                        th
                    )
                    SessionLog.logger.warn(
                        name + decrypt(554163960 - (-1126).toChar().code, -554032890 + -(-20464).toChar().code, salt)
                    )
                }
                else -> {
                    SessionLog.logger.error(
                        name + decrypt(554163960 - (-1127).toChar().code, 554163960 - (-2140).toChar().code, salt) +
                            th.message
                    )
                    throw th
                }
            }
        }
    }

    /**
     * Suspends until the current connection yields a frame and fails with IllegalStateException if
     * that frame is not a ControlFrame. writeFrames relies on this to get the peer's resend
     * request.
     */
    suspend fun receive(): ControlFrame {
        val salt = 60475174537179L.toInt()
        SessionLog.logger.trace {
            name + decrypt(2034992820 + 7324, -2034992820 - 578, salt) + currentTransport.get()?.name
        }
        return runCatching {
            val frame = getTransport().connection.receiveFrame()
            check(frame is ControlFrame) { name + decrypt(2034992820 + 7325, 2034992820 - 1642, salt) + frame }
            SessionLog.logger.trace { name + decrypt(2034992820 + 7322, -2034992820 - 2646, salt) }
            frame
        }.onFailure {
            // Cancellation is expected when the session ends, so it is rethrown without a warning.
            // Every failure is still rethrown by getOrThrow.
            if (it !is CancellationException)
                SessionLog.logger.warn(it)
            SessionLog.logger.trace { name + decrypt(2034992820 + 7323, -2034992820 - 15276, salt) }
        }.getOrThrow()
    }

    /**
     * Only drops both transports. Queued frames and counters are kept, so a later setTransport
     * plus writeFrames can resume the stream.
     */
    fun disconnect() {
        SessionLog.logger.info(
            name + decrypt(-223474350 - 32561, 223474350 + (-31367).toChar().code, 24790327749308L.toInt())
        )
        clearTransports()
    }

    private fun sendDataFrame(frame: DataFrame) {
        trySendData(frame)
    }

    /**
     * A send that fails with no cause, which happens when the channel was closed normally, drops
     * the frame silently. A failure with a cause rethrows that cause.
     */
    private fun trySendData(frame: DataFrame) {
        frameChannel.trySend(frame).checkSendResult()
    }

    /**
     * Success returns at once. Otherwise the closing exception, if any, is raised to the sender.
     */
    private fun ChannelResult<*>.checkSendResult() {
        if (isSuccess) return

        val cause = exceptionOrNull()
        if (cause != null) throw cause
    }

    /**
     * Accepts a data frame only if its number is above the last one received and records it as the
     * new high mark. Example: with 5 recorded, frame 6 is accepted quietly, frame 8 is accepted
     * after a gap warning, and frame 5 or 4 is rejected as already seen.
     */
    private fun checkSequence(frame: DataFrame): Boolean {
        val salt = 127334782620961L.toInt()
        // A gap is only warned about, not refused; the frame can still pass the check below.
        if (remoteConfirmedNumber.get() + 1 != frame.messageNumber) {
            SessionLog.logger.warn(
                name + decrypt(1887145860 + (-24009).toChar().code, 1887145860 + (-23742).toChar().code, salt) +
                    sessionId +
                    decrypt(1887145860 + (-24064).toChar().code, 1887145860 + (-7367).toChar().code, salt) +
                    (remoteConfirmedNumber.get() + 1) +
                    decrypt(1887145860 + (-24063).toChar().code, -1887145860 + -(-10072).toChar().code, salt) +
                    frame.messageNumber
            )
        }
        // Moving the mark to the frame's number means every later sendBytes call confirms up to
        // this frame.
        if (remoteConfirmedNumber.get() < frame.messageNumber) {
            SessionLog.logger.trace {
                name + decrypt(1887145860 + (-24062).toChar().code, -1887145860 + -(-21269).toChar().code, salt) +
                    remoteConfirmedNumber.get() +
                    decrypt(1887145860 + (-24061).toChar().code, -1887145860 + -(-19142).toChar().code, salt) +
                    frame.messageNumber
            }
            remoteConfirmedNumber.set(frame.messageNumber)
            return true
        } else {
            SessionLog.logger.warn(
                name + decrypt(1887145860 + (-24068).toChar().code, 1887145860 + (-27049).toChar().code, salt) +
                    remoteConfirmedNumber.get() +
                    decrypt(1887145860 + (-24067).toChar().code, 1887145860 + (-6233).toChar().code, salt) +
                    frame.messageNumber +
                    decrypt(1887145860 + (-24066).toChar().code, 1887145860 + (-7997).toChar().code, salt)
            )
            // Returning false tells the caller not to process the payload again.
            return false
        }
    }

    /**
     * Returns true only for a new data frame whose payload the caller should process. Ack frames
     * and unexpected types return false.
     */
    fun handleFrame(frame: Frame): Boolean {
        val salt = 131389747359688L.toInt()
        SessionLog.logger.trace {
            name + decrypt(-1892126520 + -(-6801).toChar().code, -1892126520 + -(-26305).toChar().code, salt) +
                sessionId +
                decrypt(-1892126520 + -(-6800).toChar().code, -1892126520 + -(-19440).toChar().code, salt) + frame
        }
        return when (frame) {
            is AckFrame -> false
            is DataFrame -> {
                // The peer's confirmation is applied before the sequence check, so even a
                // duplicate frame still releases our queued frames.
                onDataReceived(frame)
                val isProcessed = checkSequence(frame)
                SessionLog.logger.trace {
                    name + decrypt(-1892126520 + -(-6802).toChar().code, 1892126520 + (-11787).toChar().code, salt) +
                        isProcessed
                }
                isProcessed
            }
            else -> {
                SessionLog.logger.warn(
                    decrypt(-1892126520 + -(-6803).toChar().code, 1892126520 + (-16304).toChar().code, salt) + frame
                )
                false
            }
        }
    }

    private fun onDataReceived(frame: DataFrame) {
        SessionLog.logger.trace {
            decrypt(584965410 - 4659, -584965410 - -20711, 27995181788788L.toInt()) + frame
        }
        discardConfirmed(frame.confirmedNumber)
    }

    /**
     * Called only from the pump while it holds writeMutex, so queue order matches the order frames
     * leave the channel.
     */
    private fun enqueue(frame: DataFrame) {
        SessionLog.logger.trace {
            name + decrypt(988792080 + (-13820).toChar().code, 988923150 - (-12044).toChar().code, 26659850873763L.toInt()) +
                frame
        }
        frameQueue.offer(frame)
        pendingBytes.addAndGet(frame.size.toLong())
    }

    /**
     * Keeps pendingBytes in step with the queue. Callers reach it only after seeing a non-empty
     * queue.
     */
    private fun dequeueFrame(): DataFrame {
        val dataFrame = frameQueue.poll()
        pendingBytes.addAndGet(-dataFrame.size.toLong())
        return dataFrame
    }

    /**
     * Returns the oldest unconfirmed frame without removing it.
     */
    private fun peekFrame(): DataFrame = frameQueue.peek()

    private fun clearTransports() {
        currentTransport.set(null)
        lastTransport.set(null)
    }

    /**
     * Runs the reconnect handshake. It sends an ack with our last received number, expects a
     * ResendFrame naming the last frame the peer holds, drops everything up to it, and then writes
     * the rest of the queue under writeMutex. It returns early, with lastTransport left set, if
     * the transport changes or the coroutine is cancelled mid-replay.
     */
    suspend fun writeFrames(originalTransport: ClientInfo) {
        val salt = 138271974069018L.toInt()
        SessionLog.logger.info(name + decrypt(-203027430 - 5218, -203027430 - 16580, salt) + frameQueue.size)

        // Tells the peer where to resume its own replay before we wait for its reply.
        sendFrame(FrameCodec.createAck(remoteConfirmedNumber.get()))
        // Any other control frame fails with IllegalStateException, which aborts the handshake
        // before the queue is touched.
        val frameToResend = receive().let {
            check(it is ResendFrame) {
                decrypt(-203027430 - 5219, 203027430 + 5094, salt) + it
            }
            SessionLog.logger.debug {
                name + decrypt(-203027430 - 5220, -203027430 - 3340, salt) + it.messageToSend
            }
            it
        }

        // Example: with frames 3, 4 and 5 queued and messageToSend 4, frames 3 and 4 are removed
        // and only 5 is replayed.
        discardConfirmed(frameToResend.messageToSend)

        // Locked after the handshake so the pump blocks here and its new frames join the queue
        // behind the replay instead of overtaking it.
        writeMutex.lock()

        try {
            // The index shown in the log is the position in the queue, not the frame's message
            // number.
            frameQueue.forEachIndexed { index, clientFrame ->
                SessionLog.logger.debug {
                    val frameNumber = index + 1
                    name + decrypt(-203027430 - 5221, 203027430 + 32032, salt) + frameNumber +
                        decrypt(-203027430 - 5222, 203027430 + 19036, salt) + sessionId +
                        decrypt(-203027430 - 5223, 203027430 + (-31858).toChar().code, salt) + clientFrame
                }
                // Returns from writeFrames itself, not just this lambda, when setTransport has
                // swapped in a newer transport; the finally block still releases the mutex.
                if (currentTransport.get() != originalTransport) return@writeFrames

                // A cancelled coroutine stops the replay the same way, leaving lastTransport set
                // so frames keep queueing.
                if (!coroutineContext.isActive) return@writeFrames

                // A failure on one frame is logged and the loop goes on with the next, so a single
                // bad frame does not stop the replay.
                runCatching { deliverFrame(clientFrame) }.getOrLogException(SessionLog.logger)
            }
            // Clear the pending transport only if it was not replaced meanwhile
            lastTransport.compareAndExchange(originalTransport, null)
        } finally {
            writeMutex.unlock()
        }

    }

    /**
     * Removes queued frames the peer has confirmed, assuming the queue is in ascending message
     * order. Example: queue 3, 4, 5 with confirmed 4 removes 3, then 4, and stops. Confirmed 0
     * removes nothing because the head is already above it.
     */
    private fun discardConfirmed(remoteFrameConfirmedNumber: Int) {
        val salt = 56404012029344L.toInt()
        // An empty queue, or one emptied while looping, simply ends the loop.
        while (frameQueue.size > 0) {
            val first = peekFrame()

            // The confirmed frame is the last one that can go, so the method stops here.
            if (first.messageNumber == remoteFrameConfirmedNumber) {
                dequeueFrame()
                return
            }

            // Older frames are implied by the confirmation of a later one and are dropped as well.
            if (first.messageNumber < remoteFrameConfirmedNumber) {
                SessionLog.logger.trace {
                    name + decrypt(-1793430810 + -(-18004).toChar().code, -1793430810 + -(-18273).toChar().code, salt) +
                        sessionId +
                        decrypt(-1793430810 + -(-17957).toChar().code, 1793430810 + (-9529).toChar().code, salt) +
                        remoteFrameConfirmedNumber +
                        decrypt(-1793430810 + -(-17956).toChar().code, -1793430810 + -(-24946).toChar().code, salt) +
                        first.messageNumber +
                        decrypt(-1793430810 + -(-17950).toChar().code, 1793430810 + (-32197).toChar().code, salt) +
                        remoteFrameConfirmedNumber
                }
                dequeueFrame()
            } else {
                SessionLog.logger.trace {
                    name + decrypt(-1793430810 + -(-18004).toChar().code, -1793430810 + -(-18273).toChar().code, salt) +
                        sessionId +
                        decrypt(-1793430810 + -(-17967).toChar().code, 1793430810 + (-23445).toChar().code, salt) +
                        remoteFrameConfirmedNumber +
                        decrypt(-1793430810 + -(-17966).toChar().code, -1793430810 + -(-13953).toChar().code, salt) +
                        first.messageNumber +
                        decrypt(-1793430810 + -(-17950).toChar().code, 1793430810 + (-32197).toChar().code, salt) +
                        remoteFrameConfirmedNumber
                }
                // The head is newer than the confirmation, so this frame and all after it must
                // stay for a resend.
                break
            }
        }
    }

    /**
     * Holds the table of log and message texts that decrypt reads; it is built once when the class
     * loads.
     */
    companion object {
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            // The table has 53 slots, filled in order; decrypt later reads them by index.
            val strings = arrayOfNulls<String>(53)
            var count = 0
            var source = "\u00ff\u00c4\u001f\u001d\u00c8\u00e0\u00dd\u00b0\u0001\u00ff\u0008\u00d7\u0002T{\u00d1Z\u00d0A\u0014\u00c5\u0002\u0016{\u0099Z\u00d9A\u00a8\u009a_-\u0084\u0085\u0086\u00b0\u00c4\u00df\u00964\u0012\u00cf\u00f1\u000e\u00f4m/;\u00d6c\u0000>]\u008c\u009d%l\u0001e\u0001\u00ff\u0001\u00ff\u0001\u00ff\u001b'H\u009aS\u00c5?e\u00f2\u0090\$z%^\u00af2\u008bB\u0011&0\u00bd\u00bc\u00fc\u00ceth \u0004sM\u00dc\u008a"
            var sourceLength = source.length
            // The first text part starts with an 8-character segment decoded with key 34; the
            // second part uses 9 and key 31.
            var segmentLength = 8
            var position = -1
            var key = 34
            var lastPart = false
            // Each segment is prefixed by its length; the text is stored in two parts with different keys
            while (true) {
                // position points at a length character, so this step moves it to the first
                // character of the segment.
                position++
                val chars = source.substring(position, position + segmentLength).toCharArray()
                var j = 0
                do {
                    // Each character is XORed with the key combined with a mask that repeats every
                    // 7 characters; for example, j = 8 uses the mask for remainder 1.
                    val mask = when (j % 7) {
                        0 -> 79
                        1 -> 116
                        2 -> 107
                        3 -> 105
                        4 -> 36
                        5 -> 12
                        else -> 34
                    }
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                // After the segment, the character at position gives the next segment's length,
                // and the loop goes on until the current text part runs out.
                position += segmentLength
                if (position < sourceLength) {
                    segmentLength = source[position].code
                    continue
                }
                // When the first part is used up, the same loop goes through the second part with
                // its own starting length and key, then stops.
                if (lastPart) break
                source = "\u0010\u00d2-\u001b\u00eb#l\u00a9\u00e3\u0001\u00b5\u0014\u0092\u00c2m0\u00b5\u000b\$-\u0003\u00ba\u008d3\u00f9l\u00af\u00c6\u00dd\u0008_\u00f4\u0001D\u0015N\u0004\u00f6\u00c4\u00c7#\u001dw\u00a4y\u00f3\u009e\u0088\u00df\u00e8fK7zq\u00b7\u001fb\u00c6nzj\u008f\u00aa\u00a9\u0007\u00a2r\u00e5\u00bd\u00ad\u00e4\u008f3\u007f\u0083\u0090\u00adv\u00b2\u00e1ee\u00988j4\u0091\u001aE\u00e0\u00d9F\u00d1\u00b9\u0006\u00ba-\u00f5W\u00823\$\u001f)k\u00efMpQ\u00bb\u00b0\u00c2\\\u00c5\u0011\u00f5U\u00cf\u00f0\u0013o^`&\u00eae\u00b8\u0003\u00c7\u00a0/p\u0001\u00c2\u0001\u00c2\n\u0013;\u00099\u009f\u00d3f\u00c5\u0092/\u0009kv8\u0083y\u00fc]W\u008e\u000f\u0009i\u00cb\u00fb\u00a5v\u0002EI\u0080\u00f9\u00f4\u00ca>\u0082\u0012\u00e0xyBQ\u00c4XJop\u00d8\u00d1\u00b9\u00dd\u001e\u00e9N\u00ee\"\u00f3\u00db\u0019-\r_\u0089\u00b8\u0011\u00af\u00f9\u00fd\u0088{\u00c6k{ A\u008bL\u00907`\u000b\u00f6f\u00fd\u00a8\u00f4'wJ)\u000bh\u0081KjX0\u00c6\u0015\u00def\u00dc\u0009\u0003\u00ba5\u001a\u00d8\u00cfi1\u0008\u0013\u0091CU2\u009b;\u00bet\u00d1@=\u008d?(\u00f4\u00e8e\u00f5\u00d1.j\u008d(\u00fc{\u0013\u001d\u00b0\u00c8#\u00d5s\u00f9u\u0089\u00c2\u00d8bd=\u008ep\u00d5\u00ad\u00ed\u009f%\u0014\u00c0\u00d54\u009f\u00e0\\JO\u0099\u0004\u007fQL8\u00dbY\u00e2I \u00da6<\u009c\u00b6\u00ee\u001b\u00cee\u0017\u00abg\u00edu\u00aeC.\u009a\u00ed\u00c4Yq^B\u00cd@\u000e\u00ccV\u00c4o\u00f5\u0015\u00da\u00f0\u009d)\u00dc\u00d3\u0097\u0083o&\u0016\u00ca^\\U!k\u001e\u0004\u00ed\u0012\u0009\u008b*\u0001\u001f\u00fb\u0084Q\u00d0\u00cc\u0011:\u0090!U(eB#\u00ee\u0084/\u00abn\u00e4\u00aexK\u0006m\u0098\u00e8CW\u0017\u001d@\u0010=\u00af\u00f5\u00e3\r0&\u0019;\\b\u00f8'wss\u008a}\u00b28\u00c6\u0090\u0099\u00f1+5\u00f5\u0004\u0010\u00f47_\u0012W\u009e\u00d1\u00de\u00e2}PV\u0097\u009cZ\u00cf\u00fe\u00f7\u00168\u00f7\u00c6\u001brm\u00eb\u00f7\u0092\u009f\u00d1\u007f\u0098xs\u00ecx\u0096\u0015\u00fe=\u0092Z\u00c3\u00bdU\u00c6\u00b9V\u00c0\u00b5\u0001\u00ca.\u0093\u00f6M\u008a\u00b0\u00ff\u00e1\u001d8\u00afN\u00a7\u00deG\u00b4 \u00cb^\u0018\u00ff\u00b4\u009b\u00c1_\u001d\u008d\u000c\u00e7E \u000c\u00c7e\u001fX}x8\u009a\u00e4E\u0097\u00b2\u008d\u00db\u0097\u001d\u009cTp\u0083\u00a6\u0010\u00e4\u00ae\u00b9\"(\u00ce\u0099\u00cc\u00ad&f\\\u00f7\u0000oc\u0009\u00fe\u00d3\u00a4\u00ec1\r\u001d\u00d1\u00e2\u0005\\\u00ae\u00bf\u00c4\u0080\u00a3W\u00bf\u0085C\u00a6\u00c5]i\u00e6SP\u0018\u008b&s\u009d\u00e2\u00a1\u008e\u00ef\n;\u0008XU\u0012\u0004\u00b5b\u00b2\u000c\u000b\u00ef\u00f0\u00c1\u00a7Th\u00be\u0085o\u00bc\u00dc\u0002n1\u0001\u00c2\u000c\u0013\u00b9\u0002g\u0094\u00d5\u0002P\u00a5-\u000b\u00f9\r]A\u0083\u00b4\u0089\u00ba5\u001e<v\u00cdS\u0084\u000c\u008f\u00e7\u0091\u00ac\u00e6\u00acL\u007fl\u00c82E\r5\u00f2\u0099&?\u00a3\u00e3=\u00e6\u0012\u0096\u00df\u00ef\u0009\u00b0\nE\u000b'\u0012\u0012\u00d8g"
                sourceLength = source.length
                segmentLength = 9
                position = -1
                key = 31
                lastPart = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(53)
        }

        // Decodes an entry of the encoded string table once and caches the result
        private fun decrypt(id: Int, seed: Int, salt: Int): String {
            // Folds id and salt into a table index; masking with 0xffff keeps it non-negative, and
            // it must fall within the 53 filled slots.
            val index = (id xor salt xor 0x6485) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The low byte of the entry's first character picks a shift from this table, and
                // values above 254 fall back to 112.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 104; 1 -> 63; 2 -> 235; 3 -> 143; 4 -> 41; 5 -> 94; 6 -> 195; 7 -> 211; 8 -> 25; 9 -> 92
                    10 -> 201; 11 -> 26; 12 -> 148; 13 -> 203; 14 -> 140; 15 -> 175; 16 -> 128; 17 -> 162; 18 -> 214; 19 -> 134
                    20 -> 27; 21 -> 254; 22 -> 33; 23 -> 80; 24 -> 139; 25 -> 1; 26 -> 204; 27 -> 129; 28 -> 228; 29 -> 43
                    30 -> 147; 31 -> 85; 32 -> 61; 33 -> 216; 34 -> 252; 35 -> 144; 36 -> 165; 37 -> 110; 38 -> 167; 39 -> 96
                    40 -> 66; 41 -> 225; 42 -> 145; 43 -> 232; 44 -> 255; 45 -> 242; 46 -> 19; 47 -> 109; 48 -> 206; 49 -> 163
                    50 -> 127; 51 -> 32; 52 -> 14; 53 -> 71; 54 -> 62; 55 -> 250; 56 -> 230; 57 -> 146; 58 -> 49; 59 -> 22
                    60 -> 182; 61 -> 239; 62 -> 106; 63 -> 197; 64 -> 3; 65 -> 48; 66 -> 238; 67 -> 200; 68 -> 7; 69 -> 88
                    70 -> 124; 71 -> 218; 72 -> 219; 73 -> 172; 74 -> 151; 75 -> 87; 76 -> 212; 77 -> 82; 78 -> 184; 79 -> 193
                    80 -> 35; 81 -> 37; 82 -> 247; 83 -> 54; 84 -> 56; 85 -> 155; 86 -> 108; 87 -> 153; 88 -> 244; 89 -> 52
                    90 -> 73; 91 -> 28; 92 -> 205; 93 -> 215; 94 -> 159; 95 -> 169; 96 -> 160; 97 -> 136; 98 -> 253; 99 -> 202
                    100 -> 158; 101 -> 130; 102 -> 178; 103 -> 241; 104 -> 208; 105 -> 177; 106 -> 76; 107 -> 209; 108 -> 226; 109 -> 152
                    110 -> 199; 111 -> 29; 112 -> 137; 113 -> 161; 114 -> 170; 115 -> 198; 116 -> 8; 117 -> 102; 118 -> 237; 119 -> 187
                    120 -> 138; 121 -> 194; 122 -> 135; 123 -> 23; 124 -> 234; 125 -> 156; 126 -> 0; 127 -> 103; 128 -> 157; 129 -> 115
                    130 -> 50; 131 -> 40; 132 -> 11; 133 -> 89; 134 -> 114; 135 -> 248; 136 -> 100; 137 -> 18; 138 -> 227; 139 -> 69
                    140 -> 236; 141 -> 98; 142 -> 20; 143 -> 38; 144 -> 174; 145 -> 133; 146 -> 78; 147 -> 13; 148 -> 74; 149 -> 65
                    150 -> 45; 151 -> 123; 152 -> 126; 153 -> 116; 154 -> 179; 155 -> 181; 156 -> 249; 157 -> 217; 158 -> 107; 159 -> 190
                    160 -> 251; 161 -> 36; 162 -> 142; 163 -> 2; 164 -> 101; 165 -> 220; 166 -> 81; 167 -> 59; 168 -> 154; 169 -> 75
                    170 -> 47; 171 -> 166; 172 -> 125; 173 -> 90; 174 -> 31; 175 -> 44; 176 -> 91; 177 -> 9; 178 -> 173; 179 -> 30
                    180 -> 223; 181 -> 119; 182 -> 192; 183 -> 58; 184 -> 243; 185 -> 15; 186 -> 67; 187 -> 246; 188 -> 16; 189 -> 86
                    190 -> 180; 191 -> 185; 192 -> 39; 193 -> 240; 194 -> 12; 195 -> 105; 196 -> 210; 197 -> 149; 198 -> 221; 199 -> 79
                    200 -> 113; 201 -> 60; 202 -> 10; 203 -> 245; 204 -> 77; 205 -> 176; 206 -> 5; 207 -> 122; 208 -> 117; 209 -> 231
                    210 -> 189; 211 -> 164; 212 -> 120; 213 -> 224; 214 -> 55; 215 -> 68; 216 -> 72; 217 -> 168; 218 -> 121; 219 -> 6
                    220 -> 83; 221 -> 42; 222 -> 191; 223 -> 64; 224 -> 222; 225 -> 131; 226 -> 171; 227 -> 51; 228 -> 183; 229 -> 97
                    230 -> 53; 231 -> 99; 232 -> 196; 233 -> 132; 234 -> 229; 235 -> 233; 236 -> 111; 237 -> 34; 238 -> 70; 239 -> 141
                    240 -> 93; 241 -> 207; 242 -> 46; 243 -> 17; 244 -> 188; 245 -> 186; 246 -> 84; 247 -> 150; 248 -> 118; 249 -> 24
                    250 -> 4; 251 -> 213; 252 -> 21; 253 -> 57; 254 -> 95
                    else -> 112
                }
                // Two starting keys come from seed XOR salt: the low byte for even positions and
                // the next byte for odd ones, each reduced by the shift. A negative result wraps
                // by 256; for example, 10 − 20 gives 246.
                val mixed = seed xor salt
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // After each character is decoded, its key is rotated right by 3 within 8 bits and
                // XORed with the decoded character, so every output depends on all earlier
                // characters at the same parity.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Caches the decoded text, so later calls with the same index skip the work.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
