package com.jetbrains.rd.platform.codeWithMe.settings.connection

import kotlin.time.Duration
import kotlin.time.DurationUnit

/** A connection setting that holds a duration: its name, its default (shown in [unit]) and its current value. */
class DurationSetting(val name: String, val defaultValue: Duration, val unit: DurationUnit) {
  /**
   * Volatile, so a value written on one thread is seen by readers on other threads without a lock.
   */
  @Volatile
  var value: Duration = defaultValue

  fun get(): Duration = value
}
