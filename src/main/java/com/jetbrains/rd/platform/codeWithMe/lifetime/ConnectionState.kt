package com.jetbrains.rd.platform.codeWithMe.lifetime

import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/** The state of one transport's connection: Connecting, then Established, then Closed; Failed with its error. */
sealed class ConnectionState

data object ConnectingState : ConnectionState()

data object EstablishedState : ConnectionState()

data object ClosedState : ConnectionState()

/**
 * Not a data class, so two FailedStates are equal only when they are the same object; test for it
 * with is.
 */
class FailedState(val error: Throwable) : ConnectionState() {
  override fun toString(): String = "FailedState($error)"
}

class ConnectionStateProperty : Property<ConnectionState>(ConnectingState) {
  companion object {
    /**
     * Only Established counts; Connecting, Closed and Failed are all not connected.
     */
    fun isConnected(state: IPropertyView<ConnectionState>): Boolean = state.value == EstablishedState
  }
}
