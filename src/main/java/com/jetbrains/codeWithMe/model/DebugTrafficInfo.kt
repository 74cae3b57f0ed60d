package com.jetbrains.codeWithMe.model

/** A chunk of forwarded bytes with its number among the chunks of its direction. */
class DebugTrafficInfo(val counter: Int, val bytes: ByteArray)
