/*
 * Races every registered TransportCreator to open a client connection and returns the first
 * transport that passes its check, within a configured wait timeout. connect launches one
 * SessionConnectJob per creator on a shared coroutine scope. The jobs of one attempt share a
 * CompletableFuture, an AtomicInteger of finished creators and a nested session lifetime. The
 * companion exposes registerTransportIn, checkTransportIn and notifyCreatorFinished as internal
 * entry points, and notifyCreatorFinished fails the shared future once the finished count reaches
 * the number of registered creators. Log and error texts come from a string table unpacked once in
 * the companion's init block and decoded on demand by decrypt.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import com.intellij.openapi.client.currentSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.application
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.codeWithMe.config.TransportType
import com.jetbrains.rd.platform.codeWithMe.settings.network.timeouts.TimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.clientsession.ClientSessionConnection
import com.jetbrains.rd.platform.codeWithMe.clientsession.ClientSessionRegistry
import com.jetbrains.rd.platform.codeWithMe.common.coroutines.CoroutineScopes
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.FrameCodec
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.RemoteTransport
import com.jetbrains.rd.platform.codeWithMe.connection.socket.exceptions.TransportException
import com.jetbrains.rd.platform.codeWithMe.state.Cancelled
import com.jetbrains.rd.platform.codeWithMe.state.Connected
import com.jetbrains.rd.platform.codeWithMe.state.Connecting
import com.jetbrains.rd.platform.codeWithMe.state.ConnectionStateHub
import com.jetbrains.rd.platform.codeWithMe.state.Disconnected
import com.jetbrains.rd.platform.codeWithMe.state.Failed
import com.jetbrains.rd.platform.codeWithMe.state.SessionConnectionStateHub
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private val LOG = logger<TransportConnector>()

/**
 * The constructor lifetime bounds every session lifetime created by connect, and its coroutine
 * scope runs stateHub and the Disconnected emission.
 */
class TransportConnector(private val lifetime: Lifetime) : CreatorRegistry {

  // A concurrent list, so creators may be added while a connect is iterating; connect launches
  // from a snapshot, but notifyCreatorFinished compares against the live size.
  private val creators: ConcurrentList<TransportCreator> = ContainerUtil.createConcurrentList<TransportCreator>()
  // Reads the companion-level counter, so it counts connect calls from every TransportConnector
  // instance that got past the empty-creators check, not just this one.
  val sessionsCount: Int
    get() = sessionCounter.get()

  /** The session's state: Connecting while a connect runs, then Connected or Failed; Disconnected when its transport ends. */
  val stateHub: ConnectionStateHub =
    SessionConnectionStateHub(lifetime.coroutineScope, TransportConnector::class.java.simpleName)

  // Returns a copy, so callers cannot change the registry through the returned list.
  override fun getCreators(): List<TransportCreator> = creators.toList()

  override fun addCreator(creator: TransportCreator) {
    creators.add(creator)
  }

  // Here `creators` is the parameter, which shadows the field; each one is appended in order, and
  // duplicates are kept, so a creator added twice gets two jobs per connect.
  override fun addCreators(creators: List<TransportCreator>) {
    creators.forEach(::addCreator)
  }

  // Returns an empty list when no creator has the given transport type.
  override fun findCreatorsByTransport(transportType: TransportType): List<TransportCreator> =
    creators.filter { it.transportType == transportType }

  // The `lifetime` parameter is the caller's and differs from `this.lifetime`; ending the caller's
  // lifetime terminates the session lifetime created below.
  override suspend fun connect(lifetime: Lifetime): ClientInfo {
    // Converting the Long to Int keeps only its low 32 bits; decrypt mixes this seed with each id
    // and salt to pick and decode a table entry.
    val seed = 21089399123057L.toInt()
    LOG.info(decrypt(1109769690 - (-13659).toChar().code, -1109769690 - -(-5797).toChar().code, seed) + creators.size)

    // Throws before any state is emitted or the counter is touched, so with no creators stateHub
    // keeps its previous state and sessionsCount does not grow.
    if (creators.isEmpty()) {
      throw TransportException(decrypt(1109769690 - (-13660).toChar().code, 1109638620 + (-7996).toChar().code, seed))
    }
    stateHub.emitState(Connecting)
    val future = CompletableFuture<ClientInfo>()
    // Nested in the connector's lifetime, so it ends when the connector's lifetime ends, when the
    // caller's lifetime ends (via the callback below), or when the wait below fails.
    val sessionLifetimeDef = this.lifetime.createNested()
    // getAndIncrement numbers sessions from 0: the first connect logs session 0 and leaves the
    // counter at 1.
    val sessionCount = sessionCounter.getAndIncrement()
    val sessionLog = decrypt(1109769690 - (-13661).toChar().code, -1109769690 - -(-2766).toChar().code, seed) + sessionCount

    lifetime.onTermination {
      logTermination(sessionLog)
      sessionLifetimeDef.terminate()
    }

    // Shared by every job of this attempt; notifyCreatorFinished increments it once per finished
    // creator.
    val finished = AtomicInteger(0)
    // Iterates a snapshot, so a creator added while jobs are being launched gets no job in this
    // attempt.
    creators.toList().forEach {
      val transportTypeName = it.transportType.displayName
      val creatorLog = decrypt(1109769690 - (-13662).toChar().code, 1109638620 + (-15098).toChar().code, seed) +
                       transportTypeName +
                       decrypt(1109769690 - (-13663).toChar().code, 1109769690 - (-12856).toChar().code, seed) +
                       sessionCount

      LOG.debug { creatorLog + decrypt(1109769690 - (-13664).toChar().code, 1109638620 + (-12566).toChar().code, seed) + it.name }

      // Launched on the shared CoroutineScopes scope rather than the caller's coroutine, so
      // cancelling connect does not cancel these jobs directly; each job receives
      // sessionLifetimeDef, which connect terminates on failure.
      CoroutineScopes.instance().coroutineScope().launch(CoroutineScopes.dispatcher()) {
        SessionConnectJob(it, sessionLifetimeDef, creatorLog, sessionCount, this@TransportConnector, future, finished, sessionLog).execute()
      }
    }

    // A kotlin.time.Duration, used as the upper bound for waiting on the shared future.
    val timeout = TimeoutSettings.transportWaitTimeout().value
    LOG.info(sessionLog + decrypt(1109769690 - (-13665).toChar().code, 1109638620 + (-9530).toChar().code, seed) + timeout +
             decrypt(1109769690 - (-13666).toChar().code, -1109638620 + -(-3987).toChar().code, seed))

    val transport: ClientInfo = try {
      // On timeout withTimeoutOrNull returns null and error() throws IllegalStateException; if the
      // future was completed exceptionally, await rethrows that exception; both reach the catch
      // below.
      withTimeoutOrNull(timeout) { future.await() }
                                   ?: error(decrypt(1109769690 - (-13667).toChar().code, -1109638620 + -(-15097).toChar().code, seed) + timeout)
    }
    catch (e: Exception) {
      // Ending the session lifetime first lets the jobs still running see the attempt is over
      // before the failure state is published and the exception is rethrown.
      sessionLifetimeDef.terminate()
      // Cancelled only for cancellation of the calling coroutine (kotlinx's CancellationException
      // is this java.util.concurrent class); a timeout or a failure from every creator yields
      // Failed.
      stateHub.emitState(if (e is CancellationException) Cancelled else Failed)
      throw e
    }

    LOG.info(sessionLog + decrypt(1109769690 - (-13668).toChar().code, 1109638620 + (-3920).toChar().code, seed) + transport.name)

    // Reached only after a transport completed the future in time, so Connected is never emitted
    // for a failed or cancelled attempt.
    stateHub.emitState(Connected)
    // The termination callback cannot suspend, so it launches a coroutine in the connector's
    // scope; UNDISPATCHED starts emitState at once on the terminating thread until its first
    // suspension point.
    transport.lifetimeDefinition.onTermination {
      this.lifetime.coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) { stateHub.emitState(Disconnected) }
    }
    // The connection is registered under the clientId of the current client session, together with
    // the session lifetime that owns it.
    service<ClientSessionRegistry>().register(application.currentSession.clientId, ClientSessionConnection(sessionLifetimeDef, transport))
    return transport
  }

  // Logs the chosen transport, then sends its parameters, encoded by FrameCodec, as a frame over
  // the transport's channel.
  private fun registerTransport(creatorName: String, transportInfo: ClientInfo) {
    LOG.info(creatorName + decrypt(-1041351150 - -617, -1041351150 - 982, 85142390316842L.toInt()) + transportInfo.name)

    transportInfo.channel.send(FrameCodec.encode(transportInfo.parameters))
  }

  // Waits for exactly one frame on the transport's channel, bounded by transportCheckTimeout, and
  // returns true only for a RemoteTransport whose version is compatible.
  private suspend fun checkTransport(creatorName: String, transportInfo: ClientInfo): Boolean {
    val seed = 116477932141951L.toInt()
    val timeout: Duration = TimeoutSettings.transportCheckTimeout().value

    LOG.info(creatorName + decrypt(-1580966340 - -17395, 1580966340 - 19071, seed) + transportInfo.name +
             decrypt(-1580966340 - -17392, 1580966340 - 28795, seed) + timeout)
    // Null here means no frame arrived before the timeout; the receive is cancelled at that point.
    val answer: Frame? = withTimeoutOrNull(timeout) {
      transportInfo.channel.receive()
    }

    return when (answer) {
      is RemoteTransport -> {
        // A RemoteTransport answer passes or fails solely on isVersionCompatible.
        answer.isVersionCompatible
      }
      // Timeout case: logged at debug level and reported as a failed check.
      null -> {
        LOG.debug { creatorName + decrypt(-1580966340 - -17393, 1580966340 - 18172, seed) + timeout }
        false
      }
      else -> {
        // Any other frame type is unexpected: it is logged as a warning with the frame itself and
        // the check fails.
        LOG.warn(creatorName + decrypt(-1580966340 - -17390, 1580966340 - 23696, seed) + answer)
        false
      }
    }
  }

  companion object {
    /**
     * Filled once by the init block; each entry stays encoded until decrypt first asks for its
     * slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache with the same 27 slots as encryptedStrings; a slot stays null until decrypt decodes
     * it.
     */
    private val decryptedStrings: Array<String?>

    // Unpacks the string table: two blocks of length-prefixed chunks, each masked with its own key.
    init {
      // Sized for 27 entries; the two blocks together must yield no more chunks than that, or
      // count runs past the array.
      val strings = arrayOfNulls<String>(27)
      var count = 0
      // The first chunk of a block is 21 chars; every later chunk is preceded by a single char
      // whose code is its length.
      var data = "\u00cf\u008e\u0004\rgq\u0082\u0096\u0006/\u001c\u0002S.\u00d2\u0093\u00a7\u00ae\u0013\u0005\u000c\u0001\u00cf\u0001\u00cf\u0001\u00cf\u0001\u00cf\$P\u00a2\u00f6 \u00bbP\u00e0\u0090\u009a\u0088HN\u00d0\u000e\u00ca\u0009\u00f1\u00ef\u0006;\u00d4H\u00fa\u00bc1(+y\u00f3`z\u00b6d\u00b3\u00a0\u00b7 V\u0089\u00d4_o\u00e4\u0095^s\u0000\u00faU\u00d7\u0019P[\u00eeN\\\u00d5PZw\u00b3-u\u00c9\u00b4\u00bd\u000c\u00a2A\u0013\u00acE\u0093b\u00ef\u000b\u00a5\u0091P\u0097\u001b\u0010\u0099\u0092\u00bb2\u00e4|\u00bf\n\u0001\u00f9&\u00f5Y\u00f9s\u00cf\u008a\\\r\u009b\u009c\u0088\u00a9k\u00e0)ZC\u0080\u00da\u0011O\u0013\u0016\u00d2u\u0092qN=`!\u0096?\u0099%s\u0005\u00c1;(f0\u00b2\u0007\u00aa\u0088\u00cf\u00b2\u0009\u00d1x[5\u0080~\u00a5v\u0009:a\u00d3\u00f0m{\u00f4\u00b4\u00f4\u0094\u0000\u009cd\u00a9~l\u00d1O\u008bG]\u0082A\u00ffJ\u00c9:\u007f\u0005}H\u00e1\u000f\u0010\u0014fV\u00f0U\u00dd\u0092\u00e4\u0016%\u00aa\u00d9\u0017\u00933zaE\u0095\u00af\u00cfXT\u00ef\u00c8\u00e8\u00ffy\u00ec\u00fe\u001bEx\u00e6\u00d0.D\u008a5\u00e7N\n\u0011\u001c:\u001eGH7\u00e2\u00a7\u0018\u00d6\u00c9G~\u00b0?\u00f2B]\u00a9\u0006\u00d0\u00b4\u00e1"
      var key = 76
      var chunkLength = 21
      // Starts at -1 so the increment at the top of the loop lands on 0 for the first chunk; for
      // later chunks the same increment skips the length char.
      var position = -1
      var secondBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask cycles with the index modulo 7 and is XORed with the block key, so the same
          // char decodes differently at different positions.
          val mask = when (j % 7) {
            0 -> 123
            1 -> 58
            2 -> 19
            3 -> 26
            4 -> 4
            5 -> 18
            else -> 111
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        // When data remains, the char at position holds the next chunk's length, and the loop's
        // next increment moves past it.
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        // The end of the second block ends unpacking; the end of the first switches to the second
        // block.
        if (secondBlock) {
          break
        }
        secondBlock = true
        // The second block restarts with the same 21-char first chunk and position -1 but uses its
        // own key.
        data = "p\u0010[9[\u00fd!\u001c\u00beFD\u0015\u00a8\u00f1Y\u00f0\u00a3\u00169B\u00f3\u0001\u00e9\u001b1,<\u008ck7m\u008c\r\u00fd\u0001\u0093\u0013\u00b6Pwy \u00c2\u00fa*]\u00c7\u00a2e\u00df3\u0019)\u00af;\u007f\u001f\u00ae\u00f1\u00b0\u0085\u0095h\u00bb7 \u00bd\\\u00a6\u00cfA\u00f7\u000b\u0009\u00c28\u0080\u0008)\u00da\u00a2u\u00ee\u00d2^\u009e\u0016<\u00ca\u0097\u00dc\u0011y\u00a1\u00b2'G\u00a0}\u001a\u008c\u00b4*\u0080\u00d2}\u00bfl\u008d\u001bi\u00f2=\u00dbD\u0096\n\u00a1g%(>\u00ca\u001dZ\u00eez9\u00e7\u00d8~;\u00ebD\u00ec:\u00f7\u0001\u00e9\u0006c]}|(u\u001f)\u00003\u00be\nq\u00a5HE\u00bbM{2\u008b\u00cd\u0091\u0014\u00b3X\u0004\u00fa\u00c84\u0010\u00c2\u0090\\\u00d6c,\u00ed\u0010\u0019\u00bcd\u00a5\u00ec\u0003\u00d7(`\u0003\u00cb\u0003\u0087Y\u00f2\u00ee\u000eo!\u00d5\u001cY,\u00a2\u00f5\u001e\u0091\u00cbY\u00adc\"\u0098\u0084\u008f\u00a1}\u00a5\u00e4\u0004)&w\u001d0o6V\u00ffB\u001f4\u000f\u00009\u0010\u009c\u00fe\u00b3\u008c:_\u00cf\u00e3\u00b4\u00fc"
        chunkLength = 21
        position = -1
        key = 106
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(27)
    }

    /**
     * Lives in the companion, so every connector instance draws session numbers from this one
     * counter.
     */
    private val sessionCounter = AtomicInteger(0)

    private fun logTermination(sessionLog: String) {
      LOG.debug { sessionLog + decrypt(-31850010 - -(-3868).toChar().code, -31850010 - -(-1545).toChar().code, 38199407324573L.toInt()) }
    }

    /**
     * Internal wrapper that lets package code outside the class reach the private
     * registerTransport of a given connector.
     */
    internal fun registerTransportIn(connector: TransportConnector, creatorName: String, transportInfo: ClientInfo) =
      connector.registerTransport(creatorName, transportInfo)

    /**
     * Internal wrapper for the private suspending checkTransport; it suspends for as long as the
     * check waits.
     */
    internal suspend fun checkTransportIn(connector: TransportConnector, creatorName: String, transportInfo: ClientInfo) =
      connector.checkTransport(creatorName, transportInfo)

    /**
     * Called once per finished creator; the call whose increment equals the registered creator
     * count fails the future. With 3 creators, the third call raises the count to 3 and completes
     * the future exceptionally.
     */
    internal fun notifyCreatorFinished(
      finished: AtomicInteger,
      transportConnector: TransportConnector,
      future: CompletableFuture<ClientInfo>,
      sessionLog: String,
      sessionCount: Int,
      creatorLog: String,
      creator: TransportCreator
    ) {
      val seed = 134662434101355L.toInt()

      LOG.debug { creatorLog + decrypt(-1970506380 - -20937, -1970506380 - -19165, seed) + creator.name }
      // If a transport already completed the future, completeExceptionally has no effect, so a
      // late final failure does not override a success.
      if (finished.incrementAndGet() == transportConnector.creators.size) {
        future.completeExceptionally(TransportException(
            sessionLog + decrypt(-1970506380 - -20926, 1970506380 - 18744, seed) + transportConnector.creators.size +
            decrypt(-1970506380 - -20927, -1970506380 - -5630, seed) + sessionCount +
            decrypt(-1970506380 - -20924, 1970506380 - 2960, seed)
        ))
      }
    }

    // Decodes an entry of the string table and caches the result.
    private fun decrypt(id: Int, salt: Int, seed: Int): String {
      // The slot is the low 16 bits of id xor seed xor 0x5f41; it must fall within 0..26 or the
      // array access throws.
      val slot = (id xor seed xor 0x5f41) and 0xffff
      // Decodes only on the first request for a slot; later calls return the cached string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first char selects an offset from a fixed mapping of byte
        // values 0..254, with 79 for any other value.
        val offset = when (chars[0].code and 0xff) {
          0 -> 14
          1 -> 102
          2 -> 200
          3 -> 235
          4 -> 254
          5 -> 81
          6 -> 169
          7 -> 184
          8 -> 13
          9 -> 182
          10 -> 155
          11 -> 109
          12 -> 95
          13 -> 239
          14 -> 147
          15 -> 24
          16 -> 203
          17 -> 175
          18 -> 118
          19 -> 251
          20 -> 116
          21 -> 114
          22 -> 245
          23 -> 158
          24 -> 248
          25 -> 47
          26 -> 126
          27 -> 193
          28 -> 144
          29 -> 192
          30 -> 107
          31 -> 0
          32 -> 22
          33 -> 156
          34 -> 197
          35 -> 247
          36 -> 18
          37 -> 32
          38 -> 189
          39 -> 187
          40 -> 221
          41 -> 33
          42 -> 157
          43 -> 240
          44 -> 55
          45 -> 170
          46 -> 62
          47 -> 75
          48 -> 29
          49 -> 31
          50 -> 208
          51 -> 98
          52 -> 214
          53 -> 72
          54 -> 49
          55 -> 94
          56 -> 34
          57 -> 218
          58 -> 54
          59 -> 173
          60 -> 133
          61 -> 1
          62 -> 139
          63 -> 41
          64 -> 9
          65 -> 37
          66 -> 150
          67 -> 63
          68 -> 76
          69 -> 20
          70 -> 233
          71 -> 145
          72 -> 172
          73 -> 2
          74 -> 64
          75 -> 52
          76 -> 56
          77 -> 83
          78 -> 3
          79 -> 19
          80 -> 178
          81 -> 125
          82 -> 229
          83 -> 210
          84 -> 127
          85 -> 27
          86 -> 119
          87 -> 103
          88 -> 153
          89 -> 39
          90 -> 110
          91 -> 255
          92 -> 66
          93 -> 92
          94 -> 12
          95 -> 159
          96 -> 124
          97 -> 162
          98 -> 117
          99 -> 205
          100 -> 163
          101 -> 224
          102 -> 219
          103 -> 204
          104 -> 220
          105 -> 115
          106 -> 195
          107 -> 68
          108 -> 171
          109 -> 165
          110 -> 93
          111 -> 234
          112 -> 190
          113 -> 96
          114 -> 238
          115 -> 53
          116 -> 237
          117 -> 5
          118 -> 191
          119 -> 166
          120 -> 243
          121 -> 106
          122 -> 40
          123 -> 113
          124 -> 211
          125 -> 108
          126 -> 194
          127 -> 30
          128 -> 167
          129 -> 71
          130 -> 4
          131 -> 129
          132 -> 73
          133 -> 46
          134 -> 168
          135 -> 121
          136 -> 154
          137 -> 242
          138 -> 89
          139 -> 88
          140 -> 6
          141 -> 188
          142 -> 61
          143 -> 91
          144 -> 212
          145 -> 7
          146 -> 132
          147 -> 216
          148 -> 161
          149 -> 176
          150 -> 152
          151 -> 206
          152 -> 87
          153 -> 28
          154 -> 217
          155 -> 90
          156 -> 86
          157 -> 8
          158 -> 128
          159 -> 44
          160 -> 74
          161 -> 138
          162 -> 252
          163 -> 16
          164 -> 48
          165 -> 137
          166 -> 209
          167 -> 249
          168 -> 42
          169 -> 228
          170 -> 100
          171 -> 120
          172 -> 215
          173 -> 179
          174 -> 148
          175 -> 99
          176 -> 160
          177 -> 82
          178 -> 97
          179 -> 67
          180 -> 123
          181 -> 77
          182 -> 181
          183 -> 50
          184 -> 213
          185 -> 199
          186 -> 122
          187 -> 164
          188 -> 130
          189 -> 244
          190 -> 101
          191 -> 57
          192 -> 17
          193 -> 236
          194 -> 201
          195 -> 85
          196 -> 140
          197 -> 177
          198 -> 226
          199 -> 131
          200 -> 143
          201 -> 231
          202 -> 78
          203 -> 230
          204 -> 253
          205 -> 151
          206 -> 202
          207 -> 135
          208 -> 84
          209 -> 23
          210 -> 183
          211 -> 10
          212 -> 232
          213 -> 45
          214 -> 43
          215 -> 174
          216 -> 11
          217 -> 223
          218 -> 25
          219 -> 59
          220 -> 60
          221 -> 246
          222 -> 142
          223 -> 136
          224 -> 65
          225 -> 186
          226 -> 35
          227 -> 241
          228 -> 180
          229 -> 80
          230 -> 207
          231 -> 227
          232 -> 112
          233 -> 198
          234 -> 69
          235 -> 26
          236 -> 104
          237 -> 196
          238 -> 111
          239 -> 21
          240 -> 58
          241 -> 134
          242 -> 146
          243 -> 36
          244 -> 149
          245 -> 51
          246 -> 250
          247 -> 222
          248 -> 38
          249 -> 105
          250 -> 185
          251 -> 225
          252 -> 141
          253 -> 15
          254 -> 70
          else -> 79
        }
        // The even-position key comes from the low byte of salt xor seed and the odd-position key
        // from its second byte, each reduced by the offset and wrapped into 0..255; for example a
        // byte of 10 with offset 14 gives -4, wrapped to 252.
        val mixed = salt xor seed
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys; after each char is decoded its key is rotated
        // right by 3 within 8 bits and XORed with the decoded char, so each output depends on the
        // earlier output of the same parity. Rotating key 1 gives 32.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interned before caching, so repeated lookups of a slot return the same String instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
