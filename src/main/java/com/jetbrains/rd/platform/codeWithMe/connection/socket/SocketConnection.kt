/*
 * Wraps an already open SocketChannel as a Connection and reports its state through the connected
 * property. Construction checks that the channel is open, logs each state transition for the
 * lifetime, and launches connectLoop on Dispatchers.IO under that lifetime. When the lifetime
 * ends, the handler cancels the loop's job and closes the channel, which ends the loop's polling.
 * connectLoop completes the connect, sets EstablishedState, waits for disconnection and then sets
 * ClosedState, or fires FailedState on error. Every log text and the name prefix come from
 * decrypt, which reads strings unpacked once in the companion init and caches each result by slot.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.platform.codeWithMe.lifetime.ClosedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionStateProperty
import com.jetbrains.rd.platform.codeWithMe.lifetime.EstablishedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.FailedState
import com.jetbrains.rd.platform.codeWithMe.settings.network.timeouts.TimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * Construction fails unless the channel is still open, so callers must hand over a channel that
 * has not been closed.
 */
class SocketConnection (
  lifetime: Lifetime,
  socketName: String,
  private val channel: SocketChannel
) : Connection {
  /**
   * The name is a decoded prefix followed by socketName, and connectLoop puts it at the start of
   * each of its log lines.
   */
  override val name = decrypt(-1136306876, -1136296171, CONSTRUCTOR_SEED) + socketName
  override val connected = ConnectionStateProperty()
  /**
   * This is the same object as channel, so closing it from outside also ends the watch loop in
   * connectLoop.
   */
  override val byteChannel: ByteChannel = channel

  init {
    // require throws IllegalArgumentException before any advise or launch happens, so a closed
    // channel leaves nothing running.
    require(channel.isOpen) {
      name + decrypt(-1136306877, 1136296519, CONSTRUCTOR_SEED) + javaClass.simpleName +
      decrypt(-1136306878, 1136306132, CONSTRUCTOR_SEED)
    }

    // The first value has no predecessor, which is why the previous state is passed on as
    // nullable.
    connected.adviseWithPrev(lifetime) { prevConnectionState, connectionState ->
      LOG.info(describeTransition(prevConnectionState.asNullable, connectionState))
    }
    // The lambda receives the launched job and runs when the lifetime terminates; it is given the
    // configured termination timeout.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(decrypt(-1136306879, 1136323288, CONSTRUCTOR_SEED), TimeoutSettings.terminationTimeout().value, { job ->
      job.cancel()
      // Closing the channel makes isConnected false, which releases either polling loop in
      // connectLoop.
      if (channel.isOpen) {
        try {
          channel.close()
        }
        catch (e: ProcessCanceledException) {
          // Cancellation exceptions are rethrown so they propagate; any other failure from close
          // is only logged.
          throw e
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (e: Throwable) {
          LOG.warn(null, e)
        }
      }
    }, Dispatchers.IO) {
      connectLoop()
    }
  }

  // Waits for the socket to finish connecting, then watches it until it is closed.
  internal suspend fun connectLoop() {
    // The loop polls every 10 ms while waiting for the connect and every 50 ms while watching an
    // established connection.
    val connectDelay = 10.toDuration(DurationUnit.MILLISECONDS)
    val timeoutDelay = 50.toDuration(DurationUnit.MILLISECONDS)

    try {
      LOG.debug { name + decrypt(1181446339, 1181433177, MONITOR_SEED) }
      try {
        LOG.trace { name + decrypt(1181446348, -1181418409, MONITOR_SEED) }

        // runInterruptible lets coroutine cancellation interrupt the thread blocked in
        // finishConnect.
        runInterruptible { channel.finishConnect() }
      }
      catch (th: Throwable) {
        LOG.warn(name + decrypt(1181446349, 1181438990, MONITOR_SEED), th)
        // The method returns without ever setting EstablishedState, so the only state observers
        // see is the failure.
        connected.fire(FailedState(th))
        return
      }
      LOG.trace { name + decrypt(1181446350, -1181434329, MONITOR_SEED) }

      // A non-blocking finishConnect can return before the connect completes, so this waits until
      // the channel is connected or has been closed.
      while (!channel.isConnected && channel.isOpen) {
        delay(connectDelay)
      }

      if (!channel.isOpen) {
        LOG.trace { name + decrypt(1181446351, -1181420953, MONITOR_SEED) }
        // This branch runs when the channel was closed before the connect completed, for example
        // by the termination handler.
        connected.fire(FailedState(IOException(decrypt(1181446344, 1181438068, MONITOR_SEED))))
        return
      }

      LOG.debug { name + decrypt(1181446345, 1181434191, MONITOR_SEED) }
      connected.set(EstablishedState)
      LOG.debug { name + decrypt(1181446346, -1181424492, MONITOR_SEED) }

      try {
        // The loop exits once the channel stops reporting connected.
        while (channel.isConnected) {
          delay(timeoutDelay)
        }
      }
      finally {
        LOG.debug { name + decrypt(1181446347, -1181418810, MONITOR_SEED) }
        connected.set(ClosedState)
      }
      LOG.debug { name + decrypt(1181446357, 1181427357, MONITOR_SEED) }
    }
    catch (th: CancellationException) {
      LOG.debug { name + decrypt(1181446358, -1181441015, MONITOR_SEED) }
      throw th
    }
    catch (th: Throwable) {
      LOG.warn(name + decrypt(1181446359, -1181439633, MONITOR_SEED) + th.message, th)
      connected.fire(FailedState(th))
    }
  }

  companion object {
    /**
     * Long literals are truncated to Int, and each decrypt call passes the seed of its own group.
     */
    private val CONSTRUCTOR_SEED = 97434491754851L.toInt()
    private val MONITOR_SEED = 112250151714016L.toInt()

    /**
     * unpackStrings cycles through these seven values by char index modulo 7.
     */
    private val SEGMENT_MASK = intArrayOf(26, 103, 124, 45, 102, 113, 20)

    /**
     * Indexed by the low byte of a stored string's first char, this gives the amount subtracted
     * from both decrypt keys.
     */
    private val DECODE_SHIFTS = intArrayOf(
      81, 38, 75, 190, 23, 45, 250, 172, 171, 155, 156, 69, 201, 68, 91, 225,
      31, 52, 112, 252, 127, 129, 145, 114, 22, 132, 168, 163, 149, 67, 202, 105,
      209, 205, 43, 124, 4, 213, 13, 140, 2, 116, 165, 17, 227, 65, 191, 153,
      175, 143, 70, 245, 226, 104, 197, 120, 233, 98, 83, 0, 34, 87, 42, 118,
      142, 60, 177, 136, 224, 89, 8, 113, 55, 235, 80, 3, 32, 21, 123, 146,
      169, 14, 39, 11, 63, 204, 30, 111, 15, 180, 216, 150, 27, 85, 170, 108,
      247, 215, 1, 166, 35, 101, 109, 212, 57, 249, 59, 128, 218, 9, 115, 53,
      229, 195, 203, 228, 134, 61, 241, 138, 74, 41, 253, 94, 152, 230, 237, 184,
      107, 148, 44, 238, 137, 255, 214, 182, 144, 72, 135, 28, 78, 210, 49, 119,
      100, 141, 187, 5, 254, 58, 121, 176, 12, 220, 164, 66, 167, 183, 99, 239,
      77, 206, 217, 189, 222, 93, 130, 158, 234, 251, 125, 194, 82, 33, 24, 248,
      97, 40, 131, 147, 244, 84, 46, 122, 26, 103, 25, 161, 56, 10, 92, 18,
      88, 193, 126, 102, 178, 6, 186, 154, 48, 7, 211, 162, 79, 208, 173, 200,
      246, 133, 110, 236, 160, 71, 232, 76, 51, 159, 196, 188, 117, 29, 95, 50,
      221, 106, 54, 37, 96, 219, 139, 198, 240, 64, 243, 199, 73, 231, 207, 47,
      90, 151, 62, 179, 36, 192, 86, 157, 181, 20, 16, 223, 242, 185, 19, 174
    )

    private val encryptedStrings: Array<String?>
    /**
     * Each slot stays null until decrypt first decodes it.
     */
    private val decryptedStrings = arrayOfNulls<String>(24)

    init {
      val strings = arrayOfNulls<String>(24)
      // The first blob starts at slot 0 with a first segment length of 8. The returned count
      // becomes the start slot for the second blob.
      val count = unpackStrings("\u00c2\u00bf.\u007fer=3\u0001\u00c2\u0001\u00c2", 8, 97, strings, 0)
      unpackStrings("yHv\u001dq9#\u0017\u0098t\u0019?iJc\r\u00db\u00a9\u00a5&\u0093\u00c9\u00fc\u00adai/,\u00d6\u00c6\u00d9\n\u00a7\u008a\u00a0\u00c8\u00bf\u00b9s\u00adP\u00cf\u0019\u00dc\u0085\u00e6\u00a4c\u000eaP\u00beh\u00c6\u001e\u00f0\u009ap\u001f'\u00bc\u00ff4\u00b5e\u00b8\u0084b\u0016Xg\u0016ZvO\u00ec!\u00f9\u0008T\u009f\u00ec\u00e57h\u00b5\u008c\u00eb@\u00c0\u009e\u0013)\u00b1=\u0086\u00b6\u0015\u00e2\u0086\u00f1\u00d8\u00e0M\u001c\u0006\u00ea\u00f5\u0098\u0083{\u0010v\u00ab\u00d3\u00c3\u00ce|\u00fbG\u001b\u00c4\u0002\u0008k\u00c4D\u00c4\u0012\u0006:\u00dd\u00f1\u000f:\u00c3\u008f\u001c\u00dd\u00e2#p\u00ad\u00d6@\u00a1\u00f4!Ao5\\\u001dhd\u00c3\u009a\u0092,\u00cf\r\u008fNQ#H\u00fd\u0011R\u000bR\u00c8\u00fc\u00ad\u009b\u0097\u00bb\u0096\u0012\u00bb\u00b4\u001fhfD:~i\u00e4\u00cc\u00c7\u00d2e\u001d\u00a3>\u0095\u0081\u00fd=cnIo\u00bb\u008ff\u00e2\u00e4\u0005\u00f2\u00ed~\nB\u00ae\u0000I9\u0007\u0003U\u00d37\u0018#\u00e0y\u00aa\u009bQQ\u00e2N9\u00a1\u00d8~9\u0090Cm\rY\u000e]\u00e5\n\u00be\r\u0004\u009d\u00ce\u00d5+ \u00e0\u00e0\u0003\u00df Dr\u0001\u00d1\u0016A\u00d0`\u00865\u00fe\u0082j\u00a6\u00d8b@VN\u00da]\u009c{\u0096\u00abN|\u0018o\u00d9\u00f0\u008d\u00aa\u00b5w~\u008a\u00e3:\u00e2!J\u008e\u008d\u0097-\u0009\u008b\u00a6\u00dc\u0089\u001d\u0017f\u000f\u00d1W\u008e\u00ee\u00f3\u0015\u001a\u008e(Oc\u00ff\u00c6>\u009e\u00f9'\u00f6\u0085%\u00a1", 7, 114, strings, count)
      encryptedStrings = strings
    }

    // Splits a blob into length-prefixed segments (the first length is given) and unmasks each one.
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        // The do-while body runs before the check, so each segment must be at least one char long.
        val chars = blob.substring(position, position + length).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (key xor SEGMENT_MASK[index % 7])).toChar()
          index++
        } while (index < chars.size)
        // The function returns the next free slot, which lets a later call continue filling the
        // same array.
        out[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) {
          return count
        }
        // After each segment, the next char holds the length of the following segment.
        length = blob[position].code
        position++
      }
    }

    // Decodes an obfuscated string on first use and caches it.
    private fun decrypt(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index xor seed xor 0x4c24, and it must fall in 0..23 to fit
      // both arrays.
      val slot = (index xor seed xor 0x4c24) and 0xffff
      decryptedStrings[slot]?.let { return it }
      // `!!` throws if the slot was never filled by unpackStrings.
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The shift is read before any char is modified.
      val shift = DECODE_SHIFTS[chars[0].code and 0xff]
      val mixedKey = key xor seed
      // This wraps into 0..255. For example, a low byte of 10 minus a shift of 81 gives -71, which
      // becomes 185.
      var evenKey = (mixedKey and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys. After each char is decoded, its key is rotated
      // right by 3 within 8 bits and xored with that char, so 1 becomes 32 before the xor.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The interned result is cached so that later calls with the same slot return it directly.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }
}
