/*
 * Declares a frame source: Lifetime-bound frame and failure handlers, a start call, and a
 * suspending wait for a possibly null frame.
 */
package com.jetbrains.rd.platform.codeWithMe.delay

import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.Frame
import com.jetbrains.rd.util.lifetime.Lifetime

interface FrameListener {
  fun onFrame(frame: Frame)
  fun advise(lifetime: Lifetime, handler: (Frame) -> Unit)
  fun onFailure(lifetime: Lifetime, handler: (Throwable) -> Unit)
  fun start()

  suspend fun awaitFrame(): Frame?
}
