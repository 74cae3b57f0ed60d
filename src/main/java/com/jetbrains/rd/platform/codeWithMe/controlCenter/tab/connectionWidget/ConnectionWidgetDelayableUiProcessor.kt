package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.rd.util.launchChildOnUi
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Makes the UI thread slow on purpose: while a delay is set, the UI thread is kept busy for that
 * delay again and again, with a short gap for other UI work between, so that UI work waits up to the delay.
 */
class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  private val uiDelay = MutableStateFlow(Duration.ZERO)

  fun setDelay(delay: Duration) {
    uiDelay.value = delay
  }

  fun launchUiDelaysProcessor() {
    scope.launch {
      while (isActive) {
        // Suspends while the delay is zero or negative. The delay is read once per round, so a
        // change takes effect from the next sleep.
        val delay = uiDelay.first { it.isPositive() }
        // The sleep blocks the UI thread itself; join waits until it is over before the gap
        // starts.
        launchChildOnUi { Thread.sleep(delay.inWholeMilliseconds) }.join()
        // For example, with a delay of 500 ms the UI thread is blocked for 500 ms, then free for
        // 10 ms, over and over.
        delay(GAP)
      }
    }
  }

  private companion object {
    val GAP = 10.milliseconds
  }
}
