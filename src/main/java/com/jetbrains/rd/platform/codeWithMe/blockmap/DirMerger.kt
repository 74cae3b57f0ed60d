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
        val stringKey = 117099526699836L

        val time = System.currentTimeMillis()

        val netExecutor = ForkJoinPool(NET_PARALLELISM)
        val gettable = ReleaseGetter(desiredVersion)
        val sizesTask = DownloadFile(decodeString(-1538368590 - -27019, -1538368590 - -11999, stringKey.toInt()), gettable)
        netExecutor.submit(sizesTask)
        val remoteDirBlockMapTask = DownloadFile(decodeString(-1538368590 - -27016, 1538368590 - 23256, stringKey.toInt()), gettable).also(netExecutor::submit)
        val fullBlockMapTask = DownloadFile(decodeString(-1538368590 - -27017, -1538368590 - -21776, stringKey.toInt()), gettable).also(netExecutor::submit)

        val localBlockMaps = localDirs.createLocalBlockMaps()
        val (dirMapFileSizes, fullBlockMapSizes) = getSizes(sizesTask)
        //decompress dir map
        val remoteDirBlockMapBytes = remoteDirBlockMapTask.get()
        if (remoteDirBlockMapBytes.size != dirMapFileSizes.second) throw RuntimeException(decodeString(-1538368590 - -27014, -1538368590 - -(-28139).toChar().code, stringKey.toInt()))
        val remoteDirBlockMapBytesDecompressed = ByteArray(dirMapFileSizes.first)
        remoteDirBlockMapBytes!!.decompress(remoteDirBlockMapBytesDecompressed)
        //deserialization
        val remoteDirBlockMap = ProtoBuf.decodeFromByteArray(DirBlockMap.serializer(), remoteDirBlockMapBytesDecompressed)


        val filesToDownloadContent = mutableMapOf<FileInfo, List<Chunk>>()
        val outputBase = Paths.get(outputPath).toAbsolutePath().normalize()
        for (info in remoteDirBlockMap.fileInfos) {
            val target = Paths.get(outputPath, info.name)
            if (!target.toAbsolutePath().normalize().startsWith(outputBase)) {
                throw RuntimeException("File ${info.name} is outside of output directory $outputPath")
            }
            val path = target.toFile()
            if (!path.exists()) {
                path.parentFile?.mkdirs()
                path.createNewFile()
            }
            val remoteChunks = findRemoteChunks(remoteDirBlockMap, info, localBlockMaps)
            filesToDownloadContent[info] = remoteChunks
        }


        val fullBlockMapBytes = fullBlockMapTask.get()
        if (fullBlockMapBytes.size != fullBlockMapSizes.second) throw RuntimeException(decodeString(-1538368590 - -27015, -1538368590 - -29453, stringKey.toInt()))
        val fullBlockMapDecompressed = ByteArray(fullBlockMapSizes.first)
        fullBlockMapBytes!!.decompress(fullBlockMapDecompressed)
        //deserialization
        val fullBlockMap = ProtoBuf.decodeFromByteArray(ListSerializer(Chunk.serializer()), fullBlockMapDecompressed)


        val fullMap = fullBlockMap.associateBy { it.hash }

        println(decodeString(-1538368590 - -27012, 1538368590 - 11565, stringKey.toInt()) + (System.currentTimeMillis() - time) / 1000f)
        var lastTime = System.currentTimeMillis()


        //create empty files locally
        val dirCopyService = ForkJoinPool(WRITE_PARALLELISM * 2)
        remoteDirBlockMap.fileInfos.map { dirCopyService.submit(CreateFileTask(it, outputPath)) }.forEach { it.join() }
        println(decodeString(-1538368590 - -27013, 1538368590 - 15351, stringKey.toInt()) + (System.currentTimeMillis() - lastTime) / 1000f)
        lastTime = System.currentTimeMillis()


        filesToDownloadContent.filterValues { it.isNotEmpty() }.map { (fileInfo, list) -> netExecutor.submit(NetFileTask(fileInfo, list, fullMap, gettable, outputPath)) }.forEach { it.join() }
        println(decodeString(-1538368590 - -27010, -1538368590 - -10251, stringKey.toInt()) + (System.currentTimeMillis() - lastTime) / 1000f)

        lastTime = System.currentTimeMillis()

        val localCopyService = ForkJoinPool(WRITE_PARALLELISM)
        remoteDirBlockMap.fileInfos.map { localCopyService.submit(CopyChunksFromFileTask(localDirs, remoteDirBlockMap, localBlockMaps, it, outputPath)) }.forEach { it.join() }
        println(decodeString(-1538368590 - -27011, 1538368590 - 12450, stringKey.toInt()) + (System.currentTimeMillis() - lastTime) / 1000f)
    }

    private fun getSizes(bytesFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
        val stringKey = 66247820819361L
        val splittedSizes = String(bytesFileTask.get(), StandardCharsets.UTF_8).split(';')
        val computedSumWithVal = if (splittedSizes.size == 5) {
            splittedSizes[0] + splittedSizes[1] + splittedSizes[2] + splittedSizes[3]
        } else {
            throw RuntimeException(decodeString(2049672660 + (-16423).toChar().code, -2049672660 + -(-15313).toChar().code, stringKey.toInt()))
        }
        require(Base64.getEncoder().encodeToString(MessageDigest.getInstance(decodeString(2049672660 + (-16424).toChar().code, 2049672660 + (-7992).toChar().code, stringKey.toInt())).digest(computedSumWithVal.toByteArray())) == splittedSizes[4]) {
            throw RuntimeException(decodeString(2049672660 + (-16418).toChar().code, -2049672660 + -(-5878).toChar().code, stringKey.toInt()))
        }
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

        private val encryptedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            // unpack two length-prefixed blobs into the encoded string table
            val strings = arrayOfNulls<String>(18)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var segmentLength = 9
            var offset = -1
            var key = 86
            var secondBlob = false
            while (true) {
                offset++
                val chars = blob.substring(offset, offset + segmentLength).toCharArray()
                var j = 0
                do {
                    chars[j] = (chars[j].code xor (key xor SEGMENT_MASKS[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                offset += segmentLength
                if (offset < blobLength) {
                    segmentLength = blob[offset].code
                    continue
                }
                if (secondBlob) break
                blob = ""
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
            val slot = (index xor key xor 0xfffffe02.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val shift = CHAR_SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor key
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
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
