package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A duration as entered into the widget: the text of the number and the unit chosen. */
data class ConnectionConfigDurationEntry(val value: String, val unit: DurationUnit) {
  /** The duration entered, or null when the text is not a whole number of at least zero. */
  fun toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.takeIf { it >= 0 }?.toDuration(unit)
}
