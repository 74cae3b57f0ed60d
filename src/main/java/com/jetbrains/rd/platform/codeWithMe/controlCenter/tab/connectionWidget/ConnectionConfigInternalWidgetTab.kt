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

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  companion object {
    private const val SUB_ITEM_MARGIN_LEFT = 20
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

    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(44)
      var count = 0
      var source = ""
      var sourceLength = source.length
      var chunkLength = 17
      var offset = -1
      var key = 99
      var secondPart = false
      // Two packed parts: each chunk is followed by the length of the next one
      while (true) {
        offset++
        val chars = source.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < sourceLength) {
          chunkLength = source[offset].code
          continue
        }
        if (secondPart) break
        source = ""
        sourceLength = source.length
        chunkLength = 73
        offset = -1
        key = 3
        secondPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(44)
    }

    private fun decryptString(index: Int, seed: Int, salt: Int): String {
      val slot = (index xor salt xor 0xfffffe7c.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        val keyOffset = KEY_OFFSETS[chars[0].code and 0xff]
        val mixed = seed xor salt
        var evenKey = (mixed and 0xff) - keyOffset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - keyOffset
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

  private var _model: ConnectionConfigInternalWidgetModel? = null

  // Names of the component state properties that are ignored by the reset check
  private val propertiesExpandState: Array<String> = arrayOf(
    decryptString(-817483590 - 17726, 817483590 + (-25500).toChar().code, 119280649245952L.toInt()),
    decryptString(-817483590 - 17725, 817483590 + (-26972).toChar().code, 119280649245952L.toInt()),
    decryptString(-817483590 - 17724, -817483590 - 16793, 119280649245952L.toInt()),
    decryptString(-817483590 - 17723, 817483590 + (-23389).toChar().code, 119280649245952L.toInt()),
  )

  override fun isAvailable(project: Project): Boolean = service<ConnectionConfigurationWidgetService>().isAvailable

  protected val model: ConnectionConfigInternalWidgetModel
    get() = _model ?: error(decryptString(-1175435760 - -19724, 1175435760 - 20434, 63772849827176L.toInt()))

  /**
   * Get control with internal widget settings.
   * It creates model and subscribes to it data.
   */
  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    lifetime.bracketIfAlive({
      _model = getModel(lifetime, project).apply {
        subscribeOnProxyState(lifetime)
        startWireStatsUpdater(lifetime)
      }
    }, {
      _model = null
    })

    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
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

  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {
    // Useful for additional settings panels placed after the base panels.
  }

  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
    row {
      verticalGrid(decryptString(-143521650 - -12916, -143521650 - -6284, 95661950092644L.toInt())) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
          checkbox(PlatformSplitBundle.message(decryptString(-1061535930 - -23448, -1061535930 - -((-24085).toChar().code),
                                                             39111033709755L.toInt())),
                   model.enabledProperty, lifetime)
        }

        existingRowChild(BeSizingType.Fit, 1) { createResetButton(lifetime) }
      }
    }
  }

  private fun createResetButton(lifetime: Lifetime): BeLink = link(
    PlatformSplitBundle.message(decryptString(-1216198530 - 1012, -1216198530 - 8188, 134931908770535L.toInt())),
    lifetime
  ) { model.resetConfiguration() }.also { resetButton ->
    fun setResetVisibilityForDuration(durationEntry: ConnectionConfigDurationEntry) {
      resetButton.setVisibility(
        if (durationEntry.value.isEmpty()) true else requireReset()
      )
    }

    model.enabledProperty.advise(lifetime) { enabled ->
      // hide reset button when disabled
      resetButton.setVisibility(if (enabled == true) requireReset() else false)
    }
    model.delayPingDirectProperty.subscribeOnChange(lifetime) { setResetVisibilityForDuration(it) }
    model.delayPingUiProperty.subscribeOnChange(lifetime) { setResetVisibilityForDuration(it) }

    model.connectionConfigProperties.forEach { property ->
      property.subscribeOnChange(lifetime) {
        resetButton.setVisibility(requireReset())
      }
    }

    resetButton.setVisibility(requireReset())
  }

  private fun VerticalGridBuilder.disabledTextPanel() {
    row {
      label(PlatformSplitBundle.message(decryptString(-1070579760 - -((-23627).toChar().code), 1070579760 - 17694,
                                                      29571920371172L.toInt())))
        .withMargin(left = DISABLED_LABEL_MARGIN_LEFT)
    }
  }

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

  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    val pingProperty = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val delayPingProperty = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }

    if (delayPingProperty.value.value.toLongOrNull() == null) {
      delayPingProperty.value.set("")
    }

    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
      label(kind.description).withSubItemMargin()
    }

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
      textBox(delayPingProperty.value, lifetime)
        .withValidationRule(lifetime) { intValueTextBoxValidationRule(it) }
        .withMargin(left = 5)
    }

    existingRowChild(BeSizingType.Fit, 1) {
      durationUnitComboBox(lifetime, delayPingProperty)
    }
  }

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

  abstract fun dropTransport(project: Project)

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
        _model = null
      }.withMargin(left = 20)
    }
  }

  abstract fun dropWire(project: Project)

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

  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    for (property in model.connectionConfigProperties) {
      addConnectionConfigProperty(lifetime, property)
    }
  }

  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
      label(property.name).withSubItemMargin()
    }

    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }
    existingRowChild(BeSizingType.Fit, 1) {
      textBox(property.value, lifetime)
        .withValidationRule(lifetime) { intValueTextBoxValidationRule(it) }
        .withMargin(left = 10)
    }

    val control = when (property) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
      else -> error(decryptString(-1622908740 - -23347, 1622908740 - (-31311).toChar().code, 86442134685057L.toInt()))
    }
    existingRowChild(BeSizingType.Fit, 1) {
      control.withMargin(left = 5)
    }
  }

  protected fun BeControl.withSubItemMargin(): BeControl = withMargin(left = SUB_ITEM_MARGIN_LEFT)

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
    return service<ConnectionConfigurationWidgetService>().isEnabled && !model.componentState.isEqualToDefault { property ->
      propertiesExpandState.none { it == property.name }
    }
  }

  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean {
    return __getProperties()
             .filter(filter)
             .let { properties ->
               if (properties.isEmpty()) return true
               properties.all(StoredProperty<*>::isEqualToDefault)
             }
  }

  private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl {
    return combobox(property.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) { label(it.shorten()) }
      .withMargin(left = 5)
      .withMaxSize(150)
  }

  @NlsSafe
  private fun DurationUnit.shorten(): String = when (this) {
    DurationUnit.MILLISECONDS -> decryptString(-1965918930 - 26201, 1965918930 + 20345, 11877550518463L.toInt())
    else -> name
  }

  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel
}
