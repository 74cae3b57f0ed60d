package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.net.URI

/** Reads the files of a release and the bytes of its chunks (`chunks/<hash>`) from the release's base URL. */
class ReleaseGetter(private val desiredVersion: DesiredVersion) {
    /**
     * Trailing slashes are trimmed from the base URL, so the base and the name are joined by
     * exactly one slash.
     */
    fun get(name: String): ByteArray =
        URI(desiredVersion.baseUrl.trimEnd('/') + "/" + name).toURL().openStream().use { it.readAllBytes() }

    fun getChunk(chunk: Chunk): ByteArray = get("chunks/${chunk.hash}")
}
