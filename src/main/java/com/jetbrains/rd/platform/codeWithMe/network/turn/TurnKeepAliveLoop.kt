/*
 * Runs a suspend loop that keeps a TURN allocation and its channel bindings fresh. After each
 * refreshDelay it asks turnClient for the active allocation, refreshes it when required, then
 * re-binds every peer channel that reports it is due. The loop ends when lifetime is no longer
 * alive, or when the coroutine is cancelled or interrupted. Log text comes from a companion that
 * splits two packed sources into 14 encoded chunks when the class is first used, then decodes and
 * caches each message lazily by slot.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * Keeps no state of its own: lifetime decides how long run keeps going, and refreshDelay is the
 * pause before each pass.
 */
internal class TurnKeepAliveLoop(
  private val turnClient: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration,
) {

  /**
   * The whole body is a try expression, so a throwable that escapes the inner handler ends the
   * loop with a log line instead of propagating. The keep-alive flag on turnClient is set to true
   * before the first pass.
   */
  suspend fun run() = try {
    turnClient.isKeepAliveThreadRunning().set(true)

    TurnClient.logger.info(decryptStrings(205779900 - 11903, 205779900 - 18367, SALT.toInt()))

    while (true) {
      // Lifetime is checked only here, before the delay, so a pass that has started waiting still
      // does its refresh work once even if the lifetime ends meanwhile.
      if (!lifetime.isAlive) {
        TurnClient.logger.info(decryptStrings(205779900 - 11912, 205779900 - 282, SALT.toInt()))
        break
      }
      // delay is cancellable. On the JVM the coroutine CancellationException is the
      // java.util.concurrent one, so cancelling during the wait lands in the outer catch.
      delay(refreshDelay)
      if (TurnClient.logger.isDebugEnabled) {
        TurnClient.logger.debug(decryptStrings(205779900 - 11904, -205779900 - -18825, SALT.toInt()))
      }
      val allocation = turnClient.getActiveAllocationOrNull()
      if (TurnClient.logger.isDebugEnabled) {
        TurnClient.logger.debug(decryptStrings(205779900 - 11901, 205779900 - 18075, SALT.toInt()) + allocation?.relayedAddress)
      }
      // A missing or dead allocation is only logged and the loop keeps polling, so an allocation
      // that appears later is picked up on the next pass.
      if (allocation == null) {
        TurnClient.logger.info(decryptStrings(205779900 - 11902, 205779900 - 7586, SALT.toInt()))
      }
      else if (allocation.lifetime.isNotAlive) {
        TurnClient.logger.info(decryptStrings(205779900 - 11907, -205779900 - -2277, SALT.toInt()))
      }
      else {
        // Errors from one pass are logged here and the loop goes on. Because the allocation
        // refresh comes first, a failing refresh skips channel rebinding for that pass.
        try {
          if (allocation.isRefreshRequired()) {
            turnClient.refreshAllocation()
          }

          if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug(decryptStrings(205779900 - 11908, 205779900 - 18833, SALT.toInt()))
          }

          // Each peer decides through isRefreshRequired whether its binding is due; due ones are
          // re-bound on their existing channel number to the peer address over UDP.
          for (turnPeer in turnClient.socket.peersByChannel.values) {
            if (!turnPeer.isRefreshRequired()) {
              continue
            }
            turnClient.channelBind(turnPeer.channelNumber, TransportAddress(turnPeer.peerAddress, Transport.UDP))
          }
        }
        catch (e: TurnError) {
          TurnClient.logger.error(decryptStrings(205779900 - 11906, -205779900 - -4143, SALT.toInt()) + e.message, e)
        }
        catch (e: Throwable) {
          TurnClient.logger.error(decryptStrings(205779900 - 11911, 205779900 - 15075, SALT.toInt()) + e.message, e)
        }
      }
    }
  }
  catch (e: InterruptedException) {
    TurnClient.logger.info(decryptStrings(205779900 - 11909, 205779900 - 781, SALT.toInt()))
  }
  catch (e: CancellationException) {
    TurnClient.logger.info(decryptStrings(205779900 - 11910, 205779900 - 12724, SALT.toInt()))
  }
  catch (e: Throwable) {
    TurnClient.logger.error(decryptStrings(205779900 - 11915, -205779900 - -21072, SALT.toInt()) + e.message, e)
  }

  private companion object {
    /**
     * Passed as SALT.toInt(), so only the low 32 bits of this Long take part in decryptStrings.
     */
    const val SALT = 139925533771424L
    /**
     * A 256-entry table indexed by the low byte of an encoded message's first char; the entry
     * found is subtracted from both starting key bytes.
     */
    val FIRST_KEYS = intArrayOf(
      61, 42, 198, 126, 53, 214, 218, 37, 67, 156, 15, 195, 36, 232, 228, 108,
      31, 26, 169, 212, 203, 17, 9, 211, 21, 54, 56, 64, 142, 241, 235, 43,
      55, 20, 16, 46, 74, 96, 204, 22, 59, 47, 146, 93, 210, 208, 41, 33,
      3, 114, 227, 34, 144, 122, 38, 153, 48, 157, 121, 73, 128, 88, 234, 106,
      7, 185, 154, 25, 177, 238, 150, 231, 243, 194, 168, 213, 139, 35, 197, 138,
      101, 2, 237, 162, 192, 252, 159, 118, 120, 215, 0, 151, 179, 164, 119, 141,
      5, 40, 91, 70, 184, 248, 171, 130, 224, 78, 44, 23, 110, 27, 173, 14,
      13, 193, 57, 95, 98, 6, 247, 86, 94, 255, 175, 100, 167, 52, 28, 201,
      135, 76, 69, 124, 206, 246, 137, 166, 160, 170, 60, 99, 187, 58, 107, 225,
      92, 123, 249, 133, 85, 18, 1, 222, 116, 32, 217, 79, 202, 176, 250, 155,
      196, 50, 19, 62, 134, 111, 223, 244, 68, 11, 84, 117, 219, 113, 45, 39,
      140, 103, 12, 178, 189, 199, 30, 253, 190, 186, 97, 239, 242, 163, 145, 161,
      8, 71, 81, 109, 209, 129, 191, 181, 65, 251, 89, 245, 77, 90, 104, 102,
      158, 143, 127, 221, 136, 132, 174, 105, 230, 80, 148, 87, 72, 182, 10, 49,
      82, 233, 125, 229, 216, 112, 152, 180, 51, 254, 29, 165, 83, 4, 207, 220,
      115, 63, 66, 200, 226, 147, 188, 131, 205, 183, 240, 75, 24, 172, 236, 149,
    )
    /**
     * Filled once in init with 14 chunks; the slot computed by decryptStrings indexes it.
     */
    val encryptedStrings: Array<String?>
    /**
     * Decoded results per slot, null until first requested; it uses the same 14 slots as
     * encryptedStrings.
     */
    val decryptedCache: Array<String?>

    /**
     * XORs each char with key combined with a mask that repeats every 7 positions. For example,
     * position 9 gives 9 % 7 = 2, mask 21, so the char is XORed with (key XOR 21). Applying it
     * twice with the same key gives back the input.
     */
    fun decodeChunk(encrypted: String, key: Int): String {
      val chars = encrypted.toCharArray()
      for (i in chars.indices) {
        val xorMask = when (i % 7) {
          0 -> 74
          1 -> 66
          2 -> 21
          3 -> 41
          4 -> 56
          5 -> 63
          else -> 76
        }
        chars[i] = (chars[i].code xor (key xor xorMask)).toChar()
      }
      return String(chars).intern()
    }

    fun decryptStrings(key: Int, idx: Int, salt: Int): String {
      // Only the low 16 bits choose the slot, which must fall in 0..13, or the array access
      // throws.
      val slot = (key xor salt xor 0xffff839d.toInt()) and 0xFFFF
      if (decryptedCache[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The encoded first char, read before the loop changes it, selects the table entry.
        val blockHash = FIRST_KEYS[chars[0].code and 0xFF]
        val obfuscated = idx xor salt
        // Both starting keys are kept in 0..255 by wrapping: a low byte of 10 with blockHash 30
        // gives -20, which becomes 236.
        var ki1 = (obfuscated and 0xFF) - blockHash
        if (ki1 < 0) ki1 += 256
        var ki2 = ((obfuscated and 0xFFFF) ushr 8) - blockHash
        if (ki2 < 0) ki2 += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor ki1).toChar()
            // Each next key mixes the char just decoded with the old key shifted left by 5 and
            // right by 3, masked back to a byte. Even and odd positions keep separate key chains,
            // so a wrong char corrupts the rest of its own chain only.
            ki1 = (chars[i].code xor (ki1 shl 5 or (ki1 ushr 3)) and 0xFF)
          } else {
            chars[i] = (chars[i].code xor ki2).toChar()
            ki2 = (chars[i].code xor (ki2 shl 5 or (ki2 ushr 3)) and 0xFF)
          }
        }
        // Interned and stored, so later calls for the same slot skip decoding.
        decryptedCache[slot] = String(chars).intern()
      }
      return decryptedCache[slot]!!
    }
  init {
    // Two packed sources of length-prefixed chunks; the first uses key 58, the second key 82
    val enc = arrayOfNulls<String>(14)
    var idx = 0
    var src = "\u0011\u00e8\u008f\u00b0.\u009d\u00b2\u0000Y\u00c5(\u00bbF\u00d69\u00f4\u00a3\u00c9\u001d\u00ac7H\u0000T\u0094T\u00ac\"\u00a0:\u00ee\u001a`\u009f\u00f5l\u00a9\u00d8\"\u00df\u00a01\u0088h!|_\u00ad\u001bDGh\u008d\u00bb[\u00b42z)\u00e2\u0088\u0083\u009a\u0007\u00e0\u00ef\u00d9\u00fe8\u009c\u00a6b\u00e0\u0084\u0011<\u00cbXB\u00d5J%C\u0088\u0086c.\u0001F\u0082\u0007!\u0009\u00f4\u008c\u00a3\u00ee\u00bb\u00a3\u0086Lsv\u00f2\u008d\u00fdK..Yh\u0086\u00d2[-\u00d8\u00aa\u00deV\u00d8\u0089\u00ba\u00c0c\u00d0l\u00ba\u00d3\u0007&w}Z\u0000\r\u00b8\u00f3B\$p\u00f6CJi\u00be\\c\u00f4#\u009a]l\u00da\u00fc9Tk'\u00c0;\u0093\u0010\u00c1\r\u00fd\u00a2\u00bc\u00176\u0013\u00f2\u00aaQ\u00f9\u00ce\u00eaN\u00d2\u008e\u00ca\u0017\u00a6|L\u0018&\u009d\u00c0\u00af\n\u00b0\u00dd\u0099\$\u0013\u00a8\u0083/U\u00cf\u0095\u009d*\u00ceO\u009f\u0089\u00b5m\u001e\u00d4\u00b2HQ\u0012\u0087\u00ef/v\u0092}]j\u00a8NVh;9\u00af2^\u00be\u00b8\u00af\u00e9\u00f5\u00af\u00dbq6\u00da\u00e5P\u0005=\$\u00e0\u0019-#g#\u001cs\u00b3y\u0012%\u00c8\u00bbe\n\u00dc\u00ecb\u00b2\u00ec+\u009a9\u00e10\u00f8\u00e2\u00d6\u00c7\u00b6)\u008b\u0098\u00ad\u00ea*JI\u0019\u00b3\u008e\u00db\u000e\u00f0\u00b6\u00ad\u00d9p8\rD\u0000y4\u00e7\u0086S\u0096\u00d2\u0080\u000fJ\u00d9;v\u00f3\u00de\u0084\u0090\u008aW\\\u00be\u00be\u00a9-hS\u00c1\u00bd\u00a8!\u00fe\u00be\u001b3\u00aa\u00fa|;9\u00cc.\u00a46\u00e4(:#I\u001ebd\u0000\u000b\u00b1.\u001c\u00b8d\u00bb"
    var srcLen = src.length
    // The first chunk has no length char before it, so its length is the code of '8', which is 56.
    // Every later chunk is preceded by one char that holds its length.
    var chunkLen = '8'.code
    // Starting at -1 lets the pos++ at the top of the loop land on 0 for the first chunk and step
    // past the length char for each later one.
    var pos = -1
    var seed = 58
    while (true) {
      pos++ // == chunk start
      enc[idx++] = decodeChunk(src.substring(pos, pos + chunkLen), seed)
      pos += chunkLen
      // When pos runs past the end, the current source is used up. The first time, the second
      // source is loaded; the second time, the loop ends. Both sources together must yield no more
      // than 14 chunks, or enc overflows.
      if (pos < srcLen) {
        chunkLen = src[pos].code
        continue
      }
      if (seed == 82) break
      src = "\u001e\u0016\u0083\u00bf\u00f6\u00f1\u0089\u008f\u00e6\u00b1\u00a1\u00b02A\u00f7\u00ff\u00be\u0082QV}{x/rcH;\u00b8\u00b0Wklk\u00da\u00dc\u008c\u00db\u00ec\u00fd\u009b\u00e8\u00c2\u00ca\u0018\$\u0085\u0082\u00e7\u00e1+|\u0018\u0009\u0005v\u0011\u0019b^\u00ca3\u008d\ryi\u0095\u00c3\u00a0\u00ae~u\u00a9\u00c8\u0013\u00dd\u00f6\u00eas+\u00ad=]\u00dd7^\u00a2J\u0013\u00d9\u00f6\u00c9\u001f\u00a9\u00feza\u00d6%\u009a\u00d9\u00c8H\u00c6\r3\u0007I\u00d9x&\u0002\u000b!O\u00cd!q\u009e\u00c0\u00c1\u00ceRy,I\u00a3\u00ed\u00e0\u00ec\u00b1\u00eb\u00f5%V\u00deV>\u008eF\u0096XF\u00f9\u0009\u00b5k4\u00d6\u0009\u0012\u00e9\u00f8\u00d3\r\u00ac\u00cb5\u001f\u00c0\u00c5\u00dc,\u00d0d(\u0080\u00f5\u00e1\u0006\u00bf\u00f6\u0004\u00ae\u0099\u009cu\u0088\u00fe8j\u00dfo\u0003\u00b9\u0005\u0090\u0082\u0087\"\u00a56\u00b5\u00a9YO2\u00f1S\u00f6 P\u0086\u00c2\u0018\u00e2\u00edNk\u00a3\u00cd\u0012\u00dfd?\u0018\u00ac\u00e2\u00a7P\u0004\u00fb\"\u00e60c\u000c\u00d5\u009bC\u000f7\u0006\u001e^\u00ab\u0003\u00bd\u00daYI\u00fdC\u001f\u000e\u0085\u00e7th\u00c5\u00ec\u008a\u0091\u00a1\u00c3\u009c\u00ee\u00b6\u008a\u00920\u00a47\u00c2\u001d\u00ed\u00c0u\u00d0\u0014\u00f4\u0090Hx\u00a9iS\u000b\u00ae\u00f5\u009e_\u00e1\u00e7\u00cc\r47\u0001\u00be\u0083P\u00d0w"
      srcLen = src.length
      // As with the first source, the opening chunk length comes from a character literal, here
      // '=' with code 61.
      chunkLen = '='.code
      pos = -1
      seed = 82
    }
    encryptedStrings = enc
    decryptedCache = arrayOfNulls(14)
  }
  }
}
