/*
 * Keeps the delay in an AtomicReference, starting at zero, so each thread reads the latest written
 * value.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration

class AtomicDelayHolder : DelayHolder {
  private val state: AtomicReference<Duration> = AtomicReference(Duration.ZERO)

  override var delay: Duration
    get() = state.get()
    set(value) {
      state.set(value)
    }
}
