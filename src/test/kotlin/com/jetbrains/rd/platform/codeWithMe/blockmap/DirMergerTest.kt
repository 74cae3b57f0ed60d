/*
 * Tests DirMerger, which rebuilds a release directory from chunks already present locally and
 * chunks fetched by URL. writeRelease lays a release out as deflated protobuf dirmap.bin and
 * fullmap.bin files plus a sizes.txt. The first test serves the release from a loopback HTTP
 * server and counts the chunk downloads. The second corrupts sizes.txt or puts a path outside the
 * output into the map, and expects the merge to fail without writing anything.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.DeflaterOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.random.Random
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.protobuf.ProtoBuf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DirMergerTest {
    @TempDir
    lateinit var root: Path

    private fun write(dir: Path, name: String, bytes: ByteArray) =
        dir.resolve(name).also { it.parent.createDirectories() }.writeBytes(bytes)

    private fun deflate(bytes: ByteArray) =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

    /**
     * The sizes text is the four numbers joined by semicolons, then a trailing semicolon, then the
     * Base64 SHA-256 of their decimal digits concatenated with no separator. For sizes 10, 8, 3
     * and 2 the digest is taken over "10832".
     */
    private fun sizes(vararg n: Int) = n.joinToString(";") + ";" +
            Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(n.joinToString("").toByteArray()))

    /** Writes the three files of a release of [map]; returns the four sizes. */
    private fun writeRelease(release: Path, map: DirBlockMap, sizesText: (IntArray) -> String = { sizes(*it) }): IntArray {
        val dirMap = ProtoBuf.encodeToByteArray(DirBlockMap.serializer(), map)
        val fullMap = ProtoBuf.encodeToByteArray(ListSerializer(Chunk.serializer()), map.firstPlaces.values.map { it.second })
        val (dirPacked, fullPacked) = deflate(dirMap) to deflate(fullMap)
        write(release, "dirmap.bin", dirPacked)
        write(release, "fullmap.bin", fullPacked)
        // The order is raw dir map, packed dir map, raw full map, packed full map, and sizesText
        // receives the sizes in exactly this order.
        val n = intArrayOf(dirMap.size, dirPacked.size, fullMap.size, fullPacked.size)
        write(release, "sizes.txt", sizesText(n).toByteArray())
        return n
    }

    private fun listing(vararg names: String) = DirBlockMap(names.map { FileInfo(it) })

    @Test
    fun `release served on loopback is rebuilt from local and downloaded chunks`() {
        val random = Random(3)
        val (source, local, release, out) = listOf("source", "local", "release", "out").map { root.resolve(it).createDirectories() }
        val same = random.nextBytes(CHUNK_SIZE * 2 + 100)
        val old = random.nextBytes(CHUNK_SIZE * 3)
        // changed differs from old in one byte of its second chunk and gains 10 extra bytes. Its
        // first and third chunks can therefore still come from the local copy.
        val changed = old.copyOf().also { it[CHUNK_SIZE + 7] = (it[CHUNK_SIZE + 7] + 1).toByte() } + random.nextBytes(10)
        // fresh holds one random chunk twice and then 5 bytes, so its two equal chunks share a
        // hash.
        val fresh = random.nextBytes(CHUNK_SIZE).let { it + it } + random.nextBytes(5)
        val files = mapOf("a/same.bin" to same, "a/b/changed.bin" to changed, "new.bin" to fresh, "empty.txt" to ByteArray(0))
        files.forEach { (name, bytes) -> write(source, name, bytes) }
        write(local, "a/same.bin", same)
        write(local, "a/b/changed.bin", old)
        val map = mapOf(source.toString() to listing(*files.keys.toTypedArray())).createLocalBlockMaps().getValue(source.toString())
        // Each chunk is cut from its source file at its offset and size and stored under its hash,
        // which is the name the merger requests.
        map.firstPlaces.values.forEach { (info, chunk) ->
            write(release, "chunks/${chunk.hash}", source.resolve(info.name).readBytes().copyOfRange(chunk.offset.toInt(), chunk.offset.toInt() + chunk.size))
        }
        writeRelease(release, map)

        val requested = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler strips the context prefix and serves the file of that name from the release
        // directory. It runs on the server's thread rather than the test's, which is why the list
        // is appended under a lock.
        server.createContext("/release/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/release/")
            synchronized(requested) { requested += name }
            val bytes = release.resolve(name).readBytes()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val version = DesiredVersion("http://127.0.0.1:${server.address.port}/release/")
            // The local side lists only same.bin and the old changed.bin, and out starts empty.
            DirMerger(mapOf(local.toString() to listing("a/same.bin", "a/b/changed.bin")), version, out.toString()).merge()
        } finally {
            server.stop(0)
        }

        files.forEach { (name, bytes) -> assertContentEquals(bytes, out.resolve(name).readBytes(), name) }
        // changed.bin: its changed middle chunk and its new tail; new.bin: the chunk it holds twice, once, and its tail
        assertEquals(4, requested.count { it.startsWith("chunks/") }, requested.toString())
    }

    @Test
    fun `wrong sizes and paths outside the output fail`() {
        val release = root.resolve("release").createDirectories()
        val out = root.resolve("out").createDirectories()
        // No local directories are given, so every byte would have to come from the release
        // directory through its file URI.
        fun merge() = DirMerger(emptyMap(), DesiredVersion(release.toUri().toString()), out.toString()).merge()
        val map = DirBlockMap(listOf(FileInfo("x.txt")))

        // The last four characters of the digest are replaced, so the digest no longer matches the
        // sizes.
        writeRelease(release, map) { sizes(*it).dropLast(4) + "AAA=" }
        assertFailsWith<RuntimeException> { merge() }

        // The packed dir map size is off by one, and the digest is computed over that wrong value.
        // The text is therefore self-consistent, and only a comparison with the real file can
        // catch it.
        writeRelease(release, map) { sizes(it[0], it[1] + 1, it[2], it[3]) }
        assertFailsWith<RuntimeException> { merge() }

        // This overwrites the earlier release with correct sizes, so the failure can only come
        // from ../evil.txt, which would resolve beside out in root.
        writeRelease(release, DirBlockMap(listOf(FileInfo("../evil.txt"))))
        assertContains(assertFailsWith<RuntimeException> { merge() }.message!!, "outside of output directory")
        // Nothing may be written outside out, and nothing partial may be left inside it either.
        assertFalse(root.resolve("evil.txt").exists())
        assertEquals(emptyList(), out.listDirectoryEntries())
    }
}
