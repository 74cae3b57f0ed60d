/*
 * Finds the public address a UDP socket is seen from, by sending STUN binding requests and reading
 * the MappedAddress attribute of the replies. maintainStunServerConnection starts one daemon
 * thread per server. The thread registers a reply handler on the socket, then resends the same
 * request every pingDelay while the lifetime is alive. The first parsed address completes the
 * returned future. getStunnedAddress runs this for every server under a nested lifetime, returns
 * the first address or null, and then ends that lifetime so every thread and handler stops. Log
 * texts come from a table unpacked once when the object is created and decoded into a cache slot
 * on first use.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.text.Formats
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import de.javawi.jstun.attribute.ChangeRequest
import de.javawi.jstun.attribute.MappedAddress
import de.javawi.jstun.attribute.MessageAttributeInterface
import de.javawi.jstun.header.MessageHeader
import de.javawi.jstun.header.MessageHeaderInterface
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout

/**
 * A singleton whose only state is the two string tables; all connection state lives in locals and
 * closures of each call.
 */
object StunConnector {
  // Log strings are kept encrypted and decoded lazily on first use.
  private val encryptedStrings: Array<String?> = unpackEncryptedStrings()
  /**
   * Cache parallel to encryptedStrings, with 36 slots to match. A slot stays null until
   * decryptString first decodes that entry.
   */
  private val decryptedStrings = arrayOfNulls<String>(36)

  private val logger = logger<StunConnector>()

  /**
   * The returned future completes with the first mapped address the server reports; later
   * addresses cannot change it. It completes exceptionally if the worker fails with anything but
   * InterruptedException. It never completes if the lifetime ends before any reply arrives.
   */
  fun maintainStunServerConnection(lifetime: Lifetime,
                                   socket: IDatagramSocketWrapper,
                                   stunTurnUrl: StunTurnUrl,
                                   pingDelay: Duration = Duration.ofSeconds(1)
  ): CompletableFuture<InetSocketAddress> {
    // The Long literal is truncated to its low 32 bits, and decryptString uses the result together
    // with each call's code and seed.
    val key = 115378049342823L.toInt()

    val mappedAddressFuture = CompletableFuture<InetSocketAddress>()

    val threadName = "${decryptString(-1952090439, 1952111826, key)}${socket.localAddress}"
    // A daemon thread does not keep the JVM alive if the lifetime is never terminated.
    val thread = thread(name = threadName, isDaemon = true) {
      val threadKey = 31432890734691L.toInt()
      try {
        logger.info("${decryptString(-1974897741, -1974906582, threadKey)}${stunTurnUrl}")
        // Host resolution blocks and can throw; a failure here reaches the Throwable branch and
        // completes the future exceptionally.
        val stunAddress = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
        // The lifetime may have ended during resolution; returning here registers no handler and
        // leaves the future pending.
        if (lifetime.isNotAlive) {
          logger.debug("$threadName${decryptString(-1974897742, -1974921741, threadKey)}")
          return@thread
        }

        // The handler is registered before the first send so that a fast reply cannot arrive
        // unobserved.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { mappedAddress ->
          mappedAddressFuture.complete(mappedAddress)
        }

        // The request is built once and its bytes are resent unchanged on every loop pass.
        val bindingRequest = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest)

        val changeRequest = ChangeRequest()
        bindingRequest.addMessageAttribute(changeRequest)

        val headerBytes = bindingRequest.bytes

        // Thread.interrupted() also clears the interrupt flag, so an interrupt seen here ends the
        // loop normally instead of reaching the catch.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace("${decryptString(-1974897739, -1974901977, threadKey)}${stunTurnUrl.protocol.name}" +
                         "${decryptString(-1974897740, 1974910841, threadKey)}${socket.localAddress}" +
                         "${decryptString(-1974897737, 1974904880, threadKey)}$stunAddress")
          }

          // A failed send is only logged, so a temporary network error does not stop later
          // retries.
          runCatching {
            socket.send(headerBytes, stunAddress)
          }.onFailure {
            logger.debug("${decryptString(-1974897738, 1974896809, threadKey)}${stunTurnUrl.protocol.name}" +
                         "${decryptString(-1974897751, -1974904647, threadKey)}${socket.localAddress}" +
                         "${decryptString(-1974897752, -1974923091, threadKey)}$stunAddress" +
                         "${decryptString(-1974897749, -1974906052, threadKey)}${it.message}", it)
          }

          // An interrupt during the sleep throws InterruptedException and lands in the quiet
          // branch below, which leaves the future uncompleted.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        if (logger.isTraceEnabled) logger.trace("$threadName${decryptString(-1974897750, 1974926899, threadKey)}")
      }
      catch (e: Throwable) {
        // Any other failure, including a failed host lookup, is logged and passed to the caller
        // through the future.
        logger.error("$threadName${decryptString(-1974897747, 1974896195, threadKey)}${e.message}", e)
        mappedAddressFuture.completeExceptionally(e)
      }
    }

    // After termination the loop notices the dead lifetime at its next check, at most about one
    // pingDelay later, while the join waits for the thread.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }

    return mappedAddressFuture
  }

  /**
   * Returns the first address any server reports. It returns null if the timeout passes first, or
   * if every server's future fails. Example: server A fails and server B answers after one second;
   * B's callback completes the result with B's address. When allOf then completes exceptionally,
   * its complete(null) has no effect.
   */
  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4)
  ): InetSocketAddress? {
    val key = 22490079923945L.toInt()
    val firstRespondedServerFuture = CompletableFuture<InetSocketAddress?>()
    // Start time used only to log how many milliseconds the winning answer took.
    val getStunnedAddressStartTime = System.currentTimeMillis()
    // The nested lifetime ties all per-server threads and packet handlers to this call. The
    // finally block ends them whether the call returns, times out or is cancelled.
    val nestedDefinition = lifetime.createNested()
    try {
      val nestedLifetime = nestedDefinition.lifetime

      val futures = servers.map { server ->
        logger.debug { "${decryptString(1631167798, 1631171034, key)}$server" }
        // The callback runs on whichever thread completes the future: the packet handler's thread
        // on success, or the worker thread on failure.
        maintainStunServerConnection(nestedLifetime, socket, server).whenComplete { stunnedAddress, throwable ->
          val completionKey = 121344515155415L.toInt()
          logger.trace { "${decryptString(-1195864552, 1195848310, completionKey)}$stunnedAddress" }
          // A failing server is only logged and leaves the shared result untouched, so the other
          // servers can still answer.
          if (throwable != null) {
            logger.error("${decryptString(-1195864549, -1195853787, completionKey)}$server", throwable)
            return@whenComplete
          }
          else {
            logger.info("${decryptString(-1195864550, -1195837335, completionKey)}$stunnedAddress" +
                        "${decryptString(-1195864555, -1195857855, completionKey)}$server" +
                        "${decryptString(-1195864556, 1195836527, completionKey)}${System.currentTimeMillis() - getStunnedAddressStartTime}" +
                        decryptString(-1195864553, 1195852987, completionKey))
            // Only the first complete call takes effect, so slower servers cannot overwrite the
            // winner.
            firstRespondedServerFuture.complete(stunnedAddress)
          }
        }
      }

      // allOf completes only when every future has completed. It fails if any of them failed,
      // which turns the all-failed case into a null result instead of a wait. With an empty server
      // list it completes normally at once, so the call waits for the full timeout and returns
      // null.
      val combinedFuture = CompletableFuture.allOf(*futures.toTypedArray())
      combinedFuture.whenComplete { _, throwable ->
        if (throwable != null)
          firstRespondedServerFuture.complete(null)
      }

      return try {
        // Only the timeout is turned into null below; a cancellation of the calling coroutine
        // still propagates.
        withTimeout(timeout) {
          firstRespondedServerFuture.await()
        }
      }
      catch (ex: TimeoutCancellationException) {
        logger.info("${decryptString(1631167797, -1631179348, key)}${Formats.formatDuration(timeout)}")
        null
      }.also { result ->
        if (result == null)
          logger.info("${decryptString(1631167796, 1631182623, key)}$servers")
      }
    }
    finally {
      // Stops every thread and handler started above, including those of servers that never
      // answered.
      nestedDefinition.terminate()
    }
  }

  /**
   * Subscribes to packets whose source equals the server's resolved address and passes every
   * parsed mapped address to the handler. The host is resolved again here, so it must resolve to
   * the same address the worker sends to.
   */
  private fun addStunPacketsHandler(lifetime: Lifetime,
                                    socketWrapper: IDatagramSocketWrapper,
                                    stunTurnUrl: StunTurnUrl,
                                    handler: (mappedAddress: InetSocketAddress) -> Unit) {
    // Captured by the closure: the first address per subscription is logged at info, and every
    // later one at trace.
    var loggedMappedAddress = false
    socketWrapper.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(InetAddress.getByName(stunTurnUrl.host),
                                                                             stunTurnUrl.portNotNull)) { packetBytes ->
      val packetKey = 69537126763617L.toInt()
      val header = MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingResponse)
      // A packet that fails to parse is logged and dropped, and the subscription stays active for
      // the next one.
      runCatching {
        header.parseAttributes(packetBytes)
      }.onFailure {
        logger.warn("${decryptString(1606248359, -1606223749, packetKey)}${stunTurnUrl.protocol.name}" +
                    "${decryptString(1606248358, -1606231631, packetKey)}${stunTurnUrl.host}" +
                    "${decryptString(1606248367, -1606249919, packetKey)}${it.message}", it)
        return@adviseOnSpecificAddressPackets
      }

      // A reply without a MappedAddress attribute is ignored.
      header.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress)?.also {
        // The cast gives access to the address and port fields of the attribute.
        it as MappedAddress
        val mappedAddress = InetSocketAddress(it.address.inetAddress, it.port)
        if (!loggedMappedAddress) {
          logger.info("${decryptString(1606248346, 1606228142, packetKey)}${stunTurnUrl.protocol.name}" +
                      "${decryptString(1606248345, 1606222753, packetKey)}${mappedAddress}")
          loggedMappedAddress = true
        }
        else {
          logger.trace {
            "${decryptString(1606248356, -1606248002, packetKey)}${stunTurnUrl.protocol.name}" +
            "${decryptString(1606248347, 1606251301, packetKey)}$mappedAddress"
          }
        }
        // Called for every reply; the caller's future keeps only the first value.
        handler(mappedAddress)
      }
    }
  }

  /**
   * Fills all 36 slots from two packed strings. The second call starts at the count returned by
   * the first, so slot indices continue across both.
   */
  private fun unpackEncryptedStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(36)
    val count = unpackChunks("\u0017-l3\u00db\u00ceR+", 8, 111, strings, 0)
    unpackChunks("\u0014.o0\u00d8\u00cdQ(\u0084\u0001\u0014\u0001\u0014\u000f\u0006o\u00c5\u000c\u00d69Y\"\"\u00ae\u00d82\u0091\u00d9\u0085\u0017\u00bd\u0094\u0086kXwQ\u00d8\u0083\u00aaq\u0088\u00f1\u0000\u00dcg\u00e2\u00be=3\u00008\u00f0\u0016\u0004\u00bdN\u0017\u0008\u00c1_\u00f2'}\u00ab\u00caB|\u00b4\u00ee\u00b2A\u00cb\u00f4\u00bc\u00ef\u001e\u0082\"\u009e\u00da'\u00a4\u0017\u009a\u00d2\u00d3\u00a2\u008b2%\u00de\u00c1\u0008t\u00cb\u0097r\u00b6\u00c6\u001e\u00e3F\u00b0?Ao\u0001\u0014\u0001\u0014\u00145v\u00fb\u009c\u00049m\u00b1_/\u00f6\u00c4N\u00a2\u009d\u0011e\n\u00d7\u00e7&j\u00075\u00dc\u0090\u00f5\u0002\u000b\u00fd).8\u00c0d\u00cb*\u00f9\u00be\u00cf\u00d0\u0091\u00d7\u00ff\u008f3\u000c\u00b6\nl&<\u0082~\"\u008b\u001cK\u00c9\u0008\u00a6\u00a3\u00ea\u00a8&\u00dc)\r\u0016\u00b7\u001c\u00d2\u00b2\u00cb\u00d31L\u008f\u0019\u00c1\u00df\u00cb\u000f\u00c4v\u00cc#~\u00eePj\u0004cnNf\u000fxd8\u0013\u0009\u00eci\u00c3\u00d0\u00b3\u00e2\u0086`\u00b3\u009a\u0016t\u00f2\u00aao\u00c4h\u00d0;\u00b3\u00f7F\u0002;\u00b4\u00da\u0001\u000f\u00cd\u00063_\u00d1\u0004Q\u00b5\u0008\u001d\u0002['\u000c\u0018= \u00e6s\u001b\u001b?\u0005!\u00ca\u000b\u0002\u00b7Q\u001b\u0003\u0008e\u00e0\u00c2\u00b2\u00c7\u009d|R@\u00e7\u00edy\u00ca\u00f7\u009c\u0094\u00b7q\u00a6\u00d2a~\u00b0R\u0083\u0018\u00c6\u00b2\u0085\u0004\u00cb*\u0094\u00d3`c\u0011M\u00b2\u0086\u00069\u0088w%H\u00e4Wn!\u00132\u0081\u00f4\u00e3\u00b8vi\u00e6\u001c\u00af\u001b\u00cdl^\u0002lfF@\u0007V\u009blT\u00f9\u0094S\u0004=e\u0084\u00b9\u0003O\u00a3\u00d7\u0001\u0014\r+\u0089IcT\u00f4\u00e6\u0001\u00b3E9@U\u000f)\u0086\r\u00ee\u00a9\u00e0\u00eb\u00f8\u0091K\u00ec\u008e\u0017NU\u0001\u0014\u0012\u001d6\u00d0c\u00d3\u00c8]Q\u00c2o\u00cb\u007fR\u00ed\rp\u0002\u0096\u0015*Xa\u0097\u00b1g\u00f0\u00bc\u0084\u00c3\u00fa\u00d3\u00f9=j\u00a4\u00beh)\u00f8\u00d6\u000c9\u00a9T\u0090C\u00b6O\u0090\u0091\u009c\u0089\u00cb\u0015os\u00c9\u00f2\u00a4\u00cbR)\u00d0qp\u0085\u00a8\u00f7@\u00fd\u00fbC\u0081\u009d\u00c3", 9, 108, strings, count)
    return strings
  }

  // Each chunk's length is stored in the character that precedes the next chunk.
  private fun unpackChunks(data: String, firstChunkLength: Int, chunkKey: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var chunkLength = firstChunkLength
    // Starting at -1 lets the increment at the top of each pass skip the length character, or
    // reach 0 on the first pass.
    var offset = -1
    while (true) {
      offset++
      target[count++] = unpackChunk(data.substring(offset, offset + chunkLength), chunkKey)
      offset += chunkLength
      // The input must end exactly after a chunk; a length reaching past the end makes substring
      // throw.
      if (offset >= data.length) return count
      chunkLength = data[offset].code
    }
  }

  /**
   * XORs each character with chunkKey combined with a mask that repeats every 7 positions, so
   * positions 0, 7, 14 and so on share a mask.
   */
  private fun unpackChunk(chunk: String, chunkKey: Int): String {
    val chars = chunk.toCharArray()
    var index = 0
    // The do-while touches index 0 before checking the size, so a chunk must hold at least one
    // character.
    do {
      val mask = when (index % 7) {
        0 -> 84
        1 -> 110
        2 -> 2
        3 -> 93
        4 -> 16
        5 -> 5
        else -> 45
      }
      chars[index] = (chars[index].code xor (chunkKey xor mask)).toChar()
      index++
    } while (index < chars.size)
    return String(chars).intern()
  }

  private fun decryptString(code: Int, seed: Int, key: Int): String {
    // Only the low 16 bits are kept; for valid inputs they must fall in 0..35, or the array access
    // throws.
    val slot = (code xor key xor 0x2bda) and 0xffff
    if (decryptedStrings[slot] == null) {
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first character's low byte, passed through the substitution table, is subtracted from
      // both starting keys.
      val shift = substitution(chars[0].code and 0xff)
      val mixed = seed xor key
      // The subtraction can go negative; adding 256 keeps each key within one byte.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys, each changing only when a character of
      // its own parity is decoded.
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits, then mixes in the just-decoded character.
          // Every later character of that parity therefore depends on all earlier ones.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }

  /**
   * A fixed one-to-one byte mapping: inputs 0..254 are listed explicitly, and else covers 255, the
   * only other value the caller's 0xff mask can produce.
   */
  private fun substitution(value: Int): Int = when (value) {
    0 -> 151; 1 -> 143; 2 -> 180; 3 -> 220; 4 -> 126; 5 -> 147; 6 -> 185; 7 -> 10; 8 -> 92; 9 -> 86
    10 -> 113; 11 -> 164; 12 -> 5; 13 -> 236; 14 -> 50; 15 -> 154; 16 -> 128; 17 -> 159; 18 -> 18; 19 -> 202
    20 -> 125; 21 -> 26; 22 -> 178; 23 -> 130; 24 -> 1; 25 -> 64; 26 -> 122; 27 -> 238; 28 -> 212; 29 -> 138
    30 -> 62; 31 -> 82; 32 -> 80; 33 -> 69; 34 -> 117; 35 -> 214; 36 -> 167; 37 -> 123; 38 -> 11; 39 -> 239
    40 -> 233; 41 -> 104; 42 -> 184; 43 -> 142; 44 -> 248; 45 -> 188; 46 -> 210; 47 -> 148; 48 -> 229; 49 -> 196
    50 -> 168; 51 -> 205; 52 -> 74; 53 -> 39; 54 -> 37; 55 -> 100; 56 -> 124; 57 -> 61; 58 -> 140; 59 -> 57
    60 -> 211; 61 -> 70; 62 -> 72; 63 -> 152; 64 -> 199; 65 -> 25; 66 -> 20; 67 -> 209; 68 -> 206; 69 -> 52
    70 -> 55; 71 -> 105; 72 -> 251; 73 -> 65; 74 -> 58; 75 -> 231; 76 -> 110; 77 -> 215; 78 -> 79; 79 -> 190
    80 -> 98; 81 -> 112; 82 -> 40; 83 -> 160; 84 -> 198; 85 -> 28; 86 -> 109; 87 -> 73; 88 -> 114; 89 -> 195
    90 -> 121; 91 -> 216; 92 -> 207; 93 -> 177; 94 -> 90; 95 -> 166; 96 -> 155; 97 -> 201; 98 -> 226; 99 -> 6
    100 -> 162; 101 -> 29; 102 -> 243; 103 -> 48; 104 -> 223; 105 -> 133; 106 -> 224; 107 -> 59; 108 -> 145; 109 -> 30
    110 -> 84; 111 -> 17; 112 -> 139; 113 -> 134; 114 -> 19; 115 -> 22; 116 -> 217; 117 -> 131; 118 -> 129; 119 -> 21
    120 -> 118; 121 -> 252; 122 -> 173; 123 -> 31; 124 -> 12; 125 -> 44; 126 -> 254; 127 -> 47; 128 -> 115; 129 -> 232
    130 -> 249; 131 -> 181; 132 -> 136; 133 -> 93; 134 -> 35; 135 -> 14; 136 -> 49; 137 -> 191; 138 -> 174; 139 -> 255
    140 -> 170; 141 -> 132; 142 -> 245; 143 -> 107; 144 -> 43; 145 -> 203; 146 -> 127; 147 -> 182; 148 -> 87; 149 -> 241
    150 -> 165; 151 -> 194; 152 -> 193; 153 -> 27; 154 -> 7; 155 -> 9; 156 -> 144; 157 -> 71; 158 -> 119; 159 -> 204
    160 -> 179; 161 -> 85; 162 -> 120; 163 -> 200; 164 -> 33; 165 -> 95; 166 -> 240; 167 -> 222; 168 -> 176; 169 -> 234
    170 -> 187; 171 -> 242; 172 -> 250; 173 -> 42; 174 -> 23; 175 -> 36; 176 -> 77; 177 -> 38; 178 -> 228; 179 -> 227
    180 -> 8; 181 -> 156; 182 -> 34; 183 -> 103; 184 -> 63; 185 -> 15; 186 -> 2; 187 -> 137; 188 -> 237; 189 -> 111
    190 -> 83; 191 -> 78; 192 -> 172; 193 -> 183; 194 -> 75; 195 -> 221; 196 -> 97; 197 -> 13; 198 -> 175; 199 -> 197
    200 -> 89; 201 -> 169; 202 -> 67; 203 -> 46; 204 -> 88; 205 -> 54; 206 -> 41; 207 -> 135; 208 -> 247; 209 -> 45
    210 -> 81; 211 -> 192; 212 -> 76; 213 -> 186; 214 -> 91; 215 -> 244; 216 -> 235; 217 -> 116; 218 -> 230; 219 -> 102
    220 -> 161; 221 -> 150; 222 -> 108; 223 -> 158; 224 -> 163; 225 -> 219; 226 -> 246; 227 -> 96; 228 -> 141; 229 -> 24
    230 -> 213; 231 -> 94; 232 -> 225; 233 -> 106; 234 -> 153; 235 -> 189; 236 -> 16; 237 -> 101; 238 -> 171; 239 -> 66
    240 -> 4; 241 -> 208; 242 -> 3; 243 -> 218; 244 -> 53; 245 -> 0; 246 -> 146; 247 -> 253; 248 -> 51; 249 -> 149
    250 -> 60; 251 -> 157; 252 -> 99; 253 -> 32; 254 -> 68; else -> 56
  }
}
