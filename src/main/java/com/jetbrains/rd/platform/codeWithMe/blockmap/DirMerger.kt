/*
 * Rebuilds a directory at outputPath to match a remote release, combining content already in local
 * directories with chunks fetched over the network. merge starts three downloads on a
 * ForkJoinPool: a sizes record, a compressed directory block map and a compressed chunk list.
 * getSizes checks the sizes record with a digest, and its numbers fix how large each blob must be
 * before and after decompression. Output files are then created, chunks listed for each file are
 * fetched, and chunks are copied from local files; each phase runs on its own pool and is joined
 * before the next starts. Text literals come from an encoded table in the companion object, which
 * decodeString decodes on first use and caches.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.protobuf.ProtoBuf

class DirMerger(
        private val localDirs: Map<String, DirBlockMap>,
        private val desiredVersion: DesiredVersion,
        private val outputPath: String,
        private val NET_PARALLELISM: Int = 3,
        private val WRITE_PARALLELISM: Int = 5
) {

    fun merge() {
        // decodeString takes an Int, so this Long is cut to its low 32 bits by toInt at every
        // call.
        val stringKey = 117099526699836L

        val time = System.currentTimeMillis()

        // Later phases reuse this pool for NetFileTask, so it is shut down only after that phase
        // has been joined.
        val netExecutor = ForkJoinPool(NET_PARALLELISM)
        val releaseGetter = ReleaseGetter(desiredVersion)
        // The sizes download is submitted first because getSizes blocks on it before either blob
        // is read; all three downloads overlap with createLocalBlockMaps below.
        val sizesTask = DownloadFile(decodeString(-1538368590 - -27019, -1538368590 - -11999, stringKey.toInt()), releaseGetter)
        netExecutor.submit(sizesTask)
        val remoteDirBlockMapTask = DownloadFile(decodeString(-1538368590 - -27016, 1538368590 - 23256, stringKey.toInt()), releaseGetter).also(netExecutor::submit)
        val fullBlockMapTask = DownloadFile(decodeString(-1538368590 - -27017, -1538368590 - -21776, stringKey.toInt()), releaseGetter).also(netExecutor::submit)

        val localBlockMaps = localDirs.createLocalBlockMaps()
        // Each pair is (decompressed size, compressed size): .second is checked against the
        // downloaded byte count and .first sizes the decompression buffer.
        val (dirMapFileSizes, fullBlockMapSizes) = getSizes(sizesTask)
        //decompress dir map
        val remoteDirBlockMapBytes = remoteDirBlockMapTask.get()
        // A byte count that differs from the sizes record aborts the merge before any
        // decompression or file creation.
        if (remoteDirBlockMapBytes.size != dirMapFileSizes.second) throw RuntimeException(decodeString(-1538368590 - -27014, -1538368590 - -(-28139).toChar().code, stringKey.toInt()))
        val remoteDirBlockMapBytesDecompressed = ByteArray(dirMapFileSizes.first)
        remoteDirBlockMapBytes.decompress(remoteDirBlockMapBytesDecompressed)
        //deserialization
        val remoteDirBlockMap = ProtoBuf.decodeFromByteArray(DirBlockMap.serializer(), remoteDirBlockMapBytesDecompressed)


        val filesToDownloadContent = mutableMapOf<FileInfo, List<Chunk>>()
        // Each entry name is resolved and normalized and must stay under outputBase; for example,
        // with outputPath "out" the name "../x" normalizes outside "out" and throws. Files created
        // for earlier entries are left in place when a later entry throws.
        val outputBase = Paths.get(outputPath).toAbsolutePath().normalize()
        for (info in remoteDirBlockMap.fileInfos) {
            val target = Paths.get(outputPath, info.name)
            if (!target.toAbsolutePath().normalize().startsWith(outputBase)) {
                throw RuntimeException("File ${info.name} is outside of output directory $outputPath")
            }
            val path = target.toFile()
            // Missing files and parent directories are created empty so later tasks can open them;
            // existing files are kept as they are.
            if (!path.exists()) {
                path.parentFile?.mkdirs()
                path.createNewFile()
            }
            val remoteChunks = findRemoteChunks(remoteDirBlockMap, info, localBlockMaps)
            // The map is keyed by FileInfo, so an entry equal to an earlier one replaces that
            // entry's chunk list.
            filesToDownloadContent[info] = remoteChunks
        }


        // This download is awaited only after the per-file loop, so its transfer overlaps that
        // work.
        val fullBlockMapBytes = fullBlockMapTask.get()
        if (fullBlockMapBytes.size != fullBlockMapSizes.second) throw RuntimeException(decodeString(-1538368590 - -27015, -1538368590 - -29453, stringKey.toInt()))
        val fullBlockMapDecompressed = ByteArray(fullBlockMapSizes.first)
        fullBlockMapBytes.decompress(fullBlockMapDecompressed)
        //deserialization
        val fullBlockMap = ProtoBuf.decodeFromByteArray(ListSerializer(Chunk.serializer()), fullBlockMapDecompressed)


        // associateBy keeps the last chunk for a repeated hash; NetFileTask receives this map for
        // lookups by hash.
        val fullMap = fullBlockMap.associateBy { it.hash }

        // Elapsed time is printed in fractional seconds, e.g. 2350 ms prints as 2.35.
        println(decodeString(-1538368590 - -27012, 1538368590 - 11565, stringKey.toInt()) + (System.currentTimeMillis() - time) / 1000f)
        var lastTime = System.currentTimeMillis()


        //create empty files locally
        val dirCopyService = ForkJoinPool(WRITE_PARALLELISM * 2)
        // Every file gets a CreateFileTask, and all tasks are joined before the network phase;
        // with the default WRITE_PARALLELISM of 5 this pool has 10 threads.
        remoteDirBlockMap.fileInfos.map { dirCopyService.submit(CreateFileTask(it, outputPath)) }.forEach { it.join() }
        dirCopyService.shutdown()
        println(decodeString(-1538368590 - -27013, 1538368590 - 15351, stringKey.toInt()) + (System.currentTimeMillis() - lastTime) / 1000f)
        lastTime = System.currentTimeMillis()


        // Files whose chunk list is empty skip the network. join rethrows a failure from any task,
        // which ends merge before the local copy phase.
        filesToDownloadContent.filterValues { it.isNotEmpty() }.map { (fileInfo, list) -> netExecutor.submit(NetFileTask(fileInfo, list, fullMap, releaseGetter, outputPath)) }.forEach { it.join() }
        netExecutor.shutdown()
        println(decodeString(-1538368590 - -27010, -1538368590 - -10251, stringKey.toInt()) + (System.currentTimeMillis() - lastTime) / 1000f)

        lastTime = System.currentTimeMillis()

        val localCopyService = ForkJoinPool(WRITE_PARALLELISM)
        // Local copying runs for every file, and only after the whole network phase has finished.
        remoteDirBlockMap.fileInfos.map { localCopyService.submit(CopyChunksFromFileTask(localDirs, remoteDirBlockMap, localBlockMaps, it, outputPath)) }.forEach { it.join() }
        localCopyService.shutdown()
        println(decodeString(-1538368590 - -27011, 1538368590 - 12450, stringKey.toInt()) + (System.currentTimeMillis() - lastTime) / 1000f)
    }

    /**
     * Expects exactly five ';'-separated fields. The first four are joined with no separator and
     * digested, and the Base64 digest must equal the fifth field. For example, "10;4;20;8;D"
     * digests "104208" and returns ((10,4),(20,8)).
     */
    private fun getSizes(bytesFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
        val stringKey = 66247820819361L
        val splittedSizes = String(bytesFileTask.get(), StandardCharsets.UTF_8).split(';')
        val computedSumWithVal = if (splittedSizes.size == 5) {
            splittedSizes[0] + splittedSizes[1] + splittedSizes[2] + splittedSizes[3]
        } else {
            throw RuntimeException(decodeString(2049672660 + (-16423).toChar().code, -2049672660 + -(-15313).toChar().code, stringKey.toInt()))
        }
        // On a mismatch the lambda throws its own RuntimeException before require can build a
        // message, so callers see that exception rather than IllegalArgumentException.
        require(Base64.getEncoder().encodeToString(MessageDigest.getInstance(decodeString(2049672660 + (-16424).toChar().code, 2049672660 + (-7992).toChar().code, stringKey.toInt())).digest(computedSumWithVal.toByteArray())) == splittedSizes[4]) {
            throw RuntimeException(decodeString(2049672660 + (-16418).toChar().code, -2049672660 + -(-5878).toChar().code, stringKey.toInt()))
        }
        // A field that is not a decimal integer makes toInt throw NumberFormatException.
        return (splittedSizes[0].toInt() to splittedSizes[1].toInt()) to (splittedSizes[2].toInt() to splittedSizes[3].toInt())
    }

    companion object {
        // per-position masks used when unpacking the string table
        private val SEGMENT_MASKS = intArrayOf(62, 106, 8, 48, 125, 101, 120)

        // start offsets for string decoding, selected by the low byte of the first char
        private val CHAR_SHIFTS = intArrayOf(
                46, 37, 75, 247, 74, 168, 45, 180, 179, 119,
                41, 113, 206, 51, 139, 32, 227, 255, 193, 195,
                146, 188, 59, 3, 78, 190, 98, 235, 248, 208,
                15, 222, 24, 185, 220, 182, 80, 219, 50, 147,
                84, 129, 88, 101, 43, 151, 213, 203, 120, 133,
                181, 183, 83, 63, 228, 184, 9, 79, 178, 17,
                175, 242, 29, 110, 77, 246, 166, 232, 16, 122,
                34, 8, 72, 210, 174, 157, 39, 238, 47, 160,
                253, 251, 221, 44, 233, 49, 199, 194, 23, 140,
                128, 52, 0, 10, 117, 121, 82, 71, 187, 202,
                60, 95, 137, 31, 7, 214, 2, 234, 112, 35,
                142, 40, 97, 224, 218, 173, 81, 61, 134, 96,
                55, 230, 226, 237, 201, 14, 150, 5, 100, 66,
                19, 209, 211, 30, 85, 170, 123, 196, 162, 241,
                104, 86, 58, 1, 87, 172, 163, 90, 252, 42,
                223, 28, 135, 152, 107, 57, 164, 148, 239, 130,
                118, 205, 171, 18, 132, 12, 244, 200, 36, 11,
                215, 229, 111, 138, 225, 26, 250, 236, 116, 76,
                217, 216, 154, 126, 91, 198, 127, 197, 22, 68,
                231, 33, 115, 249, 102, 245, 124, 13, 167, 109,
                254, 136, 212, 99, 143, 56, 54, 94, 204, 21,
                243, 144, 70, 165, 65, 114, 108, 161, 27, 158,
                240, 93, 159, 89, 156, 192, 169, 189, 38, 20,
                64, 125, 73, 4, 62, 25, 103, 177, 6, 105,
                48, 155, 149, 67, 53, 131, 186, 92, 191, 207,
                153, 145, 106, 69, 141, 176
        )

        /**
         * Both arrays hold 18 slots; decodedStrings caches the decoded form of the same slot in
         * encryptedStrings.
         */
        private val encryptedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        /**
         * Each blob is a run of segments: the first length is given here, and every later segment
         * is preceded by one char holding its length. Entries fill strings in order, so the two
         * blobs together must yield no more than 18 entries.
         */
        init {
            // unpack two length-prefixed blobs into the encoded string table
            val strings = arrayOfNulls<String>(18)
            var count = 0
            var blob = "\u001bO4\u000cbz\u0003E\u009d"
            var blobLength = blob.length
            var segmentLength = 9
            var offset = -1
            var key = 86
            var secondBlob = false
            while (true) {
                // The pre-increment moves offset from -1 to 0 for the first segment, and later
                // moves it past the length char just read.
                offset++
                val chars = blob.substring(offset, offset + segmentLength).toCharArray()
                var j = 0
                do {
                    // Each char is XORed with key combined with a mask chosen by its position
                    // modulo 7, so the masks repeat every seven chars.
                    chars[j] = (chars[j].code xor (key xor SEGMENT_MASKS[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                offset += segmentLength
                if (offset < blobLength) {
                    segmentLength = blob[offset].code
                    continue
                }
                // Reaching the end of the second blob ends the loop; reaching the end of the first
                // switches to the second blob with its own start length and key.
                if (secondBlob) break
                blob = "\u000f[ \u0018vn\u0017Q\u0089\u00ebB\u000f%\u0001\u000f\u0009\u000fEC\u00feXQ\u00bf!\u0016\n\u00ce\u00bf\u0086\u00a9\u00fb\u00ec\u00c1\u0019\u00d5\u00a6\u000b\u0006\u00f4\u00c3^\u0082\"=\u00bf\u00d4\u00b0\u00ad.=\u00a1\u00dcb\u00b2\u0098\u00eb\u0003\u00e9\u00b9q\u0004\u00f70k\$\u00cf\u00d2\u009a\u009e\u00c3\u00c55\u00b2\u0009\u009aT\u00f5D\u0014\u001cWA\u00cfj\$\u0098\u000c\u0003\u00d6O\u00ee\n\u00ffB\u00a9/\u0008\u00f9&\u00ffs\u0015\u00fb{\u0092C\num\u00c3X\u001a\u0083S'\u0016\u0094\u0017s\u0005\u00d6\u000e\u0009\u0000\u00c29X\u0001\u00df\u00fdj\u00b8gh\u00d6\u001c\u0092\u0018#\u0017\u00ecS\u00ca\u0016\u00b0\u00f9\u00b6\u00caI\u001f\u009f>,<\u00ac\u008a\u00bdR\u0085\u00b7\u001f\u0080|\u00f8\u0018\u00e3\u0011\u00fb\u00e8XK\u00ef\u00e9^\u00f3\u00ce\u00e6\u0013\u0082\u0095d\u00ab\u00a9\u00d4\u0015q\u00c5\u00b5\u00c4p!\u00f5\u00c5\u009a\u00e2\u00c8\u00df\u00bc\u00a6\u00e9\u0093t\u00ecy\u00be\u0096\u0017\u0010\u009fag9\u00e8x\u00c9\u001a\u00f7\u0084X\u00df\u00a8(\u0005+\u00cc3\u0019:\u00f1L\u0001\u000f\u0001\u000f\u0014\u00e4\u00ce\u00d1\u0085\u00c2\u0001j\u00e1\u0086\u0010<9\u0089\u00db\u00ef\u00fdC\u0085\u00d8\u00f8\u0007\u008d\"\u000c_\u00ac?\n\u0001\u000f)\u00e0\u00c6\u0097\u00a9& j\u00ec\u00d9\u00f7\u000e*v\u00d4\u00c9\u00b0F,\u00d9\u00cd\u00a0\u00c8\u0000\u0091\u00b1e\u009e\u00dc\u0000y4\u00b1\u0083\u0014z\u00b8\u00b7\u00975\u00aa]"
                blobLength = blob.length
                segmentLength = 13
                offset = -1
                key = 66
                secondBlob = true
            }
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(18)
        }

        // decodes a table entry once and caches the result
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // The slot is the low 16 bits of index XOR key XOR a constant; it must fall within
            // 0..17 or the array access throws.
            val slot = (index xor key xor 0xfffffe02.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The start offset is looked up by the low byte of the first encoded char.
                val shift = CHAR_SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor key
                // The even and odd keys come from the low and second bytes of seed XOR key, minus
                // the shift, wrapped into 0..255; for example, 10 - 46 = -36 becomes 220.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // After each char the key is rotated right by 3 within 8 bits, XORed with
                        // the decoded char and masked to a byte, so even and odd positions each
                        // follow their own key chain.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Later calls for the same slot return this cached string without decoding again.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
