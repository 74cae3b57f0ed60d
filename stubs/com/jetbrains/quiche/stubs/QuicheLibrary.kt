// Stand-in for the JNA binding of the quiche QUIC library: the functions the QUIC transport calls.
// PlainQuicheLibrary implements them in-process.
package com.jetbrains.quiche.stubs

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer

interface QuicheLibrary {
  fun quiche_config_new(version: Int): PointerByReference
  fun quiche_config_set_application_protos(config: PointerByReference, protos: ByteArray, protosLen: NativeSize): Int
  fun quiche_config_set_max_idle_timeout(config: PointerByReference, millis: Long)
  fun quiche_config_set_initial_max_data(config: PointerByReference, bytes: Long)

  fun quiche_connect(serverName: String, scid: ByteArray, scidLen: NativeSize, local: sockaddr, localLen: NativeSize,
                     peer: sockaddr, peerLen: NativeSize, config: PointerByReference): PointerByReference
  fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, bufLen: NativeSize, info: quiche_recv_info): NativeSize
  fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, outLen: NativeSize, info: quiche_send_info): NativeSize
  fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, bufLen: NativeSize, fin: Byte): NativeSize
  fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, out: ByteBuffer, outLen: NativeSize, fin: ByteBuffer): NativeSize
  fun quiche_conn_readable(conn: PointerByReference): PointerByReference
  fun quiche_stream_iter_next(iter: PointerByReference, streamId: LongByReference): Byte
  fun quiche_stream_iter_free(iter: PointerByReference)
  fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long
  fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long
  fun quiche_conn_on_timeout(conn: PointerByReference)
  fun quiche_conn_is_established(conn: PointerByReference): Byte
  fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte
  fun quiche_conn_is_closed(conn: PointerByReference): Byte
  fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLen: NativeSize): Int
  fun quiche_conn_free(conn: PointerByReference)

  companion object {
    const val QUICHE_PROTOCOL_VERSION = 1
    const val QUICHE_ERR_DONE = -1
    const val QUICHE_ERR_BUFFER_TOO_SHORT = -2
    // INVALID_PACKET, INVALID_STATE and INVALID_STREAM_STATE carry other codes here than in
    // quiche's C header, where they are -5, -6 and -7, while -3 and -4 there mean an unknown
    // version and an invalid frame.
    const val QUICHE_ERR_INVALID_PACKET = -3
    const val QUICHE_ERR_INVALID_STATE = -4
    const val QUICHE_ERR_INVALID_STREAM_STATE = -5
  }
}
