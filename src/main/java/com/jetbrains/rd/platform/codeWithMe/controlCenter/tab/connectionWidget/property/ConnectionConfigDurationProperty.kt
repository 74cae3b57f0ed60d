/*
 * Holds a duration setting as entry text plus a unit, so that editing either the number or the
 * unit yields a full ConnectionConfigDurationEntry.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit

/** A duration setting: the number entered and its [unit]; a change of either is a change of the entry. */
class ConnectionConfigDurationProperty(name: String, defaultValue: Long, private val defaultUnit: DurationUnit)
  : ConnectionConfigProperty<ConnectionConfigDurationEntry>(name, defaultValue.toString()) {

  val unit: IProperty<DurationUnit> = Property(defaultUnit)

  override fun subscribeOnChange(lifetime: Lifetime, handler: (ConnectionConfigDurationEntry) -> Unit) {
    // New text is paired with the current unit, and a new unit with the current text, so a handler
    // always gets both halves.
    value.change.advise(lifetime) { handler(ConnectionConfigDurationEntry(it, unit.value)) }
    unit.change.advise(lifetime) { handler(ConnectionConfigDurationEntry(value.value, it)) }
  }

  override fun isDefault(): Boolean = super.isDefault() && unit.value == defaultUnit

  override fun reset() {
    super.reset()
    unit.set(defaultUnit)
  }
}
