package com.jetbrains.rd.platform.codeWithMe.delay

import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.connection.socket.NamedEntity
import com.jetbrains.rd.platform.codeWithMe.connection.delay.frame.Frame
import com.jetbrains.rd.platform.codeWithMe.connection.delay.frame.FrameCodec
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

class ChannelTransport(lifetime: Lifetime, private val channelName: String, private val channel: ByteChannel) : FrameListener, NamedEntity {
    override val name: String = decryptString(1588825452, 1588851894, 92936091183327L.toInt()) + channelName
    private val frameSignal = Signal<Frame>()
    private val errorSignal = Signal<Throwable>()
    private val readerThread = AtomicReference<Thread?>()

    companion object {
        // Strings are kept encoded; the table is unpacked once and each entry is decoded on first use.
        private val chunkMasks = intArrayOf(104, 83, 50, 61, 4, 10, 96)

        private val encryptedStrings: Array<String?> = arrayOfNulls<String>(43).also { strings ->
            var count = 0
            fun unpack(blob: String, firstLength: Int, key: Int) {
                var offset = -1
                var length = firstLength
                while (true) {
                    offset++
                    val chars = blob.substring(offset, offset + length).toCharArray()
                    for (i in chars.indices) {
                        chars[i] = (chars[i].code xor (key xor chunkMasks[i % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    offset += length
                    if (offset >= blob.length) break
                    length = blob[offset].code
                }
            }
            unpack("", 8, 64)
            unpack("", 10, 116)
        }

        private val decryptedStrings = arrayOfNulls<String>(43)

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
            val index = (id xor key xor 0x25b0) and 0xffff
            decryptedStrings[index]?.let { return it }
            val chars = encryptedStrings[index]!!.toCharArray()
            val shift = stringKeyTable[chars[0].code and 0xff]
            val mixed = salt xor key
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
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

        private const val HEADER_SIZE = 4
        private const val BUFFER_SIZE = 64 * 1024

        private val headerBuffers: ThreadLocal<ByteBuffer> = ThreadLocal.withInitial(::createReadBuffer)
        private fun createReadBuffer() = ByteBuffer.allocate(BUFFER_SIZE)

        private val sendBuffers: ThreadLocal<ByteBuffer> = ThreadLocal.withInitial(::createWriteBuffer)
        private fun createWriteBuffer() = ByteBuffer.allocate(BUFFER_SIZE)

        private fun closeOnTermination(transport: ChannelTransport) {
            logger.info("${transport.name}${decryptString(528972861, -528946407, 132070773315990L.toInt())}")

            transport.stop()
        }

        private fun readLoop(transport: ChannelTransport) {
            val key = 119476846862155L.toInt()
            try {
                logger.info("${transport.name}${decryptString(-553370905, 553368602, key)}")
                while (true) {
                    if (!transport.channel.isOpen) {
                        break
                    }

                    val frame = transport.readFrame()
                    if (frame == null) {
                        logger.info("${transport.name}${decryptString(-553370906, 553357953, key)}")
                        break
                    }

                    transport.frameSignal.fire(frame)
                }
                logger.info("${transport.name}${decryptString(-553370907, -553360011, key)}${transport.channel.hashCode()}${decryptString(-553370908, -553382027, key)}${transport.channel.isOpen}")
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
                if (message?.contains(decryptString(-553370914, -553378069, key)) == false) {
                    if (e !is IOException) logger.error("${transport.name}${decryptString(-553370915, -553355529, key)}$message", e)
                    logger.info("${transport.name}${decryptString(-553370916, -553364527, key)}$message")
                    transport.errorSignal.fire(e)
                }
            }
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

    override fun onFrame(frame: Frame) {
        val key = 20888789013059L.toInt()
        val buffer = frame.buffer
        buffer.rewind()
        val packetSize = buffer.remaining()
        val frameSize = HEADER_SIZE + packetSize

        logger.trace { "$name${decryptString(-1931905034, 1931929511, key)}$packetSize${decryptString(-1931905035, 1931922046, key)}" }

        val frameBuffer = if (frameSize <= BUFFER_SIZE) {
            sendBuffers.get().slice().apply { limit(frameSize) }
        } else {
            ByteBuffer.allocate(frameSize)
        }

        frameBuffer.apply {
            putInt(packetSize)
            put(buffer)
            rewind()
        }

        if (!channel.isOpen) {
            logger.trace { "$name${decryptString(-1931905036, -1931910865, key)}" }
        } else {
            val isFinished = channel.writeAll(frameBuffer)
            if (!isFinished)
                error("$name${decryptString(-1931905029, 1931925959, key)}")
        }
    }

    override fun advise(lifetime: Lifetime, handler: (Frame) -> Unit) = frameSignal.advise(lifetime, handler)

    override fun onFailure(lifetime: Lifetime, handler: (Throwable) -> Unit) = errorSignal.advise(lifetime, handler)

    override fun close() {
        val key = 75605907319917L.toInt()
        logger.trace { "$name${decryptString(1597999569, -1598008144, key)}" }
        if (!channel.isOpen) error("$name${decryptString(1597999568, -1598025516, key)}$channel${decryptString(1597999571, 1597997424, key)}")

        readerThread.getAndSet(Thread {
            readLoop(this)
        }.apply {
            name = decryptString(1597999570, -1598020431, key) + channelName
            isDaemon = true

            start()
        }).let {
            if (it != null) error("$name${decryptString(1597999565, 1598020669, key)}")
        }
    }

    override suspend fun awaitFrame(): Frame? {
        require(readerThread.get() == null) { decryptString(1736857864, 1736854454, 99816776826025L.toInt()) }
        return withContext(Dispatchers.IO) {
            readFrame()
        }
    }

    private fun stop() {
        logger.info("$name${decryptString(-2128293880, 2128305623, 122816756512162L.toInt())}")

        val thread = readerThread.getAndSet(null)
        if (thread != null) ThreadUtil.gracefullyJoinThread(thread)
    }

    private fun readFrame(): Frame? {
        val key = 7755853344061L.toInt()
        if (!channel.isOpen) {
            logger.warn("$name${decryptString(-857601889, 857577065, key)}")
            return null
        }

        val buffer = headerBuffers.get().apply { rewind() }

        val isFinishedForReadPacketSize = channel.readAll(buffer.slice().apply { limit(HEADER_SIZE) })

        if (!isFinishedForReadPacketSize) {
            logger.warn("$name${decryptString(-857601890, 857583926, key)}")
            return null
        }
        buffer.rewind()

        val packetSize = buffer.int

        if (packetSize < 0) {
            throw IllegalStateException("$name${decryptString(-857601895, -857588292, key)}$packetSize")
        }
        if (packetSize > 300_000_000) {
            throw IllegalStateException("$name${decryptString(-857601896, 857603038, key)}$packetSize${decryptString(-857601893, -857594786, key)}")
        }

        val packetBuffer = if (packetSize <= BUFFER_SIZE) {
            buffer.rewind()
            buffer
        } else {
            ByteBuffer.allocate(packetSize)
        }

        packetBuffer.slice().apply { limit(packetSize) }.apply {
            val isFinished = channel.readAll(this)
            if (!isFinished)
                error("$name${decryptString(-857601899, 857588249, key)}$packetSize")
        }

        packetBuffer.rewind()
        val notification = packetBuffer.slice().apply { limit(packetSize) }

        logger.trace { "$name${decryptString(-857601900, 857576625, key)}$packetSize" }

        return FrameCodec.decode(notification)
    }
}
