/*
 * Turns raw ping readings into padded display text and mirrors wire and transport statistics into
 * string properties for a connection settings widget. It also holds editable duration properties
 * for artificial ping delays and connection settings. Values are loaded from a subclass-supplied
 * state object at construction, and later edits are written back to that state. The direct delay
 * is halved and pushed into client sessions, while the UI delay goes to a coroutine-based
 * processor. Subclasses supply the ping sources, the session registry and the state. Some of these
 * abstract members are called from the base constructor, so they must not depend on fields the
 * subclass sets in its own constructor.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.client.currentSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.clientsession.ClientSessionRegistry
import com.jetbrains.rd.platform.codeWithMe.settings.connection.ConnectionSettings
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionPropertyFactory
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigDurationStateProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigurationWidgetState
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsPresentationUtil
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsRegistryService
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project
) {

  /**
   * Seeded from the service flag at construction; the init block below writes every later change
   * back to the same service.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)

  /**
   * Stays empty until the first direct ping arrives; each Int reading is turned into text by
   * delayPresentation.
   */
  val pingsDirectProperty: IProperty<String> = Property("")
  init {
    getDirectPings(project).flowInto(lifetime, pingsDirectProperty) { delayPresentation(it) }
  }

  val pingUiProperty: IProperty<String> = Property("")
  init {
    getUiPings(project).flowInto(lifetime, pingUiProperty) { delayPresentation(it) }
  }

  /**
   * Called while the base class is still being constructed.
   */
  abstract fun getUiPings(project: Project): IPropertyView<Int>

  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  /**
   * Holds half of the configured direct delay. This is the value applied to client sessions, both
   * when it changes and when a wire connects.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * Only values that convert to a Kotlin Duration reach onDirectPingDelayChanged; anything else is
   * ignored without an error.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decodeString(19306460, -19321298, 21019550637152L.toInt()),
    unit = DurationUnit.MILLISECONDS
  ) { entry -> entry.toKotlinDurationOrNull()?.let { onDirectPingDelayChanged(it) } }

  /**
   * The callback feeds uiThreadDelayProcessor, which is assigned further down. The first value
   * applied from state comes from the init block, after that assignment.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decodeString(19306463, 19331866, 21019550637152L.toInt()),
    unit = DurationUnit.MILLISECONDS
  ) { entry -> entry.toKotlinDurationOrNull()?.let { onUiPingDelayChanged(it) } }

  /**
   * Rewritten every 500 ms once startWireStatsUpdater has been called.
   */
  val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * The ping delay properties are always part of resetConfiguration, whatever subclasses return
   * from getConnectionConfigProperties.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    delayPingDirectProperty,
    delayPingUiProperty
  )

  /**
   * Starts as the connecting state. If the current client has no wire entry, the problem is logged
   * and the property stays at that initial text.
   */
  val wireConnectionStateProperty: IProperty<String> = Property(ConnectingState.toString()).also { property ->
    val wireStorage = getWireStorage()
    val currentEntry = wireStorage.findWireEntry(application.currentSession.clientId)
    if (currentEntry == null) {
      logger.error(decodeString(19306462, -19331949, 21019550637152L.toInt()))
      return@also
    }
    currentEntry.connection().wire().stateProperty().flowInto(lifetime, property) { it.toString() }
    // Only entries present when the model is built are advised. Each one gets the current one-side
    // delay whenever it connects, provided the widget is enabled.
    wireStorage.allWireEntries().forEach { entry ->
      entry.connection().wire().connected.advise(lifetime) { connected ->
        if (connected && service<ConnectionConfigurationWidgetService>().isEnabled) {
          entry.connection().wire().clientInfo()?.clientSession()?.setDelay(delayPingDirectOneSideProperty.value)
        }
      }
    }
  }

  /**
   * The initial value comes from ConnectionSettings, and a valid edit is written straight back to
   * ConnectionSettings; the same pattern is used for the two properties below.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionSettings.connectionIdleTimeout()
    ) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionSettings.connectionIdleTimeout(it) }
    }
  }

  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionSettings.pingsInterval()
    ) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionSettings.pingsInterval(it) }
    }
  }

  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionSettings.transportLifetimeTerminationDelay()
    ) { entry ->
      entry.toKotlinDurationOrNull()?.let { ConnectionSettings.transportLifetimeTerminationDelay(it) }
    }
  }

  /**
   * Listing the lazy properties here forces all three of them during construction.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty,
  )

  abstract fun getComponentState(): ConnectionConfigurationWidgetState
  /**
   * Calls getComponentState on every access, so it always reflects what the subclass currently
   * returns.
   */
  val componentState: ConnectionConfigurationWidgetState @JvmName("componentState") get() = getComponentState()

  /**
   * Bound to the lifetime's coroutine scope, so its work ends when the lifetime terminates.
   */
  private val uiThreadDelayProcessor: ConnectionWidgetDelayableUiProcessor =
    ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  /**
   * State values are copied into the properties before the change subscriptions are installed, and
   * only then is the delay processor started.
   */
  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()
    enabledProperty.adviseNotNull(lifetime) {
      service<ConnectionConfigurationWidgetService>().isEnabled = it
    }
    // Applies the delay to the current client's session only while the widget is enabled. If the
    // registry has no client info for it, an info message is logged instead.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      getWireStorage().findClientInfo(application.currentSession.clientId)?.apply {
        if (service<ConnectionConfigurationWidgetService>().isEnabled) {
          clientSession().setDelay(delay)
        }
      } ?: let {
        logger.info(decodeString(1591679949, 1591681539, 98469123510380L.toInt()))
      }
    }
  }

  abstract fun getWireStorage(): ClientSessionRegistry

  /**
   * Each call starts its own polling loop; the loop stops when the given lifetime cancels the
   * background coroutine.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (this.isActive) {
        // The text is computed and set on the UI thread, while the loop itself stays on a
        // background coroutine.
        launchChildOnUi {
          transportSpeedStateProperty.set(
            WireStatsPresentationUtil.getWireStatsPresentableText(
              WireStatsRegistryService.getInstance().registeredWires
            )
          )
        }
        // Sets the 500 ms refresh period; the suspension is also where cancellation takes effect.
        delay(500)
      }
    }
  }

  fun subscribeOnProxyState(lifetime: Lifetime) {
    // The subscription lasts for the given lifetime, not for the model's lifetime.
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {

      // Unmasked once per listener object, with key 5 and listenerMask.
      private val prefix: String = unmaskChunk("'\u0017~\u0004Wi\u000c\r\u0017~JEc\u001c\u0003\u001ddJWd\u0019\u0006\u0014u\u000e\u0008*", 5) { listenerMask(it) }

      override fun onStateChanged(state: Boolean) {
        if (logger.isTraceEnabled) {
          logger.trace("$prefix$state")
        }
        // Setting the property also updates the service flag through the subscription made in the
        // init block.
        enabledProperty.set(state)
      }
    })
  }

  /**
   * Properties already at their default are skipped, so reset is called only where something has
   * changed.
   */
  open fun resetConfiguration() {
    _allConfigProperties.forEach {
      if (!it.isDefault()) {
        it.reset()
      }
    }
  }

  /**
   * Rebuilt as a new array on every access, so overrides of getConnectionConfigProperties are
   * picked up.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + getConnectionConfigProperties()

  open fun getConnectionConfigProperties(): Array<ConnectionConfigProperty<*>> {
    return _connectionConfigProperties
  }
  val connectionConfigProperties: Array<ConnectionConfigProperty<*>> @JvmName("connectionConfigProperties") get() = getConnectionConfigProperties()

  private fun subscribeStateOnPropertiesChange() {
    // Each edit is written back into its matching field of the component state.
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, getComponentState().delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, getComponentState().delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, getComponentState().connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, getComponentState().pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, getComponentState().transportLifetimeTerminationDelay)
  }

  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(getComponentState().delayPingDirect)
    delayPingUiProperty.applyStateProperty(getComponentState().delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(getComponentState().connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(getComponentState().pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(getComponentState().transportLifetimeTerminationDelay)
  }

  /**
   * Example: a configured delay of 120 ms becomes 60 ms on the session.
   */
  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay / 2)
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Readings of 1000 or more are shown in seconds, padded to five characters; smaller ones stay in
   * whole milliseconds, padded to four. Example: 42 becomes "  42" followed by the millisecond
   * suffix, and 1500 is formatted from 1.5.
   */
  private fun delayPresentation(valueMs: Int) : String {
    return if (valueMs >= 1000) @Suppress("SpellCheckingInspection") decodeString(-342246143, -342260910, 130103491589811L.toInt()).format(valueMs / 1000.0).padStart(5) +  decodeString(-342246137, -342236667, 130103491589811L.toInt())
    else valueMs.toString().padStart(4) +  decodeString(-342246144, -342230340, 130103491589811L.toInt())
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    // The numeric value is stored as text, because the editable property holds a string.
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(lifetime: Lifetime, stateProperty: ConnectionConfigDurationStateProperty) {
    subscribeOnChange(lifetime) { durationEntry ->
      val newValue = durationEntry.value.toLongOrNull() ?: 0
      stateProperty.value = newValue
      stateProperty.unit = durationEntry.unit
    }
  }

  companion object {
    // Masked string table; filled from packed chunks on class load, entries are unmasked lazily by decodeString
    private val maskedStrings: Array<String?> = arrayOfNulls(27)
    /**
     * A cache parallel to maskedStrings. A slot is filled the first time decodeString reaches it.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(27)

    init {
      // The first chunk of each packed string has a fixed length (8, then 13). Every later chunk
      // is preceded by one char whose code gives that chunk's length. After the first packed
      // string is used up, the second one is read with key 81, and then the loop stops. All chunks
      // together must fit into the 27 slots.
      var count = 0
      var packed = "ka\u0089\u00a0\u008e\u00e6Lw\u0001k\u0001k\u0001k\u0001k\u0011T\u009f\u00d4Z~\u0000y%\u00e7TW\u00b2\u00f3\u008eU\u00fc\u00d2"
      var key = 75
      var chunkLength = 8
      var position = -1
      var lastPart = false
      while (true) {
        position++
        maskedStrings[count++] = unmaskChunk(packed.substring(position, position + chunkLength), key) { tableMask(it) }
        position += chunkLength
        if (position < packed.length) {
          chunkLength = packed[position].code
          continue
        }
        if (lastPart) break
        packed = "\u0093\u00d8\u0014\u00da-\u00e4F\u00e9\u00fb\u00c5*\u00f2rND\u00c2\u0096h{\u00c3CHt\r9\u00d6\u00a2\u00b8n\u0089\u00d6>t\u00f7\u000b\u00a2\u00ec\u0090\u00e5\u00a9AH]LZ>-B\u00d8=TI?\u00a4\u0009\u000fw\u00c5g\u0011\u0086!H!\u001d\u0094>\u00ef-\u0083\u001eG[%3[\u00da\u0013\u00af\u0001\u0084\u0095[\u0001\u00d6+\u00c1=\u0096z\u0000U\u0001q\u0001q\u0003%\u00e1J\u0004J\u007f@\u00b3\u0001q\u0002e\u001e\u0001q\u0001q\u0001q\u0001q\u0001q\u0001q\u0001q\u0001q\u0001q\u0001q=\u001f\u00a4\u00e1\u0000t\u00fe3\u0080\u00e3\u00fb\u0010\u001e4K\u00161QJKt\u00ecn,\u0007\u001f\u0081\u00ba\u00a6:Z\u00c0I\u0088\u008a'\u00bb\u00ac\u0085\u0090\u00ea\u0004\u0094:\u00d1\u00bbF\u00d4\u00e3\u00f2\u0012\u00ef\u00c4{\u001e\u00b3HWw\u00da~\u00d0"
        key = 81
        chunkLength = 13
        position = -1
        lastPart = true
      }
    }

    /**
     * Leaves five units, from milliseconds to days, in enum order.
     */
    val durationUnitValues = DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    private val logger = Logger.getInstance(Companion::class.java)

    /**
     * Position mask for table chunks. unmaskChunk passes index % 7, so only 0 to 6 occur, and 6
     * maps to 20.
     */
    private fun tableMask(index: Int): Int = when (index) {
      0 -> 47; 1 -> 37; 2 -> 39; 3 -> 14; 4 -> 125; 5 -> 21
      else -> 20
    }

    /**
     * Same scheme as tableMask but with its own values; 6 maps to 125.
     */
    private fun listenerMask(index: Int): Int = when (index) {
      0 -> 97; 1 -> 125; 2 -> 21; 3 -> 111; 4 -> 55; 5 -> 15
      else -> 125
    }

    // XORs every char with the key and a mask that cycles over seven positions
    private fun unmaskChunk(text: String, key: Int, mask: (Int) -> Int): String {
      // The do-while reads index 0 before any check, so the text must not be empty.
      val chars = text.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (key xor mask(index % 7))).toChar()
        index++
      } while (index < chars.size)
      // Interning makes equal unmasked strings share one instance.
      return String(chars).intern()
    }

    private fun decodeString(index: Int, key: Int, seed: Int): String {
      // The slot is the low 16 bits of index, seed and a constant XORed together, and it must land
      // in 0 to 26.
      val slot = (index xor seed xor 0xffffcbb9.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // Fails with a null error if the slot was never filled by the companion init block.
      val chars = maskedStrings[slot]!!.toCharArray()
      // The first char's low byte selects an offset from a fixed 256-entry table.
      val offset = when (chars[0].code and 0xff) {
        0 -> 186; 1 -> 187; 2 -> 124; 3 -> 126; 4 -> 172; 5 -> 160; 6 -> 113; 7 -> 75
        8 -> 169; 9 -> 225; 10 -> 245; 11 -> 242; 12 -> 102; 13 -> 7; 14 -> 91; 15 -> 209
        16 -> 235; 17 -> 21; 18 -> 231; 19 -> 28; 20 -> 34; 21 -> 142; 22 -> 188; 23 -> 171
        24 -> 154; 25 -> 233; 26 -> 192; 27 -> 123; 28 -> 104; 29 -> 234; 30 -> 106; 31 -> 57
        32 -> 118; 33 -> 100; 34 -> 39; 35 -> 239; 36 -> 81; 37 -> 98; 38 -> 64; 39 -> 167
        40 -> 17; 41 -> 237; 42 -> 147; 43 -> 96; 44 -> 92; 45 -> 56; 46 -> 70; 47 -> 179
        48 -> 218; 49 -> 93; 50 -> 145; 51 -> 16; 52 -> 208; 53 -> 15; 54 -> 40; 55 -> 238
        56 -> 213; 57 -> 189; 58 -> 127; 59 -> 65; 60 -> 219; 61 -> 74; 62 -> 212; 63 -> 193
        64 -> 85; 65 -> 6; 66 -> 0; 67 -> 129; 68 -> 184; 69 -> 54; 70 -> 217; 71 -> 114
        72 -> 90; 73 -> 241; 74 -> 128; 75 -> 14; 76 -> 22; 77 -> 49; 78 -> 197; 79 -> 134
        80 -> 158; 81 -> 10; 82 -> 116; 83 -> 122; 84 -> 164; 85 -> 166; 86 -> 103; 87 -> 119
        88 -> 243; 89 -> 163; 90 -> 27; 91 -> 148; 92 -> 206; 93 -> 211; 94 -> 86; 95 -> 67
        96 -> 249; 97 -> 58; 98 -> 159; 99 -> 12; 100 -> 252; 101 -> 26; 102 -> 97; 103 -> 216
        104 -> 45; 105 -> 250; 106 -> 83; 107 -> 105; 108 -> 230; 109 -> 162; 110 -> 112; 111 -> 176
        112 -> 29; 113 -> 149; 114 -> 135; 115 -> 146; 116 -> 191; 117 -> 251; 118 -> 31; 119 -> 25
        120 -> 232; 121 -> 43; 122 -> 229; 123 -> 190; 124 -> 18; 125 -> 99; 126 -> 8; 127 -> 136
        128 -> 30; 129 -> 246; 130 -> 150; 131 -> 151; 132 -> 66; 133 -> 205; 134 -> 200; 135 -> 50
        136 -> 71; 137 -> 23; 138 -> 36; 139 -> 20; 140 -> 138; 141 -> 214; 142 -> 76; 143 -> 2
        144 -> 185; 145 -> 48; 146 -> 1; 147 -> 61; 148 -> 19; 149 -> 121; 150 -> 178; 151 -> 247
        152 -> 248; 153 -> 41; 154 -> 228; 155 -> 254; 156 -> 183; 157 -> 180; 158 -> 204; 159 -> 161
        160 -> 44; 161 -> 80; 162 -> 199; 163 -> 139; 164 -> 202; 165 -> 72; 166 -> 132; 167 -> 35
        168 -> 201; 169 -> 141; 170 -> 69; 171 -> 174; 172 -> 73; 173 -> 143; 174 -> 220; 175 -> 244
        176 -> 55; 177 -> 108; 178 -> 87; 179 -> 13; 180 -> 78; 181 -> 196; 182 -> 177; 183 -> 107
        184 -> 157; 185 -> 77; 186 -> 47; 187 -> 110; 188 -> 226; 189 -> 5; 190 -> 137; 191 -> 198
        192 -> 182; 193 -> 130; 194 -> 168; 195 -> 111; 196 -> 3; 197 -> 156; 198 -> 131; 199 -> 255
        200 -> 82; 201 -> 195; 202 -> 224; 203 -> 101; 204 -> 94; 205 -> 115; 206 -> 62; 207 -> 236
        208 -> 144; 209 -> 79; 210 -> 155; 211 -> 32; 212 -> 88; 213 -> 173; 214 -> 38; 215 -> 125
        216 -> 120; 217 -> 63; 218 -> 133; 219 -> 181; 220 -> 68; 221 -> 51; 222 -> 203; 223 -> 37
        224 -> 46; 225 -> 59; 226 -> 222; 227 -> 253; 228 -> 240; 229 -> 223; 230 -> 11; 231 -> 117
        232 -> 210; 233 -> 4; 234 -> 24; 235 -> 42; 236 -> 33; 237 -> 194; 238 -> 152; 239 -> 60
        240 -> 84; 241 -> 221; 242 -> 165; 243 -> 227; 244 -> 207; 245 -> 95; 246 -> 9; 247 -> 89
        248 -> 52; 249 -> 109; 250 -> 153; 251 -> 215; 252 -> 175; 253 -> 140; 254 -> 170
        else -> 53
      }
      val mixed = key xor seed
      // Subtracting the offset can go negative, so 256 is added. Example: a low byte of 10 with an
      // offset of 30 gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd key is taken the same way from the second byte of key xor seed.
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys. After each char, its key is rotated
      // right by 3 bits within a byte and XORed with the char just produced.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Example: evenKey 8 gives 1 from ushr 3 and 256 from shl 5. The bit above the byte is
          // cut off by the final mask, leaving 1 xor the char.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Cached, so later calls for the same slot return the interned instance without decoding
      // again.
      decodedStrings[slot] = String(chars).intern()
      return decodedStrings[slot]!!
    }
  }
}
