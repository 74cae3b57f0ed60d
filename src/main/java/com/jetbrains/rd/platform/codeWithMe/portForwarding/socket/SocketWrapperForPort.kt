/*
 * Bridges each connection of a forwarded port to a local loopback socket on the same port number
 * and relays bytes in both directions over the connection's reactive signals. The constructor
 * builds two telemetry byte counters and one single-thread scheduler per port, then starts a
 * daemon thread per connection as the connection appears. Each thread runs monitorConnection: it
 * opens the socket, subscribes write and half-close handlers, fires ready, and then reads the
 * socket until EOF, error or end of lifetime. Every log text and counter name comes from a
 * companion string table that is unpacked once at class load and decoded lazily per entry.
 */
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

/**
 * One instance serves one forwarded port for as long as the given lifetime lives; each connection
 * gets its own nested lifetime from the connections view.
 */
class SocketWrapperForPort(
  private val lifetime: Lifetime,
  private val rdPort: RdForwardedPort
) {

  companion object {
    /**
     * Holds the raw chunks unpacked by the companion init; decryptString reads these and never
     * changes them.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Per-slot cache of decoded texts, parallel to encryptedStrings; a null slot means that entry
     * has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the string table from two blobs of length-prefixed, XOR-masked chunks
    init {
      // Both blobs fill this one table in order, so it must hold every chunk of both; a 57th chunk
      // would throw ArrayIndexOutOfBoundsException.
      val table = arrayOfNulls<String>(56)
      var index = 0
      var blob = "\u00f9\u00e5\u0086\u008d\u00b4\u00dd\u0090\u00a7\u0001\u00f9\u001d`>\u00een\u009c/\u0015\u00f1u\u00f9\u000e\u00a3\\+xm\u00e7\u001e\u00bf&\rR\u00f3J\u00aa\u00aaCd\u00f9\u0002~\u00dc!\u0096&0mGOn\u00fd\u001ax\u00e3\u0093\u00e1-\u00cf\u00ad\u0011\u0006a%\u00d72\u0084W\u00c351x\u00b5\u00bfu\u00f1G\u0002;\u00c2%\u00a4\u0095\u00d5r\u0087\u00cd\u00db\u00f4\u00dc\u0000-\u0088\u0086r\$\u00a9\u00f9\u00bd9J\u000f\u00a0C\u00c0\u0016\u00a2D\u001d\u0012a\u009ctb\u00adB[u\u001cy\u00c8\u00c3F\u0019\u001c\u00a5%\u0006\u00f0\u00a6<\u001eI\u0090\u00d0Zr\u00c0\u000fCu\u00a0\u008bj\u001d\u00d3\u00bd\u001do}\u0015\u00b9\u000e\u0088a\u0090F\u00ce\u0011\u007f\u008aPf\u00a5:[\u00c9H\u00b9\u00f2u\u008e\n\u00fa%\u00ab\u00a0\rY\u001e\\\u00bd\u008a3\u0095\u00be.\u000ce\u00cbf\u0018b\u00eb\u00b4\u00a40<\u00b9\u00f5\u0088\u00ea\u00b8v\u00a5\"\u00e7\u00e7\u00a2\u00aaY\u00acb\u0081\u009b\u0091\rE\u00c7\u00df\u0086\u00faT\u009bR\u00ef\u0091]xa)\u0014\u00f1T\u00ecUUa\u009e\u00ban\u00a8\u0014\u00f9\u008c\u00d1\u00ca\u0012\u0090\u00d7'\u0013\u00d5\u0016\u0081\u00d4\u00dd\n='o3\u00aa\u009b\u00ae\u00c2\u00ec\u00d6\u009c\u0019e\u00c2\u001a\u00fe\u00a2\u00019c\u00c2\u00c5\u00fb\u00d8\u009f\u0083\u00a7\u00ca\u0080_y0\u009eL\u0006\u0008Rk\u00fb\u00ae\u0003\u000f\u00ba2\u00a81\u00ad\u00bb\u00ea\u0084Ut\u0013\u0007\u0083\u00b5\u0005\u0010j\u0091\u0088L\u00ab\u000f<{E\u00b1\u00f0\u00c7=\u00f6I\u00e3\r%\u00d3\u00d3\u0004{\u0004\u00abX\u00e9\u00d0\u009dPy&\u009dAw\u00b0\u00aa\u00f8t\u0084B{\u00b8^\u00dde\u00e8\u000fC\u00b7e\u000c\u00e5\u00e7t+\u00c9\u00e0\u008b\u00d4\"\u00da\u0015\u00a8\u0002\u00c0\$\u0095\u008f\u00ad"
      var blobLength = blob.length
      // The first chunk of the first blob has no length prefix, so its length is fixed here (8);
      // every later length is read from the blob.
      var chunkLength = '\b'.code
      // Starting at -1 lets the increment at the top of the loop land on index 0 for the first
      // chunk, and later skip over each length character.
      var offset = -1
      var blobKey = 28
      var lastBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + chunkLength).toCharArray()
        var position = 0
        do {
          // The mask cycles with period 7 over the chunk position and is combined with blobKey, so
          // the same character value unmasks differently at positions 0 and 7 only if blobKey
          // changes between blobs.
          val mask = when (position % 7) {
            0 -> 105
            1 -> 117
            2 -> 15
            3 -> 4
            4 -> 30
            5 -> 119
            else -> 94
          }
          // For example, at position 3 of the first blob the character is XORed with 28 xor 4 =
          // 24.
          chars[position] = (chars[position].code xor (blobKey xor mask)).toChar()
          position++
        } while (position < chars.size)
        table[index++] = String(chars).intern()
        // After this, offset points at the length character of the next chunk, which is read below
        // and then skipped by the next increment.
        offset += chunkLength
        if (offset < blobLength) {
          chunkLength = blob[offset].code
          continue
        }
        // The loop runs exactly two passes: the first exhaustion of a blob switches to the second
        // blob, the second exhaustion ends unpacking.
        if (lastBlob) break
        lastBlob = true
        blob = "Z!mY\n\u00cb\u00a0jZX1\n+\u00e3=f\u00a8t\u0008YE\u00bc\u00c4\u008a\u00ed\u0015|\u00c0\u0096\u00b8\u00e0R\u00d5\u00be\u00b3G\u00c7R\u00f5\u0002\u007f\u00c1\u00f9=\u00a0\u00cd\u00f0\u00a6\u00d4\u008c\"\u0006>\u00e6\u00bd3\u00a7\u00c7F\u0087\u001f\u00928\u001f\u000e\u00c1\u00063J\u00be\u00f0\u00be\u0001)\u00b5\u00b9UQ\u008c\u0010\u00ef;\u00bf\u00cf\u00df\u0007\u00fcc\u009e\u00b0\u00e1\u001f\u00f9\u0006Z\u00beYg\u0088s\u000e#\u00ec?\u00e3.\u0097\u00c9\u00ce:;\u00f6p~L\u001e\u00ca\u00b3\u00a1G\u00f3\u00fe\u00b2\u00ff\u00be\u00f6\u00c5\r\u0090\u00ed\u00a3\u00fc\u00c8+\u00f6}u+\u0084P5a\u00b0\u00874\u0091\u0010\u00f0S\u0016Q}j\u0004\u00d6\u00afC\u00e2W\u00b0\u009f\u00c6\u0092\nC\u001a\u00b4{UV\u00f0L\u00a7\u00fe\r\u00c3\u009e}\u00edGE\u00e1\u00cd\u00a9]\u00b1g\u001e\u0002\u00e93\r\u0014\u00cb\u0017\u00e5\u0001\u00da\u0006a\u00be\u0015\u0095\n\u009a*\u00c1K\"\u009d\n\u00ee\u0003\u00af\u00e2\u00f7&\u0011\u00c0\u0094'\u0000\u0019{\u00eag^uec0\u0090e\u0098\$5\u0001\u00bb\u00e9\u009c1\u00af%\u0017\u0015\u00f5\u0002\u00fc.p:\u00cbKB\u00f1\u00b5y\u001f\u00ee\u00dd\u00d2g\u0001E\u00adU)d_e0\u00ae\u00f6I\u0084V-\u00dbOq\u00b8\u008f\u0012\u00bar\u00dfp\u00c0JR\u0014\u00d6\u00d4\u00af\u00ef\"\u00c3nq\u0090^\u00831ckxbx\u009b\u0004\u00a0\u0016\u00cd6\u00b8\u00a1\u00bc\u0016\u00f6\u00c2B\u00bb.Q\u00ffT\u00c6\u00c8p1\u0012YLD\u0013\u008d\u00c9\u008fc\u00a5\u0012\u0083h\u00b2\u00c9;\u00db\u00baE\u0001\u00df\u000c\u00f2I)\u0008\u00bb\u0002\u00c7\u00c6\u00b5\u00af\u00a1\u009e\u001cM\u0019\u00ae|n\\\u00b3\u0098?\u001aw\u0099GR\u00f7\u00aa\"j\u008d\u00a6\u00bd\u00e8\u00b4\u00ff'\u00e8D_\u0016\u0010\u00c6\u00f1\u00ab\u00e9Q\u00f8\u0007\u00f4!\u00a0-\u00d5\$\u00ac\u0081\nZ\u00a5T~\u00d2\u0001\u00df\u0001\u00df\u0012_\u00e3\u00f1Gz\u00a2\u0012\u00c8\u0014l\u00f7\u00cd4p\u00f1A\u00927\u0012k\ndS_B\u00a8\u00fa\u00b0\u0084\u00eb\u00aft\u009f?<NL\u0010\u00fc\u00c4\u00e8\u00b9\u0083!\u00db\u0006M\u00c2\u0095\u00f3m\u0018tC\u0001\u00df7X\u00d1\u0016ij\u001a.*L.\u0088M`\u00d6\u00bc\u00b4\u000e\u00cd\u00b1\u00fb\u00f9\u00c9\u0094w\u00ea\u00ffC<\u0011\u00ab6=\u00a8\u009499\u0012\u00d3\u001a\u00f220\u00f7\u001fO\u007f\u00e9\u0086\u00beG\u0085\u00fck\u00eb\u00fb\u0010\u0009\u009d5\u00bc\u0086B{\u00d3@\u00e3\u001fC\u000f\u001d1\u00c2\u001d\u00db\u00aa`\u0010e\u00fbo\u0006\u00d6\u00d4s\u00f1\u008e\u00ac\u00c2\u00d8L\u0016\u00e5\u0003\u00dey{\u001d)j\u00a3[\u0092\r\u00c9\u00db\u00ac\u00e7v\u009a\u00e8ic\u0014.*\u00ed)\u00af\u00be5SjB\u00e2\u00fe\u00f7\u0091\u0086#\u00ce\u00a7\u00a0\u00d8\u0000SnY\u00e1\u0080\u0009\u00e4y\u0014^\u00ecz\u0084\u00fe\u000c\u00df\u00e8x\u008a]Ep\u00dc\u0098F\u00c2\u0011\r\u009f\\\u00c4p\u00fc\$K\u0018\u008aew\u0096\u0090\u00ebP\u00d5\"\u0096\u00ef\u00e7\u0009\u00a4\u00a9\u00e5J\u000c'\u0018\u00bfs\u00b5\u00a1\u0000\u009fN\u008b\u00d8o\u00d8\u00947\u0086\u00ae\u00be\u00e6\u00fdlH\u0004\u00d4\u00f9\u008c\u0089\u00ae\u00a3(\u000f\u00cc\u00e9\u009a\u00a4\u00fdZ#\u00c5\u0018D\u001d3\u00a2}\u0011\u00c6\u00db\u001b\u0002XT\u00a2\u00e1\u00b4\u00ae\u0085\u0098\u00a4\u001e\u00f8\u0002}Y\u000f\u0019\u00a7\u00earK\u00a8'w\u0096\u00f4&\u00d0\u0099X@\u0084?V\u009e\u00dex\u00be 1\u0019\u00ee\u009d\u00ebCE\u00ab)2\u00fe\u0004\u0089\u0008\u00ec5|A\u00fe\u0099\u0010\u009a\u00c9\u0001\u00df\u000f>\u00f2L\u00c1&&\u0007\u00bd\u00cb\u00a4\u00d4\u001d\u00a0\u00c0\u00cb\u001dc\u00e8x\u0010c\u00c3\u000eaa\u001ei\n\u00d9H\u00ab\u00b8\u00cf\u001a\u00b1\u0082\u00b7F\u00f3W\u0014\u000e\u009d\u000b\u00eb#\u0008U\u0004\u0094hj\u0004:\u0015\u00e8=\u00be\u00f7\u0098A\u0013V\u0094\u00cd\u00f1\u00d7\u008f\u00e1\u000c\u00bbH\u007f\nv\u00ef\u0000a\u008eP-"
        blobLength = blob.length
        // The second blob's first chunk length is fixed at 50 and its mask base becomes 58; offset
        // resets to -1 for the same reason as before.
        chunkLength = '2'.code
        offset = -1
        blobKey = 58
      }
      encryptedStrings = table
      decryptedStrings = arrayOfNulls(56)
    }

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    /**
     * 256 entries, so indexing with a value masked by 0xff always stays in range; the entry is
     * chosen by the first raw character of the chunk.
     */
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
      // Both id and key are mixed to find the slot; the result is masked to 16 bits but must still
      // fall below 56 or the array access throws.
      val slot = (id xor key xor 0x569a) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The shift is taken from the first character before the loop below rewrites it, so it
        // depends only on the stored chunk.
        val shift = KEY_SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor key
        // Subtraction can go negative and is wrapped into 0..255; for example a low byte of 10 and
        // a shift of 216 give 10 - 216 = -206, plus 256 = 50.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key uses bits 8 to 15 of seed xor key, wrapped into 0..255 the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use two independent running keys, so each key only sees every
        // second character.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within a byte and then mixed with the character just
            // decoded, so each character depends on all earlier ones at the same parity; for
            // example a key of 1 rotates to 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so each slot is decoded once and later calls return the same
        // instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  private val meter: Meter
  /**
   * Counts bytes read from the local socket and sent onward through toServerSocket;
   * receivedBytesCounter counts bytes arriving through toDestinationSocket and written to the
   * socket.
   */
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

    // Only logs changes of the port state; it does not affect forwarding.
    rdPort.rdPortState.advise(lifetime) {
      val stateKey = 135100898962067L
      logger.debug { decryptString(-1592369430 + 56641, -1592238360 - 63183, stateKey.toInt()) + rdPort.rdPortState.valueOrNull?.readable() }
    }

    // One scheduler is shared by every connection of this port and handed to each connection in
    // monitorConnection, so their reactive work runs on a single thread.
    val scheduler = SingleThreadScheduler(lifetime, decryptString(925878480 - 8244, 925878480 + 10712, stringKey.toInt()) + portNumber)
    // The view calls this block once per connection with a lifetime that ends when the connection
    // leaves the collection or the port lifetime ends.
    rdPort.connections.view(lifetime) { connectionLifetime: Lifetime, _, rdConnection ->
      val connectionKey = 86609257921126L
      logger.debug {
        decryptString(1242412530 - 35095, 1242412530 - 15859, connectionKey.toInt()) + rdConnection.connectionId +
        decryptString(1242412530 - 35102, 1242412530 - 27314, connectionKey.toInt()) + rdConnection.clientInitiatedPortNumber
      }
      val connectionId = rdConnection.connectionId

      // A daemon thread per connection is needed because monitorConnection blocks on socket reads,
      // and being a daemon it does not keep the JVM alive.
      thread(name = decryptString(1242412530 - 35101, -1242412530 + 39633, connectionKey.toInt()) + portNumber +
                    decryptString(1242412530 - 35080, -1242412530 + 37888, connectionKey.toInt()) + connectionId, isDaemon = true) {
        val threadKey = 24962036266564L
        logger.info(decryptString(-313650510 - 29109, 313650510 + 27194, threadKey.toInt()) + rdConnection.connectionId)
        monitorConnection(connectionLifetime, rdPort, rdConnection, scheduler)
      }

      // Registered after the thread starts, so it logs the end of the connection lifetime whether
      // or not the thread has finished.
      connectionLifetime.onTermination {
        val terminationKey = 45761095324992L
        logger.debug { decryptString(-1781241300 - -6610, 1781241300 - 31514, terminationKey.toInt()) + rdConnection.connectionId }
      }
    }
  }

  /**
   * Runs on the per-connection thread and returns only after the read loop ends or the socket
   * cannot be opened; in both cases it fires both destination shutdown signals so the other side
   * can close its end.
   */
  private fun monitorConnection(lifetime: Lifetime, port: RdForwardedPort, rdConnection: RdConnection, scheduler: IScheduler) {
    val stringKey = 27234580420234L
    val portNumber = port.portNumber
    rdConnection.setScheduler(scheduler)

    val connectionId = rdConnection.connectionId

    // The target is always the loopback address with the same port number as the forwarded port.
    val socket = try {
      Socket(InetAddress.getLoopbackAddress(), portNumber)
    }
    catch (e: IOException) {
      logger.warn(decryptString(192803970 - 29802, 192803970 - 7443, stringKey.toInt()) + portNumber +
                  decryptString(192803970 - 29801, 192803970 + 2774, stringKey.toInt()) + connectionId, e)
      // Both signals are fired before returning so the peer learns that neither direction of this
      // connection will carry data.
      rdConnection.destinationSocketInputShutdown.fire(Unit)
      rdConnection.destinationSocketOutputShutdown.fire(Unit)
      return
    }
    // Ties the socket to the connection lifetime so that ending the lifetime also affects the
    // blocking read below.
    lifetime.onTermination(socket)

    logger.debug {
      decryptString(192803970 - 29800, -192803970 - -16906, stringKey.toInt()) + portNumber +
      decryptString(192803970 - 29799, -192803970 - -24643, stringKey.toInt()) + connectionId
    }
    val timeout = Registry.intValue(decryptString(192803970 - 29798, -192803970 - -21962, stringKey.toInt()))
    // Zero or a negative value leaves the socket's default timeout; a positive one makes a read
    // that waits longer end the loop via SocketTimeoutException.
    if (timeout > 0) socket.soTimeout = timeout

    // Half-close from the peer's input side: this side stops writing, and closes the socket fully
    // only when input was already shut down too.
    rdConnection.acceptedConnectionSocketInputShutdown.advise(lifetime) {
      val shutdownKey = 74853317794529L
      try {
        logger.debug {
          decryptString(627694230 + 45498, 627694230 + 63784, shutdownKey.toInt()) + portNumber +
          decryptString(627694230 + 45505, -627694230 - 59422, shutdownKey.toInt()) + connectionId
        }
        socket.shutdownOutput()

        // Together with the symmetric handler below, this makes the socket close once both halves
        // have been shut, whichever arrives first.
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

    // Mirror of the handler above: the peer's output shutdown stops local reading, and the socket
    // is closed once output is also shut.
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

    // Carries bytes from the peer into the local socket; each payload is written in full on the
    // scheduler that handles the connection signals.
    rdConnection.toDestinationSocket.advise(lifetime) {
      val writeKey = 32991544966869L
      try {
        // Counted before the write, so bytes whose write fails are still included in the counter.
        receivedBytesCounter.add(it.bytes.size.toLong())
        logger.trace {
          decryptString(1901170350 - 26163, -1901170350 - -27251, writeKey.toInt()) + it.counter +
          decryptString(1901170350 - 26164, 1901170350 - 4548, writeKey.toInt()) + connectionId
        }
        socket.getOutputStream().write(it.bytes)
      } catch (e: IOException) {
        logger.debug(decryptString(1901170350 - 26165, -1901170350 - -11086, writeKey.toInt()) + portNumber +
                     decryptString(1901170350 - 26189, 1901170350 - 35078, writeKey.toInt()) + connectionId, e)
        // A failed write only signals output shutdown; the read loop keeps running until its own
        // exit condition.
        rdConnection.destinationSocketOutputShutdown.fire(Unit)
      }
    }

    logger.debug {
      decryptString(192803970 - 29797, -192803970 - -7944, stringKey.toInt()) + rdConnection.clientInitiatedPortNumber +
      decryptString(192803970 - 29796, -192803970 - -13425, stringKey.toInt()) + port.rdPortState.valueOrNull?.socketAddress?.port +
      decryptString(192803970 - 29795, 192803970 - 29764, stringKey.toInt()) + portNumber +
      decryptString(192803970 - 29826, 192803970 + 775, stringKey.toInt()) + connectionId
    }

    // Fired only after the socket is open and all handlers are subscribed, so any data sent in
    // response finds the write handler in place.
    rdConnection.ready.fire(Unit)

    // 4 MiB, that is 4,194,304 bytes, is the largest chunk one read can produce and one
    // toServerSocket event can carry.
    val bufferSize = 1024 * 1024 * 4
    val buffer = ByteArray(bufferSize)
    var counter = 0
    try {
      // The lifetime is checked only between reads; a read already blocking ends by data, EOF,
      // timeout or a socket error.
      while (lifetime.isAlive) {
        logger.trace { decryptString(192803970 - 29825, -192803970 - -10567, stringKey.toInt()) + connectionId }
        val read = socket.getInputStream().read(buffer)
        // -1 is end of stream: the local side closed its output, so forwarding in this direction
        // is finished.
        if (read == -1) {
          logger.debug { decryptString(192803970 - 29824, -192803970 - -11068, stringKey.toInt()) + connectionId }
          break
        }

        // A blocking read into a non-empty array returns at least one byte or -1, so 0 is treated
        // as an error and ends the loop.
        if (read == 0) {
          logger.error(decryptString(192803970 - 29823, 192803970 + 2069, stringKey.toInt()) + connectionId)
          break
        }

        // A short read gets a new array of exactly read bytes, filled by the resolved method
        // invoked with the buffer, offsets 0 and the count; for example 100 bytes read give a
        // 100-byte array.
        val array = if (read < buffer.size) {
          val array = ByteArray(read)
          val arguments = MethodResolver.packArguments(buffer, 0, array, 0, read)
          val method = MethodResolver.resolveMethod(-3066743056516072487L, stringKey)
          try {
            method.invoke(null, *arguments)
          }
          catch (e: InvocationTargetException) {
            // Unwraps the reflective wrapper so the real exception reaches the typed catch clauses
            // below.
            throw e.targetException
          }
          array
        }
        else {
          // A full read sends the buffer itself instead of a new array.
          buffer
        }

        sentBytesCounter.add(array.size.toLong())
        logger.trace {
          decryptString(192803970 - 29822, -192803970 - -7342, stringKey.toInt()) + counter +
          decryptString(192803970 - 29821, 192803970 - 29454, stringKey.toInt()) + array.size +
          decryptString(192803970 - 29820, -192803970 - -26468, stringKey.toInt()) + connectionId
        }
        // The counter gives each chunk a sequence number, starting at 0 for the first chunk of
        // this connection.
        rdConnection.toServerSocket.fire(DebugTrafficInfo(counter = counter, bytes = array))
        counter++
      }
    }
    catch (e: SocketTimeoutException) {
      // A timeout is an expected way out of the loop and is only logged at debug level.
      logger.debug {
        decryptString(192803970 - 29819, 192803970 - 21883, stringKey.toInt()) + socket.soTimeout +
        decryptString(192803970 - 29818, 192803970 - 26018, stringKey.toInt()) + connectionId
      }
    }
    catch (e: SocketException) {
      // A null exception message is replaced by another table entry so the log line still builds.
      logger.warn(decryptString(192803970 - 29816, 192803970 + 288, stringKey.toInt()) + e.javaClass +
                  decryptString(192803970 - 29815, -192803970 - -27344, stringKey.toInt()) +
                  (e.message ?: decryptString(192803970 - 29817, -192803970 - -5683, stringKey.toInt())) +
                  decryptString(192803970 - 29814, -192803970 - -19279, stringKey.toInt()) + connectionId)
    }
    catch (e: IOException) {
      logger.warn(decryptString(192803970 - 29813, 192803970 - 19755, stringKey.toInt()) + connectionId, e)
    }
    catch (t: Throwable) {
      // Catches anything else, including exceptions rethrown from the reflective call, so the
      // shutdown steps below always run.
      logger.warn(decryptString(192803970 - 29812, -192803970 - -28431, stringKey.toInt()) + connectionId, t)
    }

    logger.debug {
      decryptString(192803970 - 29811, -192803970 - -24868, stringKey.toInt()) + connectionId +
      decryptString(192803970 - 29778, -192803970 - -7432, stringKey.toInt()) + lifetime.isAlive
    }
    // Reached after every exit path of the loop; both signals tell the peer this connection is
    // finished in both directions before the socket closes.
    rdConnection.destinationSocketInputShutdown.fire(Unit)
    rdConnection.destinationSocketOutputShutdown.fire(Unit)
    socket.close()
  }
}
