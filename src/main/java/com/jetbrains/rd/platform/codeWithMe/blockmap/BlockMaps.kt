package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.security.MessageDigest
import java.util.HexFormat

/** Files are cut into chunks of this many bytes (the last one may be shorter). */
const val CHUNK_SIZE = 64 * 1024

/** Cuts the files that each local directory's map names, as they are now on disk, into hashed chunks. */
fun Map<String, DirBlockMap>.createLocalBlockMaps(): Map<String, DirBlockMap> = mapValues { (dir, map) ->
    DirBlockMap(map.fileInfos.filter { File(dir, it.name).isFile }.map { FileInfo(it.name, cutIntoChunks(File(dir, it.name))) })
}

/**
 * One digest serves all chunks. digest() resets it, so each hash covers only its own chunk's
 * bytes.
 */
private fun cutIntoChunks(file: File): List<Chunk> {
    val chunks = mutableListOf<Chunk>()
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().buffered().use { input ->
        var offset = 0L
        while (true) {
            // readNBytes returns a full CHUNK_SIZE unless the stream ends, so only the last chunk
            // is short. For example, 150000 bytes give chunks of 65536, 65536 and 18928.
            val bytes = input.readNBytes(CHUNK_SIZE)
            // An empty file gives no chunks and so a size of zero.
            if (bytes.isEmpty()) break
            chunks += Chunk(HexFormat.of().formatHex(digest.digest(bytes)), offset, bytes.size)
            offset += bytes.size
        }
    }
    return chunks
}

/** The chunks of [info] to download: those no local directory holds, each at the first place the release has it. */
fun findRemoteChunks(remoteDirBlockMap: DirBlockMap, info: FileInfo, localBlockMaps: Map<String, DirBlockMap>): List<Chunk> =
    info.chunks.filter { chunk ->
        localBlockMaps.values.none { chunk.hash in it.firstPlaces } &&
                remoteDirBlockMap.firstPlaces.getValue(chunk.hash).let { (first, place) -> first.name == info.name && place.offset == chunk.offset }
    }
