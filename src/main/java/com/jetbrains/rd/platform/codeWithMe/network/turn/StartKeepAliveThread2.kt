package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

private class StartKeepAliveThread2(
  private val turnClient: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Duration,
) {

  suspend fun run() = try {
    turnClient.isKeepAliveThreadRunning().set(true)

    TurnClient.logger.info(decryptStrings(205779900 - 11903, 205779900 - 18367, SALT.toInt()))

    while (true) {
      if (!lifetime.isAlive) {
        TurnClient.logger.info(decryptStrings(205779900 - 11912, 205779900 - 282, SALT.toInt()))
        break
      }
      delay(refreshDelay)
      if (TurnClient.logger.isDebugEnabled) {
        TurnClient.logger.debug(decryptStrings(205779900 - 11904, -205779900 - -18825, SALT.toInt()))
      }
      val allocation = turnClient.getActiveAllocationOrNull()
      if (TurnClient.logger.isDebugEnabled) {
        TurnClient.logger.debug(decryptStrings(205779900 - 11901, 205779900 - 18075, SALT.toInt()) + allocation?.relayedAddress)
      }
      if (allocation == null) {
        TurnClient.logger.info(decryptStrings(205779900 - 11902, 205779900 - 7586, SALT.toInt()))
      }
      else if (allocation.lifetime.isNotAlive) {
        TurnClient.logger.info(decryptStrings(205779900 - 11907, -205779900 - -2277, SALT.toInt()))
      }
      else {
        try {
          val isRefreshRequired = allocation.isRefreshRequired()
          var sent = isRefreshRequired
          if (sent) {
            turnClient.refreshAllocation()
          }

          if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug(decryptStrings(205779900 - 11908, 205779900 - 18833, SALT.toInt()))
          }

          for (turnPeer in turnClient.socket.peersByChannel.values) {
            val shouldRefresh = turnPeer.isRefreshRequired()
            val channelBindAttribute = shouldRefresh
            if (!channelBindAttribute) {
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
    const val SALT = 139925533771424L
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
    val encryptedStrings: Array<String?>
    val decryptedCache: Array<String?>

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
      val slot = (key xor salt xor 0xffff839d.toInt()) and 0xFFFF
      if (decryptedCache[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val blockHash = FIRST_KEYS[chars[0].code and 0xFF]
        val obfuscated = idx xor salt
        var ki1 = (obfuscated and 0xFF) - blockHash
        if (ki1 < 0) ki1 += 256
        var ki2 = ((obfuscated and 0xFFFF) ushr 8) - blockHash
        if (ki2 < 0) ki2 += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor ki1).toChar()
            ki1 = (chars[i].code xor (ki1 shl 5 or (ki1 ushr 3)) and 0xFF)
          } else {
            chars[i] = (chars[i].code xor ki2).toChar()
            ki2 = (chars[i].code xor (ki2 shl 5 or (ki2 ushr 3)) and 0xFF)
          }
        }
        decryptedCache[slot] = String(chars).intern()
      }
      return decryptedCache[slot]!!
    }
  init {
    // Two packed sources of length-prefixed chunks; the first uses key 58, the second key 82
    val enc = arrayOfNulls<String>(14)
    var idx = 0
    var src = ""
    var srcLen = src.length
    var chunkLen = '8'.code
    var pos = -1
    var seed = 58
    while (true) {
      pos++ // == chunk start
      enc[idx++] = decodeChunk(src.substring(pos, pos + chunkLen), seed)
      pos += chunkLen
      if (pos < srcLen) {
        chunkLen = src[pos].code
        continue
      }
      if (seed == 82) break
      src = ""
      srcLen = src.length
      chunkLen = '='.code
      pos = -1
      seed = 82
    }
    encryptedStrings = enc
    decryptedCache = arrayOfNulls(14)
  }
  }
}
