// Stand-in for the host platform's UI thread: one daemon thread named "UI" that runs UI work in order.
package com.intellij.openapi.rd.util

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object UiDispatcher {
  val dispatcher: CoroutineDispatcher =
    Executors.newSingleThreadExecutor { Thread(it, "UI").apply { isDaemon = true } }.asCoroutineDispatcher()
}
