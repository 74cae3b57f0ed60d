package com.jetbrains.rd.platform.codeWithMe.network.quic

import java.io.IOException

/** A QUIC connection that did not come up before its idle timeout. */
class QuicTimeoutException(message: String) : IOException(message)
