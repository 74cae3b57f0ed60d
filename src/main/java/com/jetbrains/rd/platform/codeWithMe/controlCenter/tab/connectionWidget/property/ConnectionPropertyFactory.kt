/*
 * Builds duration properties that are already subscribed to a callback, either from explicit
 * values or from a DurationSetting.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

import com.jetbrains.rd.platform.codeWithMe.settings.connection.DurationSetting
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.time.DurationUnit

/** Makes the widget's duration properties, each calling its `onChange` while the lifetime lasts. */
object ConnectionPropertyFactory {
  fun createDurationProperty(
    lifetime: Lifetime,
    name: String,
    value: Long = 0,
    unit: DurationUnit,
    onChange: (ConnectionConfigDurationEntry) -> Unit,
  ): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(name, value, unit).apply { subscribeOnChange(lifetime, onChange) }

  /**
   * The setting's default becomes a whole number of its own unit; for example, 30 seconds with
   * unit SECONDS gives the entry text "30".
   */
  fun createDurationProperty(
    lifetime: Lifetime,
    setting: DurationSetting,
    onChange: (ConnectionConfigDurationEntry) -> Unit,
  ): ConnectionConfigDurationProperty =
    createDurationProperty(lifetime, setting.name, setting.defaultValue.toLong(setting.unit), setting.unit, onChange)
}
