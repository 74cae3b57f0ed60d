package com.jetbrains.rd.platform.codeWithMe.state

/** The states of a session that [ConnectionStateHub] moves between. */
sealed interface ConnectionState

/**
 * Each state is a data object, so it prints as its plain name in the hub's log lines.
 */
data object Initial : ConnectionState
data object Connecting : ConnectionState
data object Connected : ConnectionState
data object Disconnected : ConnectionState
data object Failed : ConnectionState
data object Cancelled : ConnectionState
data object Closed : ConnectionState
