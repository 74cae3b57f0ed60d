package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/** A file by its path relative to the directory, with its chunks in order. */
@Serializable
class FileInfo(val name: String, val chunks: List<Chunk> = emptyList()) {
    /**
     * Summed as Long, so files over 2 GiB do not overflow.
     */
    val size: Long get() = chunks.sumOf { it.size.toLong() }
}
