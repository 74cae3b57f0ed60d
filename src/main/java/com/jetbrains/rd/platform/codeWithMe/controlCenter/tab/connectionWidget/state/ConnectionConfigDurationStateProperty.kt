package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state

import com.intellij.openapi.components.BaseState
import com.jetbrains.rd.platform.codeWithMe.settings.connection.DurationSetting
import kotlin.time.DurationUnit

/** A stored duration of the widget: the number as entered and its unit. */
class ConnectionConfigDurationStateProperty(value: Long = 0, unit: DurationUnit = DurationUnit.MILLISECONDS) : BaseState() {
  /**
   * Keeps the setting's default in the setting's own unit, in whole units.
   */
  constructor(setting: DurationSetting) : this(setting.defaultValue.toLong(setting.unit), setting.unit)

  /**
   * Without a setting, the value defaults to 0 ms.
   */
  var value: Long by property(value)
  var unit: DurationUnit by property(unit)
}
