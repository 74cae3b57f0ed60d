package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Paths
import java.util.concurrent.RecursiveAction

/**
 * Fills the chunks of one output file that were not downloaded: from a local directory that holds them,
 * else from the place in the output where the chunk was downloaded first.
 */
class CopyChunksFromFileTask(
        private val localDirs: Map<String, DirBlockMap>,
        private val remoteDirBlockMap: DirBlockMap,
        private val localBlockMaps: Map<String, DirBlockMap>,
        private val fileInfo: FileInfo,
        private val outputPath: String
) : RecursiveAction() {
    /**
     * For a chunk with no local copy, this reads the output file at the chunk's first place. That
     * place must already be written there.
     */
    override fun compute() {
        RandomAccessFile(Paths.get(outputPath, fileInfo.name).toFile(), "rw").use { file ->
            for (chunk in fileInfo.chunks) {
                // The first local directory, in the map's iteration order, whose block map holds
                // the hash supplies the bytes.
                val local = localDirs.keys.firstNotNullOfOrNull { dir ->
                    localBlockMaps[dir]?.firstPlaces?.get(chunk.hash)?.let { (info, place) -> File(dir, info.name) to place }
                }
                // getValue throws NoSuchElementException if the release's map lacks the hash.
                val (first, firstPlace) = remoteDirBlockMap.firstPlaces.getValue(chunk.hash)
                // Skipped only when no local copy exists and this is the chunk's first place.
                // Those are the chunks findRemoteChunks picks for download.
                if (local == null && first.name == fileInfo.name && firstPlace.offset == chunk.offset) continue // downloaded here
                val (source, place) = local ?: (Paths.get(outputPath, first.name).toFile() to firstPlace)
                // The buffer takes its length from the source place, so equal hashes are relied on
                // to mean equal sizes.
                val bytes = ByteArray(place.size)
                RandomAccessFile(source, "r").use {
                    it.seek(place.offset)
                    it.readFully(bytes)
                }
                file.seek(chunk.offset)
                file.write(bytes)
            }
        }
    }
}
