package com.jetbrains.rd.platform.codeWithMe.connection.socket.exceptions

/** No transport to the peer could be made. */
class TransportException(message: String) : Exception(message)
