/*
 * Package-wide logger, registered under the SocketConnection class.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.intellij.openapi.diagnostic.Logger

val LOG: Logger = Logger.getInstance(SocketConnection::class.java)
