package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionState

class SocketHelpers private constructor()

/** The log line of a change of connection state. */
internal fun describeTransition(previous: ConnectionState?, current: ConnectionState): String =
  "connection state: ${previous ?: "none"} -> $current"
