/*
 * Turns quiche's negative return codes into IOExceptions with readable names, and converts between
 * Kotlin types and the byte and size types that the native bindings take.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.quiche.stubs.QuicheLibrary
import com.ochafik.lang.jnaerator.runtime.NativeSize
import java.io.IOException

/** Conversions and error handling shared by the callers of the quiche library. */
object QuicheCommon {
  /**
   * Only negative codes count as errors, so zero and positive results, such as byte counts, pass
   * without effect.
   */
  fun assertQuicheError(message: String, code: Long) {
    if (code < 0) throw IOException("$message: ${getQuicheErrorName(code.toInt())}")
  }

  fun getQuicheErrorName(code: Int): String = when (code) {
    QuicheLibrary.QUICHE_ERR_DONE -> "DONE"
    QuicheLibrary.QUICHE_ERR_BUFFER_TOO_SHORT -> "BUFFER_TOO_SHORT"
    QuicheLibrary.QUICHE_ERR_INVALID_PACKET -> "INVALID_PACKET"
    QuicheLibrary.QUICHE_ERR_INVALID_STATE -> "INVALID_STATE"
    QuicheLibrary.QUICHE_ERR_INVALID_STREAM_STATE -> "INVALID_STREAM_STATE"
    else -> "error $code"
  }

  /**
   * Native calls return Long here, so the DONE code is widened before it is compared.
   */
  fun Long.isQuicheErrDone(): Boolean = this == QuicheLibrary.QUICHE_ERR_DONE.toLong()

  /**
   * Any nonzero byte is true, as in C.
   */
  fun Byte.toBoolean(): Boolean = this != 0.toByte()

  fun Boolean.toByte(): Byte = if (this) 1 else 0

  fun Int.toNativeSize(): NativeSize = NativeSize(toLong())
}
