package com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames

import java.nio.ByteBuffer

/** A unit of the session protocol; [buffer] is its encoded form, as [FrameCodec.decode] reads it back. */
abstract class Frame {
  /**
   * Encoded anew on each read; every get gives a fresh buffer, positioned for reading.
   */
  val buffer: ByteBuffer
    get() = FrameCodec.encodeFrame(this)
}

/** Bytes of the session, numbered by the sender; [confirmedNumber] is the last data frame the sender has received. */
class DataFrame(val messageNumber: Int, val confirmedNumber: Int, val bytes: ByteArray) : Frame() {
  /**
   * Counts only the payload; the encoded frame is 9 bytes longer.
   */
  val size: Int
    get() = bytes.size

  override fun toString(): String = "DataFrame(#$messageNumber, confirmed $confirmedNumber, $size bytes)"
}

/** Confirms the data frames up to [confirmedNumber]. */
class AckFrame(val confirmedNumber: Int) : Frame() {
  override fun toString(): String = "AckFrame(confirmed $confirmedNumber)"
}

/** A frame the session acts on itself instead of passing it on as data. */
abstract class ControlFrame : Frame()

/** The peer's answer to an ack: it has [messageToSend] and wants what follows it. */
class ResendFrame(val messageToSend: Int) : ControlFrame() {
  override fun toString(): String = "ResendFrame(from $messageToSend)"
}
