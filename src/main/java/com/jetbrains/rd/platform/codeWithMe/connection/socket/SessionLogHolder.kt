package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.intellij.openapi.diagnostic.Logger

private val LOGGER: Logger = Logger.getInstance(SocketSession::class.java)
