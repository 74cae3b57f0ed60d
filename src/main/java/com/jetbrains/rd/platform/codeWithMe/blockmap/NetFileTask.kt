/*
 * A fork-join action that downloads the chosen chunks of one file from the release. It writes each
 * chunk at that chunk's own offset in the output file, so the order of the chunks does not matter.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.RandomAccessFile
import java.nio.file.Paths
import java.util.concurrent.RecursiveAction

/** Downloads [chunks] of one file from the release and writes each at its offset. */
class NetFileTask(
        private val fileInfo: FileInfo,
        private val chunks: List<Chunk>,
        private val fullMap: Map<String, Chunk>,
        private val releaseGetter: ReleaseGetter,
        private val outputPath: String
) : RecursiveAction() {
    override fun compute() {
        RandomAccessFile(Paths.get(outputPath, fileInfo.name).toFile(), "rw").use { file ->
            for (chunk in chunks) {
                // fullMap is keyed by chunk hash. A hash missing from it ends the task with a
                // RuntimeException, and chunks already written stay in the file.
                val remote = fullMap[chunk.hash] ?: throw RuntimeException("Chunk ${chunk.hash} of ${fileInfo.name} is not in the release")
                // Seeking past the current end and writing there extends the file to cover the
                // chunk.
                file.seek(chunk.offset)
                file.write(releaseGetter.getChunk(remote))
            }
        }
    }
}
