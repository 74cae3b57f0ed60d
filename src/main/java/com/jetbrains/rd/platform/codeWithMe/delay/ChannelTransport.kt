/*
 * Sends and receives length-prefixed frames over a byte channel: each frame goes out as a 4-byte
 * size followed by its packet bytes, and is read back the same way before FrameCodec decodes it.
 * There are two ways to read. start() launches a daemon reader thread whose loop fires each
 * decoded frame on frameSignal and reports failures that are not filtered out on errorSignal.
 * awaitFrame() instead reads a single frame on the IO dispatcher, and is allowed only while no
 * reader thread is set. Ending the constructor's lifetime stops the reader thread, and the read
 * loop closes the channel when it finishes.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.connection.socket.NamedEntity
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.FrameCodec
import com.jetbrains.rd.platform.codeWithMe.ui.WireStats
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.atomic.AtomicReference

/**
 * Acts as both the frame sink (onFrame writes) and the frame source (advise, onFailure, start,
 * awaitFrame) for one channel.
 */
class ChannelTransport(lifetime: Lifetime, private val channelName: String, private val channel: ByteChannel) : FrameListener, NamedEntity {
    /**
     * The name is a decoded prefix joined to channelName, and it starts every log line and error
     * message this class produces.
     */
    override val name: String = decryptString(1588825452, 1588851894, 92936091183327L.toInt()) + channelName
    /**
     * Fired from the reader thread, so handlers added through advise run on that thread, one frame
     * at a time.
     */
    private val frameSignal = Signal<Frame>()
    /**
     * Fired only from the catch-all branch of readLoop, so a single loop run fires it at most
     * once.
     */
    private val errorSignal = Signal<Throwable>()
    /**
     * Null before start() and again after stop(); awaitFrame() requires it to be null.
     */
    private val readerThread = AtomicReference<Thread?>()

    /** Bytes this transport wrote and read, for the wire stats of the UI. */
    val stats = WireStats(channelName)

    companion object {
        // Strings are kept encoded; the table is unpacked once and each entry is decoded on first use.
        private val chunkMasks = intArrayOf(104, 83, 50, 61, 4, 10, 96)

        // Each blob is a run of chunks. The first chunk's length is given, and the character after
        // each chunk gives the next chunk's length. count carries across both calls, so the
        // entries fill the 43 slots in order.
        private val encryptedStrings: Array<String?> = arrayOfNulls<String>(43).also { strings ->
            var count = 0
            fun unpack(blob: String, firstLength: Int, key: Int) {
                var offset = -1
                var length = firstLength
                while (true) {
                    // offset starts at -1 so the first increment lands on 0. Every later increment
                    // skips the length character just read.
                    offset++
                    val chars = blob.substring(offset, offset + length).toCharArray()
                    for (i in chars.indices) {
                        // Each character is xored with the call's key combined with a mask that
                        // cycles every 7 positions.
                        chars[i] = (chars[i].code xor (key xor chunkMasks[i % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    offset += length
                    if (offset >= blob.length) break
                    length = blob[offset].code
                }
            }
            unpack("\u008c\u00b7\u00e2\u00edR\\\u00e6\u00ee\u0001\u008c\u0001\u008c", 8, 64)
            unpack("\u0092\u0098(\u00ec\u0083\u0019\u0018\u00fcPF\u0001\u00b8\u0012&\u00bf@)\u001d\u00b8?\u00e7\u00c1\u00d4\u00c3\u00e9~\u000f\u00fc\u00e2\u0018S\u0006\u0092L\u00ca~\u00d2\u0011\u001e6\u0095OqZZ\u0097W\u00be\u00ad2m\u0083P\u00daJV+\$\u00f9\u00cf\u00c4\u00bc\u00f0l!\u0096\u00cc\u001a&\u001d\u0018j\u0090+\u00fb\u001a\u00857^\u00f4\u00c4\u00ab\u0099\u009f\u00a8fO\u00f5\u00b8)F\u0094\u009f\u00fbERS\u00c6\u0009\u0001\u00b8\u0001\u00b8\u0001\u00b8\u0010{6\u00fa\u0017o\u008c\u00a2\u00d6\u00d2\u009c\u000ej\u00cb\u00fa\u0082` \u008c\u00f7\u00112\u00b9\u00dd\u00fa\u00cas\u00cc\u00bf\u00a9\u00993u\u0089\u00c9\\\u00c9\u00bc\u00b1\u00a3\u00eaX{\u00ffV\u00ee:\u00beM\u0093\u0009wTlfU\u0009W\u008b\u00af\r\u001f\u00a4\u00c9h\u00a9\u00ba\u0094\u00c5j\u00d0\u00c88\u00a7\u0018\u0084\u00c5ZT\u00aep\u00e7G\u00b0p\u00f3\u0089\u00adv\u00cb_tcfG^\u00027\u001b8\u00d6\u00933/\u00e7\u00b0n*9\u00a8j\n[\u009d\u0015\u00ac\u00afDI\u00e6e\u0094[i\u0015\u00e7\u00f9\u0010\u00f0*\u0097\u001e\\s\u00ac\u0006qX.\u009b\u0008\u0080\u0087\u00e2Q\u0082\u00d9\u00d0\u0083@\u0085\u00b1\u0095\u00b7\u00bcr\u001a\u00e0*\u00c7\u00a4.\u00c8\u00fc\u000c\u00f5\u00ad\u0091E\u0005 \u0094\u00d8\u00b2~)\u00d3\u00bcMd\u00a7pd\u001d\u0094DYu\u00fcf\u00d8\u00bb\u00d3\u0017\u009d\u00f7\"h~\"K\u00a1w\u00bb\u0013\u00b8o\u00d6k4\u00f1\u00cd\u00c5\u0016d\u00d6Z679\u0003\u00d0I\u00fe\u001c\u00c8\u0082\u00c8\u00d2\u0094\u007f\u0085\u001a\u0080x\u00d6\rUat\u00d7\u00fd\u00fc\u008d\u00ac\u00ae\u001d\u001f:\u00a1\u0012\u00e7\u00cfn0\u0007\u0003\u001dy\u00ef\u00a2\u001cs\u0091\u00d1\u00ac\u0013}{\u0001\u00b8&[O\u00a0\u0014\u00c3J?>/\u00a7\u0002\u00e1\u00d1\u00aa\u0000q\u008f\u00b4\u0083\u00b8K\u000cd@\n\u00e6\u00dd\u0097@\u00b7k\u0019w\u00ad\u00b9\u0001\u00b3\u00f0\u0013>zC\u00bd|\u0086*\"<h\u00a4\u00e3\u00087\u00fa\u00a3<\u009b\u009d\n\u0003_\u00ab\u0016\u00bf\u001f\u001f'V\u0002\u0019\u0012\u001a\u00cai\u00c0\u00a4\u00a2\u00d0\u00d0?\u001b\u0015\u0099~l\u008f\u0080\u0086\u00f8\u00f5\u008f\u009fC&\u00e6\u0010R\u00c1\u0080\u00d4\u00f5`\u008cE\u00dd\"F\u0080\u00173h]\u0018&\u00c4\u000ct\"b\u00b7\u00c0\u001b\u00bd\\\u00e8\u00a5\u00ee\u00fb4%n\u00a6\u00ca\u00a1\u0015\u00cc\u00c3\u001b-@o\u00e4\u0008f3\u0085*/\u00a5\u0099\u00ce\u00f9&\u00e2\u0000\u0014p\u001fX^\u00a5-\u00df\u00d2E\u0006\u000eLP\u00c3\u00a2\u00db\u001d[\u0087\u00ef\u0000\u00e8\u007f\u009d\u00d5C5\u00f5\u00d8a\u00ba\u00b6\u00be\u00bca\u00b1\u0092\u00ad\u00cbt~'H\u00f2N \u0014\u0092L\u0098e\u00f6V\u00ec\u0083\u00d1\u00e0\u00dd\u0094*\u0000-\u00ec,\u009f&:\u0010r\u0002\u0095\u00a1dh\u00b5\u0018\u00dc/\u00b4\u0015\u00a1*\u0000\u0099\u0019\u0011O\u00ab*\u00c61\u0004:\u00cc\ru\u00dfT[\u0091\u00b2\u00f3\u00e2\u00ae\u0086*H\u00a1\u00914\u0010#?\u00e0\u0017\u0009\u009d\u00a1\u0089\u00cb\u00b1\u0017\u00af\u0094j\u00b2 \u0010\u00bf\u0009w`\u0090\u009b\u00b5\u00c6\u00867\u00df\u008f\u00ed\u00a4\u00c2X\u001d\u00ff\u00812\u00d7@v\u00ab\u000f\u00cd\u0099~\u0015q\"\u00bc\u00bc\u00ff\u0012\u00dd\u00fc\u00fb\u0009\u0019\u00c5\u00bf\u0093\u001en\u00f9\u0015\\+A\u0089\u00dc\u00c0\u008d=A\u00f6\u00a6\u00e5n\u00e3\u00dd\u00f8O!\u00efu\u000e\u0011&\u008dI|\u00033\u0009\u0096\u0007\u00ff\u0001)|\u001c\u009a\u00e9\u007f\u0007\u00ddZ\u00b8\u00b2H\u0011\u00e7\u0007\u0008\u0090\u0005\u00fa\u000e-\u00fb", 10, 116)
        }

        // Caches decoded results under the same index as encryptedStrings, so each entry is
        // decoded once.
        private val decryptedStrings = arrayOfNulls<String>(43)

        // Holds 256 entries, so any value masked with 0xff can index it.
        private val stringKeyTable = intArrayOf(
            20, 17, 48, 151, 96, 100, 78, 99, 125, 35,
            160, 247, 31, 243, 97, 16, 204, 157, 12, 224,
            198, 110, 117, 94, 128, 191, 28, 70, 8, 147,
            60, 80, 254, 211, 138, 114, 184, 238, 244, 57,
            139, 127, 98, 153, 71, 190, 30, 178, 173, 51,
            95, 248, 64, 177, 58, 4, 214, 25, 202, 90,
            11, 162, 131, 43, 32, 212, 225, 76, 182, 159,
            26, 167, 120, 112, 5, 187, 255, 132, 221, 84,
            66, 56, 6, 155, 145, 186, 245, 86, 252, 29,
            54, 171, 10, 206, 164, 121, 46, 229, 109, 44,
            92, 73, 13, 150, 119, 113, 188, 210, 249, 166,
            82, 220, 236, 87, 7, 185, 240, 172, 3, 175,
            63, 130, 106, 49, 81, 170, 146, 59, 108, 183,
            161, 228, 61, 230, 41, 169, 89, 234, 118, 88,
            53, 14, 143, 213, 9, 223, 115, 33, 203, 91,
            201, 23, 174, 181, 233, 107, 250, 129, 219, 21,
            231, 111, 83, 192, 124, 239, 74, 179, 156, 215,
            47, 38, 105, 103, 65, 45, 37, 93, 200, 102,
            67, 69, 152, 235, 72, 197, 2, 52, 163, 176,
            27, 154, 77, 40, 242, 135, 196, 104, 1, 24,
            195, 0, 116, 85, 149, 137, 237, 158, 75, 253,
            246, 68, 36, 194, 133, 79, 19, 50, 199, 241,
            18, 140, 15, 123, 62, 55, 141, 227, 251, 207,
            218, 122, 232, 39, 222, 134, 168, 22, 209, 226,
            205, 144, 34, 165, 42, 180, 208, 189, 101, 216,
            217, 136, 142, 193, 148, 126
        )

        private fun decryptString(id: Int, salt: Int, key: Int): String {
            // The slot comes from id xor key xor a fixed constant, cut to 16 bits. It must land
            // below 43, or the array lookups throw.
            val index = (id xor key xor 0x25b0) and 0xffff
            decryptedStrings[index]?.let { return it }
            val chars = encryptedStrings[index]!!.toCharArray()
            // The first encoded character selects a shift that both running keys subtract.
            val shift = stringKeyTable[chars[0].code and 0xff]
            val mixed = salt xor key
            // The low byte and the next byte of salt xor key seed the even and odd keys. For
            // example, a low byte of 10 with a shift of 20 gives -10, which wraps to 246.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by 3 within 8 bits and then mixed with the
                    // character just decoded. Each position therefore depends on every earlier one
                    // of the same parity, so decoding must run front to back.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val result = String(chars).intern()
            decryptedStrings[index] = result
            return result
        }

        // The size prefix is read and written as a big-endian int, which is ByteBuffer's default
        // order.
        private const val HEADER_SIZE = 4
        // Frames up to 65536 bytes reuse a per-thread buffer; larger ones get a fresh allocation.
        private const val BUFFER_SIZE = 64 * 1024

        // Kept per thread, so the reader thread and IO dispatcher threads never share scratch
        // space. A returned slice stays backed by that thread's buffer.
        private val readBuffers: ThreadLocal<ByteBuffer> = ThreadLocal.withInitial(::createReadBuffer)
        private fun createReadBuffer() = ByteBuffer.allocate(BUFFER_SIZE)

        private val sendBuffers: ThreadLocal<ByteBuffer> = ThreadLocal.withInitial(::createWriteBuffer)
        private fun createWriteBuffer() = ByteBuffer.allocate(BUFFER_SIZE)

        // Runs when the constructor's lifetime ends. It stops the reader thread but does not close
        // the channel itself.
        private fun closeOnTermination(transport: ChannelTransport) {
            logger.info("${transport.name}${decryptString(528972861, -528946407, 132070773315990L.toInt())}")

            transport.stop()
        }

        private fun readLoop(transport: ChannelTransport) {
            val key = 119476846862155L.toInt()
            try {
                logger.info("${transport.name}${decryptString(-553370905, 553368602, key)}")
                while (true) {
                    // A channel found closed before a read ends the loop without an error.
                    if (!transport.channel.isOpen) {
                        break
                    }

                    val frame = transport.readFrame()
                    // readFrame returns null when the channel is closed or the 4-byte header could
                    // not be read in full.
                    if (frame == null) {
                        logger.info("${transport.name}${decryptString(-553370906, 553357953, key)}")
                        break
                    }

                    // Handlers run synchronously here, so the next frame is not read until they
                    // all return.
                    transport.frameSignal.fire(frame)
                }
                logger.info("${transport.name}${decryptString(-553370907, -553360011, key)}${transport.channel.hashCode()}${decryptString(-553370908, -553382027, key)}${transport.channel.isOpen}")
                // This half-second delay comes before the channel is closed. An interrupt during
                // it lands in the InterruptedException branch.
                Thread.sleep(500L)
            } catch (e: ClosedByInterruptException) {
                logger.info("${transport.name}${decryptString(-553370917, -553359803, key)}")
            } catch (e: InterruptedException) {
                logger.info("${transport.name}${decryptString(-553370918, 553370888, key)}")
            } catch (e: ClosedChannelException) {
                logger.info("${transport.name}${decryptString(-553370919, -553367315, key)}")
            } catch (e: NeedsReadException) {
                logger.info("${transport.name}${decryptString(-553370920, 553378155, key)}")
            } catch (e: Throwable) {
                val message = e.message
                logger.info("${transport.name}${decryptString(-553370913, 553355777, key)}$message")
                // A message containing the decoded marker is only logged. Anything else, including
                // a null message (null != true), is reported. Non-IO errors are also logged at
                // error level.
                if (message?.contains(decryptString(-553370914, -553378069, key)) != true) {
                    if (e !is IOException) logger.error("${transport.name}${decryptString(-553370915, -553355529, key)}$message", e)
                    logger.info("${transport.name}${decryptString(-553370916, -553364527, key)}$message")
                    transport.errorSignal.fire(e)
                }
            }
            // The channel is closed on every exit path, and any failure while closing is ignored.
            try {
                logger.info("${transport.name}${decryptString(-553370925, 553356463, key)}${transport.channel.hashCode()}${decryptString(-553370926, 553359966, key)}${transport.channel.isOpen}${decryptString(-553370927, -553368907, key)}${transport.channel.hashCode()}")
                transport.channel.close()
            } catch (e: Throwable) {
            }
        }
    }

    init {
        lifetime.onTermination { closeOnTermination(this) }
    }

    /**
     * Example: a 100-byte packet becomes a 104-byte frame that fits the per-thread buffer. A
     * 65533-byte packet needs 65537 bytes and gets its own allocation.
     */
    override fun onFrame(frame: Frame) {
        val key = 20888789013059L.toInt()
        val buffer = frame.buffer
        // Rewinding makes the whole packet, from 0 up to its limit, get sent no matter how far it
        // was read before.
        buffer.rewind()
        val packetSize = buffer.remaining()
        val frameSize = HEADER_SIZE + packetSize

        logger.trace { "$name${decryptString(-1931905034, 1931929511, key)}$packetSize${decryptString(-1931905035, 1931922046, key)}" }

        val frameBuffer = if (frameSize <= BUFFER_SIZE) {
            // The send buffer's own position is never moved, so the slice starts at 0. The limit
            // stops it at exactly this frame's length.
            sendBuffers.get().slice().apply { limit(frameSize) }
        } else {
            ByteBuffer.allocate(frameSize)
        }

        frameBuffer.apply {
            putInt(packetSize)
            put(buffer)
            // Rewinding puts the position back at 0 so writeAll sends the header and then the
            // packet.
            rewind()
        }

        // On a closed channel the frame is dropped with only a trace line, and stats do not count
        // it.
        if (!channel.isOpen) {
            logger.trace { "$name${decryptString(-1931905036, -1931910865, key)}" }
        } else {
            val isFinished = channel.writeAll(frameBuffer)
            // Bytes are counted before the completion check. An incomplete write then throws
            // IllegalStateException.
            stats.sentBytes.addAndGet(frameSize.toLong())
            if (!isFinished)
                error("$name${decryptString(-1931905029, 1931925959, key)}")
        }
    }

    override fun advise(lifetime: Lifetime, handler: (Frame) -> Unit) = frameSignal.advise(lifetime, handler)

    override fun onFailure(lifetime: Lifetime, handler: (Throwable) -> Unit) = errorSignal.advise(lifetime, handler)

    override fun start() {
        val key = 75605907319917L.toInt()
        logger.trace { "$name${decryptString(1597999569, -1598008144, key)}" }
        // The channel must be open, or start() throws IllegalStateException.
        if (!channel.isOpen) error("$name${decryptString(1597999568, -1598025516, key)}$channel${decryptString(1597999571, 1597997424, key)}")

        // The new thread is started and stored before the old value is checked, and a previous
        // non-null thread makes start() throw.
        readerThread.getAndSet(Thread {
            readLoop(this)
        }.apply {
            name = decryptString(1597999570, -1598020431, key) + channelName
            // As a daemon, the reader thread does not keep the JVM alive.
            isDaemon = true

            start()
        }).let {
            if (it != null) error("$name${decryptString(1597999565, 1598020669, key)}")
        }
    }

    override suspend fun awaitFrame(): Frame? {
        // A second reader would race the reader thread on the same channel, so this throws
        // IllegalArgumentException while one is set.
        require(readerThread.get() == null) { decryptString(1736857864, 1736854454, 99816776826025L.toInt()) }
        // The blocking read runs on the IO dispatcher, using that worker thread's read buffer.
        return withContext(Dispatchers.IO) {
            readFrame()
        }
    }

    private fun stop() {
        logger.info("$name${decryptString(-2128293880, 2128305623, 122816756512162L.toInt())}")

        // Clearing the reference before the join lets start() run again afterwards.
        val thread = readerThread.getAndSet(null)
        if (thread != null) ThreadUtil.gracefullyJoinThread(thread)
    }

    private fun readFrame(): Frame? {
        val key = 7755853344061L.toInt()
        if (!channel.isOpen) {
            logger.warn("$name${decryptString(-857601889, 857577065, key)}")
            return null
        }

        // Rewinding resets the position to 0, so the header slice and later slices begin at the
        // buffer's start.
        val buffer = readBuffers.get().apply { rewind() }

        // The slice is limited to 4 bytes, so only the size prefix is consumed from the channel.
        val isFinishedForReadPacketSize = channel.readAll(buffer.slice().apply { limit(HEADER_SIZE) })

        if (!isFinishedForReadPacketSize) {
            logger.warn("$name${decryptString(-857601890, 857583926, key)}")
            return null
        }
        buffer.rewind()

        // The int comes from bytes 0 to 3, which were just filled through the slice.
        val packetSize = buffer.int

        // A size below 0 or above 300,000,000 throws IllegalStateException. A size of 0 is allowed
        // and yields an empty packet.
        if (packetSize < 0) {
            throw IllegalStateException("$name${decryptString(-857601895, -857588292, key)}$packetSize")
        }
        if (packetSize > 300_000_000) {
            throw IllegalStateException("$name${decryptString(-857601896, 857603038, key)}$packetSize${decryptString(-857601893, -857594786, key)}")
        }

        // A packet up to 65536 bytes reuses the same buffer and overwrites the header bytes. A
        // 70000-byte packet gets a fresh buffer.
        val packetBuffer = if (packetSize <= BUFFER_SIZE) {
            buffer.rewind()
            buffer
        } else {
            ByteBuffer.allocate(packetSize)
        }

        // readAll must fill exactly packetSize bytes, or the read fails with
        // IllegalStateException.
        packetBuffer.slice().apply { limit(packetSize) }.apply {
            val isFinished = channel.readAll(this)
            if (!isFinished)
                error("$name${decryptString(-857601899, 857588249, key)}$packetSize")
        }

        packetBuffer.rewind()
        // The header's 4 bytes are counted together with the packet, matching what onFrame adds on
        // the sending side.
        stats.receivedBytes.addAndGet(HEADER_SIZE + packetSize.toLong())
        // The limit hides any leftover bytes from larger earlier packets in the shared buffer, so
        // the decoder sees only this packet.
        val notification = packetBuffer.slice().apply { limit(packetSize) }

        logger.trace { "$name${decryptString(-857601900, 857576625, key)}$packetSize" }

        return FrameCodec.decode(notification)
    }
}
