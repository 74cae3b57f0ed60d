package com.jetbrains.rd.platform.codeWithMe.state

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope

private val LOG = Logger.getInstance(ConnectionStateHub::class.java)

/**
 * The plain hub a session creates: logs each applied state and the exit, and hands each
 * applied state to [onState]. An object expression, so that [tag] and [onState] are set before
 * the hub's constructor starts the coroutines that read them.
 */
fun SessionConnectionStateHub(
  scope: CoroutineScope,
  tag: String,
  onState: suspend (ConnectionState) -> Unit = {},
): ConnectionStateHub = object : ConnectionStateHub(scope) {
  // Returns the captured parameter rather than a field, so the value is there before any code in
  // the hub's constructor reads it.
  override val tag: String get() = tag

  override suspend fun handleState(state: ConnectionState) {
    LOG.info("$tag: $state")
    onState(state)
  }

  override suspend fun handleExit(exitCode: Int, message: String?) {
    // For example, "tag: exit 1 (lost)"; without a message the parentheses are left out: "tag:
    // exit 1".
    LOG.info("$tag: exit $exitCode${message?.let { " ($it)" } ?: ""}")
  }
}
