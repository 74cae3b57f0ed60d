package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.jetbrains.codeWithMe.model.DebugTrafficInfo
import com.jetbrains.codeWithMe.model.MethodResolver
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.readable
import com.jetbrains.rd.platform.codeWithMe.portForwarding.utils.setScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import io.opentelemetry.api.metrics.LongCounter
import io.opentelemetry.api.metrics.Meter
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

class SocketWrapperForPort(
  private val lifetime: Lifetime,
  private val rdPort: RdForwardedPort
) {

  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the string table from two blobs of length-prefixed, XOR-masked chunks
    init {
      val table = arrayOfNulls<String>(56)
      var index = 0
      var blob = ""
      var blobLength = blob.length
      var chunkLength = '\b'.code
      var offset = -1
      var blobKey = 28
      var lastBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var position = 0
        do {
          val mask = when (position % 7) {
            0 -> 105
            1 -> 117
            2 -> 15
            3 -> 4
            4 -> 30
            5 -> 119
            else -> 94
          }
          chars[position] = (chars[position].code xor (blobKey xor mask)).toChar()
          position++
        } while (position < chars.size)
        table[index++] = String(chars).intern()
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        if (lastBlob) break
        lastBlob = true
        blob = ""
        blobLength = blob.length
        chunkLength = '2'.code
        offset = -1
        blobKey = 58
      }
      encryptedStrings = table
      decryptedStrings = arrayOfNulls(56)
    }

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    private val KEY_SHIFTS = intArrayOf(
      216, 131, 170, 91, 136, 158, 35, 18, 252, 213,
      219, 23, 74, 75, 178, 20, 189, 87, 79, 223,
      72, 49, 176, 174, 187, 171, 140, 124, 177, 55,
      127, 126, 88, 193, 52, 145, 78, 30, 28, 226,
      99, 61, 157, 39, 210, 17, 116, 215, 47, 100,
      221, 254, 234, 154, 200, 237, 14, 197, 122, 125,
      244, 232, 105, 202, 54, 172, 82, 227, 191, 96,
      253, 220, 173, 31, 246, 166, 190, 89, 179, 137,
      135, 59, 108, 152, 184, 22, 188, 71, 58, 155,
      51, 109, 64, 38, 139, 130, 168, 192, 195, 115,
      194, 62, 203, 3, 94, 160, 146, 233, 2, 214,
      95, 48, 24, 183, 235, 43, 144, 236, 211, 228,
      63, 80, 40, 134, 65, 34, 198, 16, 156, 19,
      217, 128, 175, 161, 103, 86, 33, 69, 249, 67,
      84, 150, 148, 230, 101, 196, 12, 7, 143, 133,
      42, 205, 60, 182, 199, 1, 10, 113, 163, 13,
      121, 153, 11, 231, 29, 207, 46, 4, 245, 138,
      53, 165, 151, 250, 243, 186, 218, 159, 66, 240,
      37, 107, 132, 212, 102, 77, 68, 111, 224, 242,
      21, 147, 247, 141, 8, 162, 6, 85, 73, 41,
      5, 251, 32, 114, 57, 76, 123, 118, 181, 238,
      97, 119, 90, 92, 209, 117, 44, 83, 204, 142,
      120, 201, 93, 70, 185, 45, 222, 110, 15, 241,
      81, 9, 149, 27, 248, 98, 167, 255, 50, 225,
      36, 106, 206, 56, 129, 0, 229, 25, 164, 239,
      180, 169, 26, 208, 104, 112
    )

    // Decodes an entry of the packed string table once and caches it
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      val slot = (id xor key xor 0x569a) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val shift = KEY_SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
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
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  private val meter: Meter
  private val sentBytesCounter: LongCounter
  private val receivedBytesCounter: LongCounter

  init {
    val stringKey = 64202097032705L
    meter = TelemetryManager.getMeter(RDCT)
    sentBytesCounter = meter.counterBuilder(decryptString(925878480 - 8247, 925878480 - 11831, stringKey.toInt()))
      .setUnit(decryptString(925878480 - 8248, -925878480 - 6607, stringKey.toInt())).build()
    receivedBytesCounter = meter.counterBuilder(decryptString(925878480 - 8241, -925878480 - -12494, stringKey.toInt()))
      .setUnit(decryptString(925878480 - 8242, -925878480 - -17550, stringKey.toInt())).build()

    val portNumber = rdPort.portNumber
    logger.info(decryptString(925878480 - 8243, -925878480 - -18516, stringKey.toInt()) + portNumber)

    rdPort.rdPortState.advise(lifetime) {
      val stateKey = 135100898962067L
      logger.debug { decryptString(-1592369430 + 56641, -1592238360 - 63183, stateKey.toInt()) + rdPort.rdPortState.valueOrNull?.readable() }
    }

    val scheduler = SingleThreadScheduler(lifetime, decryptString(925878480 - 8244, 925878480 + 10712, stringKey.toInt()) + portNumber + "")
    rdPort.connections.view(lifetime) { connectionLifetime: Lifetime, _, rdConnection ->
      val connectionKey = 86609257921126L
      logger.debug {
        decryptString(1242412530 - 35095, 1242412530 - 15859, connectionKey.toInt()) + rdConnection.connectionId +
        decryptString(1242412530 - 35102, 1242412530 - 27314, connectionKey.toInt()) + rdConnection.clientInitiatedPortNumber
      }
      val portNumber = rdPort.portNumber
      val connectionId = rdConnection.connectionId

      thread(name = decryptString(1242412530 - 35101, -1242412530 + 39633, connectionKey.toInt()) + portNumber +
                    decryptString(1242412530 - 35080, -1242412530 + 37888, connectionKey.toInt()) + connectionId, isDaemon = true) {
        val threadKey = 24962036266564L
        logger.info(decryptString(-313650510 - 29109, 313650510 + 27194, threadKey.toInt()) + rdConnection.connectionId)
        monitorConnection(connectionLifetime, rdPort, rdConnection, scheduler)
      }

      connectionLifetime.onTermination {
        val terminationKey = 45761095324992L
        logger.debug { decryptString(-1781241300 - -6610, 1781241300 - 31514, terminationKey.toInt()) + rdConnection.connectionId }
      }
    }
  }

  private fun monitorConnection(lifetime: Lifetime, port: RdForwardedPort, rdConnection: RdConnection, scheduler: IScheduler) {
    val stringKey = 27234580420234L
    val portNumber = port.portNumber
    rdConnection.setScheduler(scheduler)

    val connectionId = rdConnection.connectionId

    val socket = try {
      Socket(InetAddress.getLoopbackAddress(), portNumber)
    }
    catch (e: IOException) {
      logger.warn(decryptString(192803970 - 29802, 192803970 - 7443, stringKey.toInt()) + portNumber +
                  decryptString(192803970 - 29801, 192803970 + 2774, stringKey.toInt()) + connectionId, e)
      rdConnection.destinationSocketInputShutdown.fire(Unit)
      rdConnection.destinationSocketOutputShutdown.fire(Unit)
      return
    }

    logger.debug {
      decryptString(192803970 - 29800, -192803970 - -16906, stringKey.toInt()) + portNumber +
      decryptString(192803970 - 29799, -192803970 - -24643, stringKey.toInt()) + connectionId
    }
    val timeout = Registry.intValue(decryptString(192803970 - 29798, -192803970 - -21962, stringKey.toInt()))
    if (timeout > 0) socket.soTimeout = timeout

    rdConnection.acceptedConnectionSocketInputShutdown.advise(lifetime) {
      val shutdownKey = 74853317794529L
      try {
        logger.debug {
          decryptString(627694230 + 45498, 627694230 + 63784, shutdownKey.toInt()) + portNumber +
          decryptString(627694230 + 45505, -627694230 - 59422, shutdownKey.toInt()) + connectionId
        }
        socket.shutdownOutput()

        if (socket.isInputShutdown) {
          logger.debug {
            decryptString(627694230 + 45504, -627694230 - 46429, shutdownKey.toInt()) + portNumber +
            decryptString(627694230 + 45503, 627694230 + 50950, shutdownKey.toInt()) + connectionId
          }
          socket.close()
        }
      }
      catch (t: Throwable) {
        logger.warn(decryptString(627694230 + 45502, -627694230 - 56888, shutdownKey.toInt()) + portNumber +
                    decryptString(627694230 + 45503, 627694230 + 50950, shutdownKey.toInt()) + connectionId, t)
      }
    }

    rdConnection.acceptedConnectionSocketOutputShutdown.advise(lifetime) {
      val shutdownKey = 122038831857817L
      try {
        logger.debug {
          decryptString(1631035080 + 63339, 1631166150 - 56761, shutdownKey.toInt()) + portNumber +
          decryptString(1631035080 + 63333, 1631166150 - 58082, shutdownKey.toInt()) + connectionId
        }
        socket.shutdownInput()

        if (socket.isOutputShutdown) {
          logger.debug {
            decryptString(1631035080 + 63338, 1631166150 - 46452, shutdownKey.toInt()) + portNumber +
            decryptString(1631035080 + 63333, 1631166150 - 58082, shutdownKey.toInt()) + connectionId
          }
          socket.close()
        }
      }
      catch (t: Throwable) {
        logger.warn(decryptString(1631035080 + 63337, 1631166150 - 55450, shutdownKey.toInt()) + portNumber +
                    decryptString(1631035080 + 63333, 1631166150 - 58082, shutdownKey.toInt()) + connectionId, t)
      }
    }

    rdConnection.toDestinationSocket.advise(lifetime) {
      val writeKey = 32991544966869L
      try {
        receivedBytesCounter.add(it.bytes.size.toLong())
        logger.trace {
          decryptString(1901170350 - 26163, -1901170350 - -27251, writeKey.toInt()) + it.counter +
          decryptString(1901170350 - 26164, 1901170350 - 4548, writeKey.toInt()) + connectionId
        }
        socket.getOutputStream().write(it.bytes)
      } catch (e: IOException) {
        logger.debug(decryptString(1901170350 - 26165, -1901170350 - -11086, writeKey.toInt()) + portNumber +
                     decryptString(1901170350 - 26189, 1901170350 - 35078, writeKey.toInt()) + connectionId, e)
        rdConnection.destinationSocketOutputShutdown.fire(Unit)
      }
    }

    logger.debug {
      decryptString(192803970 - 29797, -192803970 - -7944, stringKey.toInt()) + rdConnection.clientInitiatedPortNumber +
      decryptString(192803970 - 29796, -192803970 - -13425, stringKey.toInt()) + port.rdPortState.valueOrNull?.socketAddress?.port +
      decryptString(192803970 - 29795, 192803970 - 29764, stringKey.toInt()) + portNumber +
      decryptString(192803970 - 29826, 192803970 + 775, stringKey.toInt()) + connectionId
    }

    rdConnection.ready.fire(Unit)

    val bufferSize = 1024 * 1024 * 4
    val buffer = ByteArray(bufferSize)
    var counter = 0
    try {
      while (lifetime.isAlive) {
        logger.trace { decryptString(192803970 - 29825, -192803970 - -10567, stringKey.toInt()) + connectionId }
        val read = socket.getInputStream().read(buffer)
        if (read == -1) {
          logger.debug { decryptString(192803970 - 29824, -192803970 - -11068, stringKey.toInt()) + connectionId }
          break
        }

        if (read == 0) {
          logger.error(decryptString(192803970 - 29823, 192803970 + 2069, stringKey.toInt()) + connectionId)
          break
        }

        val array = if (read < buffer.size) {
          val array = ByteArray(read)
          val arguments = MethodResolver.packArguments(buffer, 0, array, 0, read)
          val method = MethodResolver.resolveMethod(-3066743056516072487L, stringKey)
          try {
            method.invoke(null, *arguments)
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          }
          array
        }
        else {
          buffer
        }

        sentBytesCounter.add(array.size.toLong())
        logger.trace {
          decryptString(192803970 - 29822, -192803970 - -7342, stringKey.toInt()) + counter +
          decryptString(192803970 - 29821, 192803970 - 29454, stringKey.toInt()) + array.size +
          decryptString(192803970 - 29820, -192803970 - -26468, stringKey.toInt()) + connectionId
        }
        rdConnection.toServerSocket.fire(DebugTrafficInfo(counter = counter, bytes = array))
        counter++
      }
    }
    catch (e: SocketTimeoutException) {
      logger.debug {
        decryptString(192803970 - 29819, 192803970 - 21883, stringKey.toInt()) + socket.soTimeout +
        decryptString(192803970 - 29818, 192803970 - 26018, stringKey.toInt()) + connectionId
      }
    }
    catch (e: SocketException) {
      logger.warn(decryptString(192803970 - 29816, 192803970 + 288, stringKey.toInt()) + e.javaClass +
                  decryptString(192803970 - 29815, -192803970 - -27344, stringKey.toInt()) +
                  (e.message ?: decryptString(192803970 - 29817, -192803970 - -5683, stringKey.toInt())) +
                  decryptString(192803970 - 29814, -192803970 - -19279, stringKey.toInt()) + connectionId)
    }
    catch (e: IOException) {
      logger.warn(decryptString(192803970 - 29813, 192803970 - 19755, stringKey.toInt()) + connectionId, e)
    }
    catch (t: Throwable) {
      logger.warn(decryptString(192803970 - 29812, -192803970 - -28431, stringKey.toInt()) + connectionId, t)
    }

    logger.debug {
      decryptString(192803970 - 29811, -192803970 - -24868, stringKey.toInt()) + connectionId +
      decryptString(192803970 - 29778, -192803970 - -7432, stringKey.toInt()) + lifetime.isAlive
    }
    rdConnection.destinationSocketInputShutdown.fire(Unit)
    rdConnection.destinationSocketOutputShutdown.fire(Unit)
  }
}
