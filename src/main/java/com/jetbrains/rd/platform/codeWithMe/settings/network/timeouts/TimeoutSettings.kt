package com.jetbrains.rd.platform.codeWithMe.settings.network.timeouts

import com.jetbrains.rd.platform.codeWithMe.settings.connection.ConnectionSettings
import com.jetbrains.rd.platform.codeWithMe.settings.connection.DurationSetting
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** The timeouts of the session's transports. */
class TimeoutSettings(val debugTimeout: Duration) {

  /** One timeout; it may be changed while the program runs. */
  class Setting(@Volatile var value: Duration) {
    fun get(): Duration = value
  }

  companion object {
    /**
     * debugTimeout is fixed at 5 s here; only the Setting timeouts below can change while the
     * program runs.
     */
    val current: TimeoutSettings = TimeoutSettings(debugTimeout = 5.seconds)

    /**
     * Defaults: 5 s for a transport's work to stop, 30 s to wait for any transport, and 10 s for
     * the peer's answer.
     */
    private val terminationTimeout = Setting(5.seconds)
    private val transportWaitTimeout = Setting(30.seconds)
    private val transportCheckTimeout = Setting(10.seconds)

    /** How long a closed transport lives on before its lifetime ends: the connection widget's termination delay. */
    fun terminationDelay(): DurationSetting = ConnectionSettings.transportLifetimeTerminationDelay()

    /** How long the end of a lifetime waits for a transport's work to stop. */
    fun terminationTimeout(): Setting = terminationTimeout

    /** How long connecting waits for any transport. */
    fun transportWaitTimeout(): Setting = transportWaitTimeout

    /** How long a transport's peer has to answer. */
    fun transportCheckTimeout(): Setting = transportCheckTimeout
  }
}
