/*
 * Builds a scrollable connection-settings tab whose controls are bound to a
 * ConnectionConfigInternalWidgetModel that subclasses create through getModel. getControl stores
 * that model in _model for as long as the given lifetime lives, and every panel builder,
 * subscription and reset check reads it through the model getter. Control ids, message keys and
 * error texts are not literals in the code; decryptString produces them from a table that the
 * companion init unpacks once. The model's enabled flag switches between a disabled notice and the
 * connection panels, and a reset link re-checks requireReset whenever a watched value changes.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationEntry
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigIntProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses supply getModel, dropTransport and dropWire, and may append panels through
 * addAdditionalPanels.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  /**
   * State here is shared by every instance: two layout margins plus the packed string tables,
   * which are unpacked once when the class loads.
   */
  companion object {
    /**
     * Left indent that withSubItemMargin applies to row captions, so they sit inside their
     * collapsible panel.
     */
    private const val SUB_ITEM_MARGIN_LEFT = 20
    /**
     * Left indent of the notice shown while the widget is disabled.
     */
    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    // Masks applied to the packed string table, cycling by character index
    private val CHUNK_MASKS = intArrayOf(78, 118, 73, 90, 17, 33, 92)

    // Per-string key offsets, selected by the low byte of the first character
    private val KEY_OFFSETS = intArrayOf(
      93, 75, 62, 128, 117, 221, 127, 81, 136, 205,
      252, 253, 61, 230, 28, 219, 208, 14, 146, 107,
      94, 176, 153, 229, 78, 210, 34, 40, 245, 209,
      249, 231, 76, 35, 193, 170, 173, 37, 52, 172,
      197, 56, 53, 5, 240, 150, 162, 108, 185, 175,
      251, 186, 59, 129, 211, 77, 113, 223, 91, 45,
      10, 242, 188, 134, 86, 147, 120, 130, 79, 12,
      243, 7, 141, 148, 39, 216, 54, 165, 33, 194,
      67, 112, 73, 119, 69, 90, 80, 255, 105, 224,
      100, 228, 203, 9, 68, 41, 103, 102, 19, 47,
      51, 198, 1, 226, 217, 239, 82, 164, 104, 191,
      20, 187, 44, 160, 227, 24, 241, 171, 232, 179,
      85, 125, 213, 195, 123, 124, 155, 72, 38, 32,
      169, 87, 126, 2, 167, 222, 238, 237, 190, 244,
      225, 248, 8, 36, 142, 122, 58, 214, 196, 250,
      184, 46, 106, 25, 159, 204, 156, 181, 42, 64,
      65, 110, 189, 4, 202, 17, 50, 180, 111, 157,
      149, 71, 192, 66, 23, 215, 114, 154, 3, 161,
      131, 96, 166, 70, 139, 43, 16, 200, 98, 101,
      236, 83, 132, 121, 118, 6, 109, 60, 235, 212,
      137, 140, 178, 115, 13, 254, 201, 168, 48, 21,
      233, 27, 207, 63, 174, 220, 163, 15, 22, 92,
      246, 31, 234, 143, 182, 116, 152, 206, 99, 29,
      97, 158, 145, 18, 26, 95, 183, 144, 74, 199,
      89, 84, 247, 11, 135, 177, 0, 49, 30, 151,
      138, 133, 57, 218, 55, 88,
    )

    /**
     * Holds the strings unpacked by init, in the order their chunks appear; decryptString decodes
     * them further by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Lazily filled cache with the same 44 slots, so each slot is decoded at most once.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Walks two packed sources, cutting each into chunks and XOR-ing every chunk char with the
     * current key combined with CHUNK_MASKS[index % 7].
     */
    init {
      // Fixed at 44 slots, so more than 44 chunks across both sources would throw
      // ArrayIndexOutOfBoundsException.
      val strings = arrayOfNulls<String>(44)
      var count = 0
      // Only the first chunk's length (17) is given in code; each later length is the char that
      // follows the previous chunk.
      var source = "ozr\u00f7\u008aq\u0014c\u00bfo\u00f5G\u00cd\u0089\u00f5\u0005\u00bd\u0007\u00b8\r0\u00fb\u0010Q\u00f6\u001dC\u009c\u0086\u00e4!9\u00e8\$z!\u0015\u00df\u0082n\u00ff\u00f2d/\u008f\u00a8O\u00fc\u0082\u008d\u00dd\u0096\u00f7e\u0017\u001c\u0097,\u001c\u00f2r\u00fb\u0082|7*\u00ac\u00a5\u00a8KX1,\u0089\u009a\u009b\u00ae\u008f\u00bah\u00dc\u00138\u009f"
      var sourceLength = source.length
      var chunkLength = 17
      // Offset starts at -1 because the loop increments before reading. First pass: the chunk
      // spans 0..16, offset becomes 17 (the length char), and the next ++ starts the following
      // chunk at 18.
      var offset = -1
      // Part key. The first source uses 99 and the second uses 3, so the same mask positions give
      // different XOR values per part.
      var key = 99
      var secondPart = false
      // Two packed parts: each chunk is followed by the length of the next one
      while (true) {
        // Steps past the length char, or from -1 to 0 at the start of a part.
        offset++
        val chars = source.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          // The mask cycles every seven chars, so index 8 uses CHUNK_MASKS[1] again.
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // While chars remain, the char at offset is read as the next chunk's length, not as data.
        if (offset < sourceLength) {
          chunkLength = source[offset].code
          continue
        }
        // Stops only after the second source is also exhausted.
        if (secondPart) break
        // Switches to the second source and resets length, offset and key, because its chunks
        // follow the same layout with different starting values.
        source = "]eL_\u00d6\u00e6\u00c3\u00d1\u00e2\u00dd\u00af\u00e4\u00f8\u0085\u0012*\u00a5\u00b6\u00eb\u00dbdv\u0016)1z+VhP\u00ea\u00f9\u00022YK\u00b1\u008e\u00c5\u008e\u00b5\u00c8\u00bb\u0083\u0090\u0083M}\u00b0\u00a2\u008c\u00b3b)A<%\u001dCP7\u0007\u00ff\u00edeZ_\u0014\u00e6\u009b\u00d1\u00e9\u00dd\u0001]\u0001]\u0001]*C\u00f60l\u00f7\u00cf\u0082\u001c\u0008\u00a0K)\u00f5\u0012\u0015\u0008\u000c\u000b\u00f9\u00e5\u00dd\\\u00b2#\u0005\u00d8-\u00ef\$4\u0003\u0002p\u009e\u00b1C\u00fe\u00e1u\u00da\u008f\u00d8\u0001]\u0001]\u0001]\u0001]\u0001]\u0001]\u0001]\u0001]\u0017G\u008cj\u008a\u00d0\u0098\u00ba|\\F\u00d0G\u0091\u0008\u0018\u0012\u001fR0\u00cdT\u001c}\"9pP48[\u00f6\u00db\u0080\u00d3\u0086\u00cd\u001fdWt\u009cSj\u00a3\u001b\u001c\u0019\u00aa\u0019j\u00d1\u0006\"\u0012@\u00b9\u00ee{\u001c\u00e8\u00bd\u000ex\u001e\u00fdz\u00e7b\u00b0\u0086\u00d5\u0098\u00a9\u00b2\u00af\u008fN\\\u00c9q\u00f1\u0017\u008c\u00dbs\u00d7/\u001a\u00b0\u00e4\u0005S\u007f\u0098VK\u00e7%6k\u0084\u00a7;\u00f2\u00c5\u00a7D\u00bcQ6K\u0001\u0012Z\u0001]\u0002[\u00b7\u0001]\u0001]\u0018\u00cf\u00c6{\u00c3\u00f2\u00b1\u00feY\u00d4\u00e2\u00c1\u00d3\u00b3\u009a\\@\u0097\u00186\u008fs9\u00d1\u008f\u000cg\u00b2e\u00a7U\u0090\u00deM\u0080O!\u00ea\u0001]\u0001]\u001a\u00ac\u00e8\u0017\u0006\u007f\u0009ON\u00e2\u0000\u0007\u008fk\u0011G1\u00f46[M\u00ed\u0085\\r7\u0090\u0001]\u0001]\u0008f\u00f8?\u00cbX\u0089\u00d0`\u0017\u00fbo\u00fd\u00f6\"\u0017\u00e4\u008d\u0097x\u00a9\u0080\u00be\u00f0\u00fd\r\u00a3\u00b1\u00a5\u00bd\u00b9\u009dy\u0017\u00f8\n\u009dZ.\u0082e?\u00a7.\u00afJ~\u00a9\u00e5&\u00a0\u00d4\u00d1\u001d\u00a3\u0002r\u0013\\N\u0009\u00d2\u00bc\u00937\u001d\u00edj\u009b\u00c1\"\u00abeV\u00f4\u00fb\u009d\u0017,\u00ba\u0007L}@\u000fg\u00ea%\u0006+K\u0085C\u00a3td\\\u001a\u00ea\u00c4\u00eb\u001b{\u00e4\u00ed\u0087 9\u00a4H\u009f\u00c0\u00a8\u0097\u009e\u0012\u00f9Q#:\u00b1\u00d7\u00b0\u00a1\u00b6\u0004S\u00d7\u0095 )\u00ce\u00a7\u00c2i\u0091\u008d]\u00bab\u000c\u00c3\n\u0098k\u0000q\u0010\u00eb\u0092\u00e7\u0017\u00ce\u000b\u00b7\u00a1\u00ad\u0017o\u000e\u0002\u00c0\u0016\u00b1\u008e\u00b4\u00ca\u000b\u0090\u00c1}3f=C,\u0088\u00af\u0002\u00e9P\u00eb\u0081\u008b\u0018\u001b*\u0018\u00c7\u0018e\u00ca\u000c6\u008a\u000f\nn\u00ca-s\u00b6r\u00c6\u008bH\u00ebLOc\u009c\u00dc\u00bb\u0014\u00e6Z^PV\u00c3j\u0017F+\u00fe\u00f2\u0093\u00a7\u00b1\u00a7\u00d6\u00faG\u000e\u0018/\u0001g;q\u00ae\u008e\u00ba\u00da\u009e\u0000\\\u008bk[~w\u00df,v\u00f9#kJ"
        sourceLength = source.length
        chunkLength = 73
        offset = -1
        key = 3
        secondPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(44)
    }

    /**
     * Picks a slot from index and salt, and derives two byte keys from seed xor salt, each reduced
     * by a KEY_OFFSETS entry. Even and odd chars are decoded with separate rolling keys, and the
     * result is cached.
     */
    private fun decryptString(index: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result must fall in 0..43, or the array access
      // throws. Callers pass arithmetic expressions that are evaluated at the call site.
      val slot = (index xor salt xor 0xfffffe7c.toInt()) and 0xffff
      // The cache is keyed by slot alone, so a later call for the same slot returns the cached
      // text whatever seed it passes.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first char's low byte picks the offset before decoding, and that char is then
        // decoded like the rest.
        val keyOffset = KEY_OFFSETS[chars[0].code and 0xff]
        val mixed = seed xor salt
        // The low byte minus the offset is wrapped into 0..255. Example: low byte 10 with offset
        // 30 gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - keyOffset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key comes the same way from the second byte of the mixed value.
        var oddKey = ((mixed and 0xffff) ushr 8) - keyOffset
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each use, a key is rotated right three bits within a byte and XOR-ed with the char
        // just decoded. Example: key 1 rotates to 32 (1 shl 5). Because each key depends on
        // earlier output, chars must be decoded strictly in order.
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
        // Interning means repeated lookups share a single String instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }

  /**
   * Non-null only between the opening and closing actions registered in getControl.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  // Names of the component state properties that are ignored by the reset check
  private val propertiesExpandState: Array<String> = arrayOf(
    decryptString(-817483590 - 17726, 817483590 + (-25500).toChar().code, 119280649245952L.toInt()),
    decryptString(-817483590 - 17725, 817483590 + (-26972).toChar().code, 119280649245952L.toInt()),
    decryptString(-817483590 - 17724, -817483590 - 16793, 119280649245952L.toInt()),
    decryptString(-817483590 - 17723, 817483590 + (-23389).toChar().code, 119280649245952L.toInt()),
  )

  /**
   * Delegates to the application-level ConnectionConfigurationWidgetService.
   */
  override fun isAvailable(project: Project): Boolean = service<ConnectionConfigurationWidgetService>().isAvailable

  /**
   * Throws IllegalStateException through error() if read before getControl set the model or after
   * its lifetime ended. Every builder below must therefore run inside that lifetime.
   */
  protected val model: ConnectionConfigInternalWidgetModel
    get() = _model ?: error(decryptString(-1175435760 - -19724, 1175435760 - 20434, 63772849827176L.toInt()))

  /**
   * Get control with internal widget settings.
   * It creates model and subscribes to it data.
   */
  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // bracketIfAlive runs the opening action only while the lifetime is alive and clears _model
    // when it terminates. Otherwise the model reads below would throw.
    lifetime.bracketIfAlive({
      // The proxy-state subscription and the wire stats updater share the tab's lifetime, so both
      // stop with it.
      _model = getModel(lifetime, project).apply {
        subscribeOnProxyState(lifetime)
        startWireStatsUpdater(lifetime)
      }
    }, {
      _model = null
    })

    // Only vertical scrolling is enabled for the whole tab.
    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      // The three panels are built first and placed into rows later, so the advise below can
      // toggle their visibility.
      val enableTogglePanel = verticalGrid {
        enableTogglePanel(lifetime)
      }

      val disabledTextPanel = verticalGrid {
        disabledTextPanel()
      }

      val connectionPanel = verticalGrid {
        pingPanel(lifetime)
        connectionStatePanel(lifetime, project)
        connectionConfigPanel(lifetime)
        addAdditionalPanels(this, lifetime, project)
      }

      // Treats a null enabled value as disabled: the notice shows and the connection panels hide.
      model.enabledProperty.advise(lifetime) { enabled ->
        disabledTextPanel.setVisibility(enabled != true)
        connectionPanel.setVisibility(enabled == true)
      }

      verticalGrid {
        row { enableTogglePanel }
        row { disabledTextPanel }
        row { connectionPanel }
      }.withMargin(15, 20, 20, 20)
    }
  }

  /**
   * Receives the connection panel's grid after the ping, state and config panels have been added.
   * The default adds nothing.
   */
  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {
    // Useful for additional settings panels placed after the base panels.
  }

  /**
   * One row holding the enable checkbox bound to enabledProperty and, in the same row, the reset
   * link.
   */
  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
    row {
      verticalGrid(decryptString(-143521650 - -12916, -143521650 - -6284, 95661950092644L.toInt())) {
        // newRowChild opens a row; each existingRowChild appends a cell to that row.
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
          checkbox(PlatformSplitBundle.message(decryptString(-1061535930 - -23448, -1061535930 - -((-24085).toChar().code),
                                                             39111033709755L.toInt())),
                   model.enabledProperty, lifetime)
        }

        existingRowChild(BeSizingType.Fit, 1) { createResetButton(lifetime) }
      }
    }
  }

  /**
   * Clicking calls resetConfiguration. Visibility is recomputed from requireReset whenever a
   * watched value changes.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink = link(
    PlatformSplitBundle.message(decryptString(-1216198530 - 1012, -1216198530 - 8188, 134931908770535L.toInt())),
    lifetime
  ) { model.resetConfiguration() }.also { resetButton ->
    fun setResetVisibilityForDuration(durationEntry: ConnectionConfigDurationEntry) {
      resetButton.setVisibility(
        if (durationEntry.value.isEmpty()) true else requireReset()
      )
    }

    // While disabled the link is hidden regardless of requireReset.
    model.enabledProperty.advise(lifetime) { enabled ->
      // hide reset button when disabled
      resetButton.setVisibility(if (enabled == true) requireReset() else false)
    }
    // The ping delay entries use the duration rule above rather than the plain requireReset check.
    model.delayPingDirectProperty.subscribeOnChange(lifetime) { setResetVisibilityForDuration(it) }
    model.delayPingUiProperty.subscribeOnChange(lifetime) { setResetVisibilityForDuration(it) }

    // Each connection config property recomputes visibility on change.
    model.connectionConfigProperties.forEach { property ->
      property.subscribeOnChange(lifetime) {
        resetButton.setVisibility(requireReset())
      }
    }

    // Sets the initial state once all subscriptions are in place.
    resetButton.setVisibility(requireReset())
  }

  /**
   * Single indented label shown in place of the connection panels while disabled.
   */
  private fun VerticalGridBuilder.disabledTextPanel() {
    row {
      label(PlatformSplitBundle.message(decryptString(-1070579760 - -((-23627).toChar().code), 1070579760 - 17694,
                                                      29571920371172L.toInt())))
        .withMargin(left = DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * Direct and UI ping rows sit in a collapsible panel. Its initial expansion comes from
   * componentState, and every toggle is written back there.
   */
  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
    row {
      verticalGrid(decryptString(1354477380 + (-15655).toChar().code, 1354477380 + (-18979).toChar().code,
                                 122443868113985L.toInt())) {
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(1354477380 + (-15656).toChar().code, -1354477380 + -((-18046).toChar().code),
                                                  122443868113985L.toInt())),
        model.componentState.pingPanelExpanded,
      ).also { panel ->
        panel.isExpanded.advise(lifetime) { expanded ->
          model.componentState.pingPanelExpanded = expanded
        }
      }
    }
  }

  /**
   * Builds one row with five cells: a caption, the live ping value, a message label, a delay text
   * box and a unit combo box.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    val pingProperty = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val delayPingProperty = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }

    // Clears delay text that does not parse as a Long before binding, so "abc" becomes "" while
    // "250" stays. A value like "3000000000" survives this step but fails the Int validation.
    if (delayPingProperty.value.value.toLongOrNull() == null) {
      delayPingProperty.value.set("")
    }

    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
      label(kind.description).withSubItemMargin()
    }

    // The ping value is shown in monospace with a minimum width of 50.
    existingRowChild(BeSizingType.Fit, 1) {
      label(pingProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(50)
        .withMargin(left = 20)
    }

    existingRowChild(BeSizingType.Fit, 1) {
      label(PlatformSplitBundle.message(decryptString(-1760532240 - -((-5702).toChar().code), 1760532240 - (-17842).toChar().code,
                                                      67716214861044L.toInt()))).withMargin(left = 25)
    }

    existingRowChild(BeSizingType.Fit, 1) {
      // Marks the box invalid for non-integer or negative text; see intValueTextBoxValidationRule.
      textBox(delayPingProperty.value, lifetime)
        .withValidationRule(lifetime) { intValueTextBoxValidationRule(it) }
        .withMargin(left = 5)
    }

    existingRowChild(BeSizingType.Fit, 1) {
      durationUnitComboBox(lifetime, delayPingProperty)
    }
  }

  /**
   * Groups the transport and wire rows, and persists expansion through componentState like the
   * ping panel.
   */
  private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) {
    row {
      verticalGrid(decryptString(568319520 - (-13872).toChar().code, -568319520 - -26287, 41909722606095L.toInt())) {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(568319520 - (-13879).toChar().code, -568319520 - -((-13689).toChar().code),
                                                  41909722606095L.toInt())),
        model.componentState.connectionStatePanelExpanded,
      ).also { panel ->
        panel.isExpanded.advise(lifetime) { expanded ->
          model.componentState.connectionStatePanelExpanded = expanded
        }
      }
    }
  }

  /**
   * Shows a caption, the transport speed state in the cell that fills the remaining width, and a
   * button that calls dropTransport.
   */
  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
      label(PlatformSplitBundle.message(decryptString(-719181090 - -((-27385).toChar().code), -719181090 - -26038,
                                                      55160984125884L.toInt()))).withSubItemMargin()
    }

    existingRowChild(BeSizingType.Fill, 1) {
      label(model.transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }

    existingRowChild(BeSizingType.Fit, 1) {
      button(PlatformSplitBundle.message(decryptString(-245231970 - -757, 245231970 - 2159, 21595340795849L.toInt())), lifetime) {
        dropTransport(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * Invoked from the transport row's button click with the tab's project.
   */
  abstract fun dropTransport(project: Project)

  /**
   * Same layout as transportPanel, for the wire connection state and dropWire.
   */
  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
      label(PlatformSplitBundle.message(decryptString(1917554100 - 19392, 1917554100 - 6973,
                                                      91562490249135L.toInt()))).withSubItemMargin()
    }

    existingRowChild(BeSizingType.Fit, 1) {
      label(model.wireConnectionStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }

    existingRowChild(BeSizingType.Fit, 1) {
      button(PlatformSplitBundle.message(decryptString(-330034260 + -((-26254).toChar().code), -330034260 + -((-19676).toChar().code),
                                                       2826418553966L.toInt())), lifetime) {
        dropWire(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * Invoked from the wire row's button click with the tab's project.
   */
  abstract fun dropWire(project: Project)

  /**
   * Takes VerticalGridBuilder; the overload below takes SpanGridBuilder. The call inside
   * connectionControlPanel runs with a SpanGridBuilder receiver, so it resolves to that overload.
   */
  private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    row {
      verticalGrid(decryptString(2070643860 + 18238, 2070643860 + 11764, 106474463573383L.toInt())) {
        connectionControlPanel(lifetime)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(2070643860 + 18237, -2070643860 - 24537, 106474463573383L.toInt())),
        model.componentState.connectionConfigPanelExpanded,
      ).also { panel ->
        panel.isExpanded.advise(lifetime) { expanded ->
          model.componentState.connectionConfigPanelExpanded = expanded
        }
      }
    }
  }

  /**
   * Forwards to the SpanGridBuilder overload of connectionConfigPanel.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  /**
   * Adds one row per model property, in list order.
   */
  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    for (property in model.connectionConfigProperties) {
      addConnectionConfigProperty(lifetime, property)
    }
  }

  /**
   * Row cells: the property name, a validated text box, and then a unit combo box or a suffix
   * label.
   */
  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
      label(property.name).withSubItemMargin()
    }

    // Same rule as for ping delays: text that is not a Long is cleared to "".
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }
    existingRowChild(BeSizingType.Fit, 1) {
      textBox(property.value, lifetime)
        .withValidationRule(lifetime) { intValueTextBoxValidationRule(it) }
        .withMargin(left = 10)
    }

    // Duration properties get a unit picker and Int properties a suffix label; any other subclass
    // makes error() throw while the panel is built.
    val control = when (property) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
      else -> error(decryptString(-1622908740 - -23347, 1622908740 - (-31311).toChar().code, 86442134685057L.toInt()))
    }
    existingRowChild(BeSizingType.Fit, 1) {
      control.withMargin(left = 5)
    }
  }

  /**
   * Applies the SUB_ITEM_MARGIN_LEFT indent (20) to a control.
   */
  protected fun BeControl.withSubItemMargin(): BeControl = withMargin(left = SUB_ITEM_MARGIN_LEFT)

  /**
   * Three outcomes: "" or "1.5" fail the Int parse, "-5" fails the sign check, and "0" or "42"
   * pass.
   */
  private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val value = valueString.toIntOrNull()
                ?: return ValidationCheckResult(decryptString(2146140180 + 30148, 2146140180 + 12703, 52963390524343L.toInt()))
    if (value < 0) return ValidationCheckResult(decryptString(2146140180 + 30155, 2146140180 + 16670, 52963390524343L.toInt()))
    return ValidationCheckResult(null, null, ValidationStates.validationPassed)
  }

  /**
   * Determines whether a configuration reset action should be suggested for the widget:
   * the service is enabled and the component state, apart from [propertiesExpandState],
   * differs from its defaults.
   */
  private fun requireReset(): Boolean {
    // Needs the service enabled and any stored property outside propertiesExpandState differing
    // from its default, so expanding or collapsing panels alone never shows the link.
    return service<ConnectionConfigurationWidgetService>().isEnabled && !model.componentState.isEqualToDefault { property ->
      propertiesExpandState.none { it == property.name }
    }
  }

  /**
   * Applies filter to BaseState's stored properties and reports true when none remain or every
   * remaining one equals its default.
   */
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean {
    return __getProperties()
             .filter(filter)
             .let { properties ->
               if (properties.isEmpty()) return true
               properties.all(StoredProperty<*>::isEqualToDefault)
             }
  }

  /**
   * Bound to the property's unit, offering durationUnitValues; each entry is rendered through
   * shorten, and the box is at most 150 wide.
   */
  private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl {
    return combobox(property.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) { label(it.shorten()) }
      .withMargin(left = 5)
      .withMaxSize(150)
  }

  /**
   * Milliseconds get a dedicated label from decryptString; any other unit shows its enum name, for
   * example SECONDS.
   */
  @NlsSafe
  private fun DurationUnit.shorten(): String = when (this) {
    DurationUnit.MILLISECONDS -> decryptString(-1965918930 - 26201, 1965918930 + 20345, 11877550518463L.toInt())
    else -> name
  }

  /**
   * Called once per getControl, inside the lifetime bracket; the returned model is kept in _model.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel
}
