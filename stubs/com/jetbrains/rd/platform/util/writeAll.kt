// Stand-in for the host platform's channel helper: writes all of a buffer; false when the channel closes first.
package com.jetbrains.rd.platform.util

import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel

fun WritableByteChannel.writeAll(buffer: ByteBuffer): Boolean {
  while (buffer.hasRemaining() && isOpen) {
    write(buffer)
  }
  return !buffer.hasRemaining()
}
