package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/** The files of a directory, each cut into chunks. */
@Serializable
class DirBlockMap(val fileInfos: List<FileInfo> = emptyList()) {
    /** The first place of each chunk: the file that holds it and the chunk there. */
    val firstPlaces: Map<String, Pair<FileInfo, Chunk>> by lazy {
        // putIfAbsent keeps the earliest file and chunk, in fileInfos order, for a repeated hash.
        val places = HashMap<String, Pair<FileInfo, Chunk>>()
        for (info in fileInfos) for (chunk in info.chunks) places.putIfAbsent(chunk.hash, info to chunk)
        places
    }
}
