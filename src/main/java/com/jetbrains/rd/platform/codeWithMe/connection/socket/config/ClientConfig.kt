package com.jetbrains.rd.platform.codeWithMe.connection.socket.config

import java.net.URI

/** Where a client session connects to and its timeout in milliseconds. */
data class ClientConfig(val uri: URI?, val port: Int, val timeout: Int)
