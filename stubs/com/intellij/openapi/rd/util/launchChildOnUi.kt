// Stand-in for the host platform's `launchChildOnUi`: a child coroutine of the scope that runs on the UI thread.
package com.intellij.openapi.rd.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchChildOnUi(action: suspend CoroutineScope.() -> Unit): Job =
  launch(UiDispatcher.dispatcher, block = action)
