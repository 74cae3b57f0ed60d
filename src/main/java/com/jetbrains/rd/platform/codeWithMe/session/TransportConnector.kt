package com.jetbrains.rd.platform.codeWithMe.session

import com.intellij.openapi.diagnostic.debug
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.codeWithMe.config.TransportType
import com.jetbrains.rd.platform.codeWithMe.settings.network.timeouts.TimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.common.coroutines.CoroutineScopes
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.FrameCodec
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.RemoteTransport
import com.jetbrains.rd.platform.codeWithMe.connection.socket.exceptions.TransportException
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class TransportConnector(private val lifetime: Lifetime) : CreatorRegistry {

  private val creators: ConcurrentList<TransportCreator> = ContainerUtil.createConcurrentList<TransportCreator>()
  val sessionsCount: Int
    get() = sessionCounter.get()

  override fun getCreators(): List<TransportCreator> = creators.toList()

  override fun addCreator(creator: TransportCreator) {
    creators.add(creator)
  }

  override fun addCreators(creators: List<TransportCreator>) {
    creators.forEach(::addCreator)
  }

  override fun findCreatorsByTransport(transportType: TransportType): List<TransportCreator> =
    creators.filter { it.transportType == transportType }

  override suspend fun connect(lifetime: Lifetime): ClientInfo {
    val seed = 21089399123057L.toInt()
    LOG.info(decrypt(1109769690 - (-13659).toChar().code, -1109769690 - -(-5797).toChar().code, seed) + creators.size)

    if (creators.isEmpty()) {
      throw TransportException(decrypt(1109769690 - (-13660).toChar().code, 1109638620 + (-7996).toChar().code, seed))
    }
    val future = CompletableFuture<ClientInfo>()
    val sessionLifetimeDef = this.lifetime.createNested()
    val sessionCount = sessionCounter.getAndIncrement()
    val sessionLog = decrypt(1109769690 - (-13661).toChar().code, -1109769690 - -(-2766).toChar().code, seed) + sessionCount

    lifetime.onTermination { logTermination(sessionLog) }

    val finished = AtomicInteger(0)
    creators.toList().forEach {
      val transportTypeName = it.transportType.displayName
      val creatorLog = decrypt(1109769690 - (-13662).toChar().code, 1109638620 + (-15098).toChar().code, seed) +
                       transportTypeName +
                       decrypt(1109769690 - (-13663).toChar().code, 1109769690 - (-12856).toChar().code, seed) +
                       sessionCount

      LOG.debug { creatorLog + decrypt(1109769690 - (-13664).toChar().code, 1109638620 + (-12566).toChar().code, seed) + it.name }

      CoroutineScopes.instance().coroutineScope().launch(CoroutineScopes.dispatcher()) {
        try {
          val clientInfo = it.create(sessionLog, sessionLifetimeDef)

          registerTransport(creatorLog, clientInfo)

          if (checkTransport(creatorLog, clientInfo)) {
            future.complete(clientInfo)
          }
          else {
            onCreatorFinished(finished, this@TransportConnector, future, sessionLog, sessionCount, creatorLog, it)
          }
        }
        catch (error: Throwable) {
          LOG.error(error)
          onCreatorFinished(finished, this@TransportConnector, future, sessionLog, sessionCount, creatorLog, it)
        }
      }
    }

    val timeout = TimeoutSettings.transportWaitTimeout().value
    LOG.info(sessionLog + decrypt(1109769690 - (-13665).toChar().code, 1109638620 + (-9530).toChar().code, seed) + timeout +
             decrypt(1109769690 - (-13666).toChar().code, -1109638620 + -(-3987).toChar().code, seed))

    val transportFuture: ClientInfo = withTimeoutOrNull(timeout) { future.await() }
                                   ?: error(decrypt(1109769690 - (-13667).toChar().code, -1109638620 + -(-15097).toChar().code, seed) + timeout)

    LOG.info(sessionLog + decrypt(1109769690 - (-13668).toChar().code, 1109638620 + (-3920).toChar().code, seed) + transportFuture.name)

    return transportFuture
  }

  private fun registerTransport(creatorName: String, transportInfo: ClientInfo) {
    LOG.info(creatorName + decrypt(-1041351150 - -617, -1041351150 - 982, 85142390316842L.toInt()) + transportInfo.name)

    transportInfo.channel.send(FrameCodec.encode(transportInfo.parameters) as Frame)
  }

  private suspend fun checkTransport(creatorName: String, transportInfo: ClientInfo): Boolean {
    val seed = 116477932141951L.toInt()
    val timeout: Duration = TimeoutSettings.transportCheckTimeout().value

    LOG.info(creatorName + decrypt(-1580966340 - -17395, 1580966340 - 19071, seed) + transportInfo.name +
             decrypt(-1580966340 - -17392, 1580966340 - 28795, seed) + timeout)
    val transportFuture: Frame? = withTimeoutOrNull(timeout) {
      transportInfo.channel.receive()
    }

    return when (transportFuture) {
      is RemoteTransport -> {
        transportFuture.isVersionCompatible
      }
      null -> {
        LOG.debug { creatorName + decrypt(-1580966340 - -17393, 1580966340 - 18172, seed) + timeout }
        false
      }
      else -> {
        LOG.warn(creatorName + decrypt(-1580966340 - -17390, 1580966340 - 23696, seed) + transportFuture)
        false
      }
    }
  }

  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the string table: two blocks of length-prefixed chunks, each masked with its own key.
    init {
      val strings = arrayOfNulls<String>(27)
      var count = 0
      var data = ""
      var key = 76
      var chunkLength = 21
      var position = -1
      var secondBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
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
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        if (secondBlock) {
          break
        }
        secondBlock = true
        data = ""
        chunkLength = 21
        position = -1
        key = 106
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(27)
    }

    private val sessionCounter = AtomicInteger(0)

    private fun logTermination(sessionLog: String) {
      LOG.debug { sessionLog + decrypt(-31850010 - -(-3868).toChar().code, -31850010 - -(-1545).toChar().code, 38199407324573L.toInt()) }
    }

    private fun onCreatorFinished(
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
      val slot = (id xor seed xor 0x5f41) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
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
        val mixed = salt xor seed
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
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
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
