package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.RandomAccessFile
import java.nio.file.Paths
import java.util.concurrent.RecursiveAction

/** Gives the output file its full length, so that its chunks can be written in any order. */
class CreateFileTask(private val fileInfo: FileInfo, private val outputPath: String) : RecursiveAction() {
    /**
     * setLength also cuts a longer existing file down to the release size.
     */
    override fun compute() {
        RandomAccessFile(Paths.get(outputPath, fileInfo.name).toFile(), "rw").use { it.setLength(fileInfo.size) }
    }
}
