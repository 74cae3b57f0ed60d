package com.jetbrains.rd.platform.codeWithMe.blockmap.misc

import java.util.zip.DataFormatException
import java.util.zip.Inflater

/** Inflates these deflated bytes into [target], which has the length of the data before compression. */
fun ByteArray.decompress(target: ByteArray) {
    val inflater = Inflater()
    try {
        inflater.setInput(this)
        var length = 0
        while (length < target.size) {
            val read = inflater.inflate(target, length, target.size - length)
            // A zero read while the stream is finished, short of input or waiting for a dictionary
            // can never progress. Without this throw the loop would spin forever.
            if (read == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) {
                throw DataFormatException("Compressed data ends after $length of ${target.size} bytes")
            }
            length += read
        }
    } finally {
        // Frees the inflater's native memory even when inflating throws.
        inflater.end()
    }
}
