package com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames

import java.nio.ByteBuffer

/** Frames on the wire: a type byte, then the frame's numbers, then a data frame's bytes. */
object FrameCodec {
  /**
   * These type bytes are the wire format, and both sides must use the same values.
   */
  private const val DATA: Byte = 0
  private const val ACK: Byte = 1
  private const val RESEND: Byte = 2
  private const val REMOTE_TRANSPORT: Byte = 3

  fun createAck(confirmedNumber: Int): AckFrame = AckFrame(confirmedNumber)

  /** The frame that tells the peer of a new transport which protocol [version] this side speaks. */
  fun encode(version: Int): ControlFrame = RemoteTransport(version)

  /** Reads one frame from the remaining bytes of [buffer]; the frame keeps a copy of what it needs. */
  fun decode(buffer: ByteBuffer): Frame = when (val type = buffer.get()) {
    // A data frame takes every byte left after its two numbers, so buffer must hold exactly one
    // frame. Too few bytes throw BufferUnderflowException.
    DATA -> DataFrame(buffer.int, buffer.int, ByteArray(buffer.remaining()).also { buffer.get(it) })
    ACK -> AckFrame(buffer.int)
    RESEND -> ResendFrame(buffer.int)
    REMOTE_TRANSPORT -> RemoteTransport(buffer.int)
    else -> throw IllegalArgumentException("Unknown frame type $type")
  }

  internal fun encodeFrame(frame: Frame): ByteBuffer = when (frame) {
    is DataFrame -> ByteBuffer.allocate(9 + frame.size).put(DATA)
      .putInt(frame.messageNumber).putInt(frame.confirmedNumber).put(frame.bytes)
    is AckFrame -> ByteBuffer.allocate(5).put(ACK).putInt(frame.confirmedNumber)
    is ResendFrame -> ByteBuffer.allocate(5).put(RESEND).putInt(frame.messageToSend)
    is RemoteTransport -> ByteBuffer.allocate(5).put(REMOTE_TRANSPORT).putInt(frame.version)
    else -> throw IllegalArgumentException("No encoding for $frame")
  }.flip()
}
