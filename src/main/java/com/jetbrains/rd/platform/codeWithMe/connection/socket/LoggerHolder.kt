package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.intellij.openapi.diagnostic.Logger

val logger: Logger = Logger.getInstance(SocketClient::class.java)
