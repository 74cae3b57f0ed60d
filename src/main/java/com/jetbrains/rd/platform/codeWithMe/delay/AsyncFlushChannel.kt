/*
 * Queues writes in memory and sends them to the wrapped channel from a dedicated daemon thread, so
 * callers of write return without waiting for the network. write puts each non-empty buffer on
 * pendingBuffers. The flush thread started in init takes the first buffer, sleeps for
 * flushInterval so later writes can accumulate, then drains the queue into one gathering write. A
 * failure stored by recordFailure is shared between threads: it stops the loop and is rethrown by
 * later write calls, and flush errors also close the wrapped channel. Reads go straight to the
 * wrapped channel through delegation, and ending the lifetime has the flush thread interrupted and
 * joined on a pooled executor.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.codeWithMe.connection.socket.NamedEntity
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit
import tlschannel.NeedsWriteException

/**
 * Channel wrapper that batches writes and flushes them asynchronously in the background.
 */
internal class AsyncFlushChannel<T>(
  private val lifetime: Lifetime,
  private val channelName: String,
  private val channel: T,
  private val flushInterval: Duration,
) : NamedEntity, ByteChannel by channel
  where T : ByteChannel, T : GatheringByteChannel {

  /**
   * Buffers waiting to be written to [channel] by the flush thread.
   */
  private val pendingBuffers: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()

  // Written by the flush thread and read by writers, so it is kept in an atomic reference. Once
  // non-null, it ends runFlushLoop and makes every write throw it.
  private val failure: AtomicReference<Throwable> = AtomicReference()

  override val name: String =
    decodeString(1209513960 + 61645, 1209645030 - 47263, 133170965563252L.toInt()) + channelName

  init {
    // Passed as the third argument to every decodeString call in this block, where it is mixed
    // with the other two arguments to pick the table slot and the character keys.
    val key = 133170965563252L.toInt()
    // The thread runs as soon as the object is built. Property initializers run in declaration
    // order, so pendingBuffers and failure already exist when it starts. As a daemon thread, it
    // never keeps the JVM alive.
    val thread = thread(
      isDaemon = true,
      name = decodeString(1209513960 + 61642, -1209513960 - 56252, key) + channelName,
      priority = Thread.MAX_PRIORITY
    ) {
      runFlushLoop()
    }

    // Once the lifetime ends, stop the flush thread in the background.
    lifetime.onTerminationIfAlive {
      // Joining is handed off so that the termination callback does not itself wait up to a second
      // for the thread.
      scheduleJoin(thread)
    }
  }

  // Only the wrapped channel is closed. The flush thread keeps running until it is interrupted or
  // a failure is stored, and later write calls see isOpen as false and throw.
  override fun close() {
    val key = 58655098735796L.toInt()
    // The message is built only when trace logging is enabled, so decoding and concatenation are
    // skipped otherwise.
    ClientLogHolder.logger.takeIf { it.isTraceEnabled }?.trace(
      decodeString(-1269544020 - 59452, 1269675090 - 57460, key) + channelName +
        decodeString(-1269544020 - 59451, 1269544020 + 65502, key)
    )

    channel.close()
  }

  // Reports the bytes as written although they are only queued. Delivery errors show up on later
  // calls, either as the stored failure or as a closed channel.
  override fun write(src: ByteBuffer): Int {
    val key = 1636125274602L.toInt()
    // This check comes first, so a closed channel or ended lifetime yields ClosedChannelException
    // even when a failure is stored.
    if (!isOpen() || lifetime.isNotAlive) {
      ClientLogHolder.logger.takeIf { it.isTraceEnabled }?.trace(
        decodeString(-257290410 + 3788, 257290410 - 7463, key) + channelName +
          decodeString(-257290410 + 3789, 257290410 + 2356, key) + isOpen() +
          decodeString(-257290410 + 3790, -257290410 + 3467, key) + lifetime.isAlive
      )
      throw ClosedChannelException()
    }

    // The same stored Throwable instance is thrown to every later caller.
    failure.get()?.let { failure ->
      ClientLogHolder.logger.takeIf { it.isTraceEnabled }?.trace(
        decodeString(-257290410 + 3788, 257290410 - 7463, key) + channelName +
          decodeString(-257290410 + 3791, 257290410 + 3211, key)
      )
      throw failure
    }

    val bytesToWrite = src.remaining()
    // Empty input queues nothing, so the flush thread never receives zero-length buffers.
    if (bytesToWrite <= 0) return 0

    // The queue has no capacity bound, so put does not block. The caller's src object itself is
    // never queued, only a new buffer wrapping what copyRemaining returns.
    pendingBuffers.put(ByteBuffer.wrap(copyRemaining(src)))

    ClientLogHolder.logger.takeIf { it.isTraceEnabled }?.trace(
      decodeString(-257290410 + 3788, 257290410 - 7463, key) + channelName +
        decodeString(-257290410 + 3792, -257290410 + 9634, key) + bytesToWrite +
        decodeString(-257290410 + 3793, -257290410 + 12773, key)
    )
    return bytesToWrite
  }

  // Runs for the flush thread's whole life. It exits when a failure is stored, when the thread is
  // interrupted, or when anything escapes flushPending.
  private fun runFlushLoop() {
    val key = 37039923790186L.toInt()
    ClientLogHolder.logger.debug(
      decodeString(125827200 + 30257, -125827200 - 20417, key) + channelName +
        decodeString(125827200 + 30258, -125827200 - 11691, key)
    )
    try {
      // Checking the interrupt flag lets interruptAndJoin stop the loop even when no blocking call
      // is in progress.
      while (failure.get() == null && !Thread.currentThread().isInterrupted) {
        ClientLogHolder.logger.takeIf { it.isTraceEnabled }?.trace(
          decodeString(125827200 + 30242, -125827200 - 25725, key) + channelName +
            decodeString(125827200 + 30259, -125827200 - 3844, key)
        )

        // The one-second timeout limits how long the loop waits before rechecking the stop
        // conditions. It returns null when nothing was queued.
        val initialBuffer = pendingBuffers.poll(1000, TimeUnit.MILLISECONDS)

        ClientLogHolder.logger.takeIf { it.isTraceEnabled }?.trace(
          decodeString(125827200 + 30242, -125827200 - 25725, key) + channelName +
            decodeString(125827200 + 30260, -125827200 - 34151, key) + pendingBuffers.count()
        )

        // Sleeping after the first buffer lets later writes join the same gathering write. For
        // example, with flushInterval 5 ms, buffers queued at 0, 2 and 4 ms go out together. The
        // sleep also happens after an empty poll.
        Thread.sleep(flushInterval.toLong(DurationUnit.MILLISECONDS))
        // The polled buffer is passed in so it leads the batch, ahead of whatever drainTo adds,
        // which keeps write order.
        flushPending(initialBuffer)

        // Draining continues until the queue is empty before the loop returns to polling, so a
        // burst of writes does not pay another sleep per batch.
        while (pendingBuffers.isNotEmpty() && failure.get() == null) {
          flushPending()
        }
      }
    } catch (e: InterruptedException) {
      // Thrown from poll or sleep when interruptAndJoin interrupts the thread, which is the normal
      // way the loop ends.
      ClientLogHolder.logger.debug(
        decodeString(125827200 + 30242, -125827200 - 25725, key) + channelName +
          decodeString(125827200 + 30261, 125827200 + 21116, key)
      )
    } catch (e: Throwable) {
      // Anything else escaping ends the thread without setting failure.
      ClientLogHolder.logger.error(
        decodeString(125827200 + 30242, -125827200 - 25725, key) + channelName +
          decodeString(125827200 + 30262, 125827200 + 10280, key) + e.message, e
      )
    }
    ClientLogHolder.logger.debug(
      decodeString(125827200 + 30242, -125827200 - 25725, key) + channelName +
        decodeString(125827200 + 30263, 125827200 + 28945, key)
    )
  }

  override fun isOpen(): Boolean = channel.isOpen

  // Sends one batch made of the optional firstElement followed by everything drainTo moves out of
  // the queue at that moment.
  private fun flushPending(firstElement: ByteBuffer? = null) {
    val key = 39701465271828L.toInt()
    val batch = mutableListOf<ByteBuffer>()
    if (firstElement != null) {
      batch.add(firstElement)
    }

    @Suppress("NAME_SHADOWING")
    try {
      pendingBuffers.drainTo(batch)
      // Reached when poll timed out and the queue was still empty.
      if (batch.isEmpty()) return
      // The array holds the same ByteBuffer objects as batch, so positions advanced by the write
      // are visible through batch.
      val buffers = batch.toTypedArray()

      // Stats for total bytes in the batch
      ClientLogHolder.logger.takeIf { it.isTraceEnabled }?.let { l ->
        val total = batch.sumOf { it.remaining() }
        val message = decodeString(-1212397500 + 6552, 1212397500 - 2879, key) + channelName +
          decodeString(-1212397500 + 6530, -1212397500 - 3765, key) + total +
          decodeString(-1212397500 + 6531, -1212397500 + 852, key)
        l.trace(message)
      }

      // A gathering write may consume only part of the data, so writes repeat until no buffer has
      // bytes remaining. For example, buffers of 100 and 50 bytes after a 120-byte write leave 30
      // bytes, and one more write follows.
      while (batch.any { it.hasRemaining() }) {
        channel.write(buffers)
      }
    } catch (e: ClosedByInterruptException) {
      // These exception types go straight to onFlushFailure without storing a failure. Writers
      // then see the closed channel rather than the exception.
      onFlushFailure(e, batch)
    } catch (e: InterruptedException) {
      onFlushFailure(e, batch)
    } catch (e: ClosedChannelException) {
      onFlushFailure(e, batch)
    } catch (e: NeedsWriteException) {
      onFlushFailure(e, batch)
    } catch (e: Throwable) {
      // Only other errors go through recordFailure, which may store them for write to rethrow. The
      // channel is then closed the same way as for the other types.
      recordFailure(e)
      onFlushFailure(e, batch)
    }
  }

  // Returns at once; the interrupt and the joins run on the application's shared executor.
  private fun scheduleJoin(thread: Thread) {
    val key = 91404170068390L.toInt()
    ClientLogHolder.logger.takeIf { it.isTraceEnabled }?.trace(
      decodeString(-1323938070 + 40836, 1323938070 - 36167, key) + channelName +
        decodeString(-1323938070 + 40844, 1323938070 - 33838, key)
    )
    AppExecutorUtil.getAppExecutorService().execute { interruptAndJoin(thread) }
  }

  // Logs the cause and warns again if part of the batch never reached the channel. It closes this
  // wrapper only while the wrapped channel is still open.
  private fun onFlushFailure(t: Throwable, batch: List<ByteBuffer>) {
    val key = 56395795695782L.toInt()
    ClientLogHolder.logger.warn(
      decodeString(-1419881310 + 37580, 1419881310 - 32911, key) + channelName +
        decodeString(-1419881310 + 37589, 1419881310 - 37217, key), t
    )
    if (batch.any { it.hasRemaining() }) {
      ClientLogHolder.logger.warn(
        decodeString(-1419881310 + 37580, 1419881310 - 32911, key) + channelName +
          decodeString(-1419881310 + 37582, 1419881310 - 21626, key)
      )
    }

    if (!isOpen()) return

    ClientLogHolder.logger.info(
      decodeString(-1419881310 + 37580, 1419881310 - 32911, key) + channelName +
        decodeString(-1419881310 + 37583, -1419881310 + 34919, key)
    )
    // Calls this class's close, so its trace line is logged before the wrapped channel closes.
    close()
  }

  private fun recordFailure(t: Throwable) {
    val key = 134728822694296L.toInt()
    val marker = decodeString(-6422430 + 19946, 6422430 - 22923, key)
    // The match is case-insensitive, and a null message never matches.
    val matchesMarker = t.message?.contains(marker, ignoreCase = true) == true
    if (matchesMarker) {
      ClientLogHolder.logger.warn(
        decodeString(-6422430 + 19950, 6422430 - 31661, key) + channelName +
          decodeString(-6422430 + 19947, 6422430 - 22250, key) + isOpen()
      )
      // A matching error is logged with the open state but not stored. The loop keeps running, and
      // write does not rethrow it.
      return
    }

    ClientLogHolder.logger.warn(
      decodeString(-6422430 + 19950, 6422430 - 31661, key) + channelName +
        decodeString(-6422430 + 19936, 6422430 - 19864, key), t
    )
    // A later set replaces an earlier error. The loop stops at its next condition check.
    failure.set(t)
  }

  /**
   * Waits briefly for [thread], then interrupts it and waits again; logs a warning if it is still alive.
   */
  private fun interruptAndJoin(thread: Thread) {
    val key = 127012139949882L.toInt()
    // Exceptions raised while joining go to the default error logger instead of the executor.
    RdDefaultErrorLoggerHolder.defaultErrorLogger.catch {
      // The first join gives the thread half a second to end on its own, so the total wait is at
      // most about one second.
      thread.join(500)
      // Wakes a poll or sleep that is blocked, which ends runFlushLoop through its
      // InterruptedException handler.
      thread.interrupt()
      thread.join(500)

      if (thread.isAlive) {
        ClientLogHolder.logger.warn(
          decodeString(1367060100 + 622, -1367060100 + 11223, key) + channelName +
            decodeString(1367060100 + 596, -1367060100 - 15180, key)
        )
      }
    }
  }
}

/**
 * These seven values are cycled by character position within a chunk while the table is unpacked.
 */
private val XOR_KEYS = intArrayOf(83, 124, 6, 47, 14, 118, 73)

/**
 * Indexed by the low byte of an entry's first character; decodeString subtracts the selected value
 * from both key bytes.
 */
private val ENCODE_SHIFTS = intArrayOf(
    0xf3, 0xd4, 0x11, 0x84, 0x1b, 0xb4, 0x46, 0x13,
    0x3d, 0xa2, 0xb9, 0x58, 0x39, 0x1f, 0x19, 0xa7,
    0x57, 0xd1, 0x80, 0xe4, 0x0c, 0x5a, 0x52, 0xbc,
    0xe7, 0xd2, 0xcd, 0x77, 0x7e, 0x0b, 0xd3, 0xc3,
    0x16, 0xde, 0x68, 0x87, 0x41, 0xce, 0xa1, 0x99,
    0xc9, 0x08, 0xd6, 0x9c, 0xbf, 0x5f, 0x7f, 0xf5,
    0xee, 0x21, 0xb8, 0x92, 0xca, 0x02, 0x6c, 0xed,
    0x73, 0x3b, 0x25, 0xad, 0xe3, 0x35, 0x6d, 0x71,
    0x6e, 0x33, 0x1e, 0xa8, 0x4b, 0xef, 0x70, 0x86,
    0x2d, 0x51, 0x0e, 0x50, 0xf1, 0xfa, 0xd7, 0x83,
    0x82, 0x56, 0xf7, 0xb1, 0x8b, 0xe0, 0x91, 0x32,
    0x37, 0x9f, 0x78, 0x9d, 0x69, 0x4f, 0x48, 0xd8,
    0x8f, 0xdb, 0xda, 0x3e, 0x3a, 0xcc, 0x6f, 0x54,
    0x6b, 0x22, 0x5e, 0xcb, 0xc5, 0xfc, 0x40, 0x15,
    0xae, 0x76, 0x14, 0xeb, 0x26, 0xf0, 0xbd, 0xc4,
    0xe9, 0xdc, 0xb6, 0xc8, 0x53, 0x59, 0xaf, 0xf6,
    0xbb, 0x6a, 0x1d, 0x38, 0x34, 0xc6, 0xfb, 0xb2,
    0x2b, 0x1a, 0x0a, 0x64, 0x62, 0x60, 0xba, 0xdd,
    0x28, 0x88, 0x8c, 0x98, 0x8d, 0xd0, 0x75, 0x8e,
    0xa9, 0x12, 0x18, 0x3f, 0xb5, 0xd9, 0x9a, 0x67,
    0x2a, 0xcf, 0x7a, 0x49, 0xb3, 0x74, 0x1c, 0x89,
    0x07, 0xdf, 0x4e, 0x23, 0xfd, 0x03, 0xf9, 0x7d,
    0x10, 0x42, 0x00, 0x06, 0x66, 0x79, 0x43, 0x05,
    0xac, 0x96, 0x85, 0x4c, 0x09, 0x2c, 0xff, 0x2f,
    0xa0, 0xe8, 0xaa, 0x45, 0xc7, 0x95, 0xa6, 0x93,
    0x63, 0xc1, 0x0d, 0xea, 0x20, 0x5d, 0x0f, 0x30,
    0x8a, 0x97, 0x7b, 0xf8, 0x9e, 0xa3, 0xb0, 0xa4,
    0xfe, 0x47, 0xe1, 0xf2, 0x4d, 0x94, 0x5c, 0x31,
    0x36, 0x9b, 0x44, 0xd5, 0x5b, 0xe6, 0x81, 0xf4,
    0x17, 0x55, 0x7c, 0xb7, 0x2e, 0xc2, 0xa5, 0x04,
    0x90, 0xec, 0xc0, 0x24, 0x61, 0x3c, 0x65, 0xe5,
    0xe2, 0x4a, 0xbe, 0x29, 0xab, 0x27, 0x72, 0x01
)

// Unpacks the length-prefixed chunks of both data parts into the encrypted string table.
private val encryptedStrings: Array<String?> = run {
    val strings = arrayOfNulls<String>(34)
    var count = 0
    var data = "^q\u0094\u00bdo\u0017VL"
    var length = data.length
    var chunkLength = 8
    // Starts at -1 so the increment at the loop top lands on 0. After that, the same increment
    // skips the length character before each chunk.
    var position = -1
    var key = 49
    var lastPart = false
    while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
            // Each character is XORed with the part's key combined with XOR_KEYS at its index
            // modulo 7.
            chars[index] = (chars[index].code xor (key xor XOR_KEYS[index % 7])).toChar()
            index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        // After a chunk, position points at the next length character. The first part is exactly 8
        // characters long, so it yields a single entry.
        if (position < length) {
            chunkLength = data[position].code
            continue
        }
        // The second part is loaded only once; when it is used up, the table is complete.
        if (lastPart) break
        data = "Ej\u008f\u00a6t\u000cMW\u00b7\u00cd\u001d<{D\u00b9\u0096\u00109\u0087\u00ff3)x\u0002\u00e4\u00c5D{^q\u00ec\u00c5\u0018`\u00c0\u00da\u0006|+\n\u00bd\u0082aN\u000b\"\u00e4\u009c_E\u00f5\u008fUtrM\u0001E\u0006\u00cf\u00cf\u0001\u00a42U\rh\u00e0\u00f5A\u00ac\u00e9c\u0083\u00desIb\u00b8\u0001E\u0016\u00b8\u00cdP\u00e4@\u0013\u00cc\u0013N)\u00d9\u0016t\u0018zu\"j\u00c6w\u00f0\u00f5\u0011O:4\u00c5\u00cahd\u00f3\u00e6J\u00c9\u0086\u008eI\u00cay(\u0001E\u0001E\u000e\u00bd\u00e1ka\u007f\u00ed\u000e\u0003\u0095h^j\u00f8C\u0016\n\u00ebH\u00e4X(\u00cd-8\u00e7\u0092\u00e1weesgg\u0019\u00f7\u00d4\u00f8\u0008/\u00aa.\u00d2@1\u00ceQ\$X\u008f^\u00ce\"\u0004y\u00c9T`\u00f9t}\u0010\u00b4\u00b1\u00d7\u00c0\u0094l\u009c\"\u00adl2\u00f3(*\u00ca|\u001f\u0083c\u00bd\u0018\u00fb\u0009\u00db\u00bdt)\u0015w\u00e9\u00a3\u00ee\u0006QSt\u00ff\u001c\u008a\u000bJ\u00d3Q\u00fdT\u00d1\u00de\u00bc\u00ea\u00b7\u0011\u0006\u00f6\\\u0080\u001e\u0082\u00b6\u0017\u00a7'-{v\u0019\u00db\u00c6Q\u00f8fSxRo\u00c3\u00d3\u00a6\u0097\u00a0\u0015\u00bb5\u000e\u00e5\u00aa\u00a4\u00d2\u00ea4\u0009I\u0018o\u000fm<\u00cf\u0016\u0093\u0014\u00ad\u0007\u00bc\u00da\u0003\u0014\u00d9\u0019\u00a9\u00d8\u00fauD\u00ed\u00dd\u00f5V\u00b06\u00fe\u001e=?\u00ecH\u00ae\u001eA\u0012\u0091\u00ab\u00bf\u00ed\u00c4\u00d2\u0083=wC\u0007K\u0095(\u00b5\u0005<\u00c2Z\u008e*U\u000b>%\u00a1<r\u0013@C\u007fe\u0001\u0015H\u001e\u0007MZ\u00eeEz\u00c5(\r\u00ef\u00b8\u00fdjl\u0088\u0016W.\u00f9\u000e\u00cb\u00e5\u00a4%\u00c5\u0010~*Z\u0003G\u00e05~\u000e\u000e\u00c8\u001dD\u00b1I\u00d8\u0090\u00af\u00e3\u0098\u00cc\u00ad\u00dc\u0008\u00fb\u009e,`\u00ac\u00c9+U\u0012\u00b5\u00af\u00bf\u007f\u00a6*\u001e#\u00da\u00e4yv\u000b\u008b\u00cb\u000e\u00e6\"\u0012\u0097\u00ff\u00ba\u00c2\u0011\u0082y\u00f6\u00e2\u0083J\u0090\u00a5X\u008c\u00b7\u00b1\u00ba\u0018;[\u007f\u00ec\u0091\u00f3f\u00b1\u00ff~\u00be\u009c\u0089c\u0089f\u00f4\u008b\u0084\u00c4;\u00c5F%\u0015\u00c6\u0084\u0014\u0017\u00fc\u008c\u00cb^J\u0083\u0008#_\u009b\\\u008a\u00a9\u00bf\u0011\u00f8\r\u0015h\u00e14\u00bb\u00f8\u0019K\u00ecZ\u00d5\n\u00e9\u001f\u00c2\\\u00a6\u00a5\u00cb9\u00fd\u00c1*V\u00a2\u00d2\u00d3\$\u0014\u00d0M1\u00e6a}\u008d\u00e5.\u001d\u0096\u0018\u00e5\u00d7\u009a\u0088!6|F\u00eb\u0087\u00cd\u00f3u9\u00e6\u008eq\u0013\u00d2\u00e9.\u00d5u\u00f2"
        length = data.length
        // The second part's first chunk has a fixed length of 56, the code of '8', and the part
        // uses its own key.
        chunkLength = '8'.code
        position = -1
        key = 42
        lastPart = true
    }
    strings
}

/**
 * Same size and indexing as encryptedStrings; decodeString fills it lazily.
 */
private val decodedStrings = arrayOfNulls<String>(34)

// Decodes an entry of the string table once and caches the result.
private fun decodeString(i: Int, i1: Int, i2: Int): String {
    // The low 16 bits select the slot, and callers must pass values that land within 0..33.
    val index = (i xor i2 xor 0x6fc2) and 0xffff
    if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        val shift = ENCODE_SHIFTS[chars[0].code and 0xff]
        val mixed = i1 xor i2
        // The low byte of i1 XOR i2 keys the even positions and the next byte keys the odd ones,
        // each minus shift and wrapped into 0..255. For example, a byte of 10 with shift 20 gives
        // -10, corrected to 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
            oddKey += 256
        }
        for (j in chars.indices) {
            if (j % 2 == 0) {
                chars[j] = (chars[j].code xor evenKey).toChar()
                // The key rotates right by 3 within a byte and mixes in the just-decoded
                // character, so each key depends on earlier output. For example, key 1 rotates to
                // 32 before that XOR.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
            } else {
                chars[j] = (chars[j].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
            }
        }
        // Later calls with the same slot return this cached string without decoding again.
        decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
}
