package com.jetbrains.rd.platform.codeWithMe.state

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * The plain hub a session creates: logs each applied state and the exit, and hands each
 * applied state to [onState].
 */
class SessionConnectionStateHub(
  scope: CoroutineScope,
  override val tag: String,
  private val onState: suspend (ConnectionState) -> Unit = {},
) : ConnectionStateHub(scope) {

  override suspend fun handleState(state: ConnectionState) {
    LOG.info("$tag: $state")
    onState(state)
  }

  override suspend fun handleExit(exitCode: Int, message: String?) {
    LOG.info("$tag: exit $exitCode${message?.let { " ($it)" } ?: ""}")
  }

  private companion object {
    private val LOG = Logger.getInstance(SessionConnectionStateHub::class.java)
  }
}
