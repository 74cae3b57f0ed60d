// Stand-in for the host platform's buffer helper: copies out the bytes a buffer has left, consuming them.
package com.jetbrains.rd.platform.util

import java.nio.ByteBuffer

fun copyRemaining(buffer: ByteBuffer): ByteArray = ByteArray(buffer.remaining()).also { buffer.get(it) }
