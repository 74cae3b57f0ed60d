package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/** [size] bytes at [offset] of a file, named by the hex digest of those bytes. */
@Serializable
class Chunk(val hash: String, val offset: Long, val size: Int)
