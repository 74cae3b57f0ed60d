package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.rd.platform.codeWithMe.connection.socket.ClientSession
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.Frame
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Frames of one connection: [send] hands a frame to it, [receive] takes the next frame it received since this
 * channel was made (the last [CAPACITY] unread ones are kept) and fails once the connection has ended.
 */
class FrameChannel(private val connection: ClientSession) {
  private val received = Channel<Frame>(CAPACITY, BufferOverflow.DROP_OLDEST)

  init {
    // trySend never suspends the connection's callback. With DROP_OLDEST a full channel drops its
    // oldest frame, so the 17th unread frame evicts the first.
    connection.onFrame(connection.lifetime) { received.trySend(it) }
    // After close, buffered frames are still delivered, then receive fails instead of waiting
    // forever.
    connection.lifetime.onTermination { received.close() }
  }

  fun send(frame: Frame) = connection.setFrame(frame)

  suspend fun receive(): Frame = received.receive()

  private companion object {
    const val CAPACITY = 16
  }
}
