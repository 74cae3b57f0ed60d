/*
 * Creates a quiche configuration for the library's protocol version and sets its idle timeout,
 * initial data limit and application protocols through native calls on [pointer]. Callers set
 * these options before they hand the pointer on.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.quiche.stubs.QuicheLibrary
import com.jetbrains.rd.platform.codeWithMe.network.quic.Quiche.library
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.assertQuicheError
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toNativeSize
import com.sun.jna.ptr.PointerByReference
import java.time.Duration

/** A quiche configuration; [pointer] is what `quiche_connect` takes. */
class QuicheConfig {
  val pointer: PointerByReference = library.quiche_config_new(QuicheLibrary.QUICHE_PROTOCOL_VERSION)

  fun setCommonSensibleOptions(idleTimeout: Duration) {
    library.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
    library.quiche_config_set_initial_max_data(pointer, INITIAL_MAX_DATA)
  }

  /** Application protocols in order of preference, each sent as a length byte and its ASCII name. */
  fun setSupportedProtocols(vararg protocols: String) {
    // For example, "h3" and "rd" become the 6 bytes 2,'h','3',2,'r','d'. Each name must fit in 255
    // bytes, because its length is stored in one byte.
    val wire = protocols.flatMap { listOf(it.length.toByte()) + it.toByteArray(Charsets.US_ASCII).asList() }.toByteArray()
    assertQuicheError("Setting application protocols", library.quiche_config_set_application_protos(pointer, wire, wire.size.toNativeSize()).toLong())
  }

  private companion object {
    /**
     * 16 × 1024 × 1024 = 16,777,216 bytes of connection-wide flow-control credit at the start.
     */
    const val INITIAL_MAX_DATA = 16L * 1024 * 1024
  }
}
