/*
 * Holds three duration settings, each with a localized name, a default and seconds as its display
 * unit. For each one it provides a getter that returns the live setting object and a setter that
 * writes its value. Callers that keep the returned setting see later changes, since its value is
 * volatile.
 */
package com.jetbrains.rd.platform.codeWithMe.settings.connection

import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

/** The connection's tunable durations, read by the session and changed from the connection widget. */
object ConnectionSettings {
  /**
   * The defaults are an idle timeout of 30 s, a ping interval of 1 s and a termination delay of 5
   * s. The last one is also what TimeoutSettings.terminationDelay returns.
   */
  private val connectionIdleTimeout =
    DurationSetting(PlatformSplitBundle.message("connection.settings.idle.timeout"), 30.seconds, DurationUnit.SECONDS)
  private val pingsInterval =
    DurationSetting(PlatformSplitBundle.message("connection.settings.pings.interval"), 1.seconds, DurationUnit.SECONDS)
  private val transportLifetimeTerminationDelay =
    DurationSetting(PlatformSplitBundle.message("connection.settings.termination.delay"), 5.seconds, DurationUnit.SECONDS)

  fun connectionIdleTimeout(): DurationSetting = connectionIdleTimeout
  fun connectionIdleTimeout(value: Duration) { connectionIdleTimeout.value = value }

  fun pingsInterval(): DurationSetting = pingsInterval
  fun pingsInterval(value: Duration) { pingsInterval.value = value }

  fun transportLifetimeTerminationDelay(): DurationSetting = transportLifetimeTerminationDelay
  fun transportLifetimeTerminationDelay(value: Duration) { transportLifetimeTerminationDelay.value = value }
}
