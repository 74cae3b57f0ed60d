/*
 * Moves files between two peers over the reactive session map of a transmission model: a caller
 * registers a request with a future, and when a session for that request appears, the matching
 * send or receive handler streams the file as chunks. In the default mode, a new chunk is sent
 * only when the receiver fires an ack for the previous one. In the experimental mode, the sender
 * keeps pushing packets until the number of unacknowledged bytes exceeds ackSize, and the receiver
 * reports its progress through ackLength. Pending requests wait in two concurrent maps and are
 * taken out when their session shows up. Log and error texts are built from encoded strings held
 * in the companion and decoded on demand.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.remoteDev.util.onTerminationOrNowSafe
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.FileTransmissionChunk
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.FileTransmissionSession
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rdserver.clipboard.sanitiseRemoteFileNameSegment
import kotlinx.coroutines.future.await
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/**
 * File-level logger shared by all instances; handler code also logs through thisLogger().
 */
private val LOG = logger<FileTransmissionHandler>()

/**
 * Sends and receives files through the sessions of the [transmissionModel].
 */
class FileTransmissionHandler(
    private val lifetime: Lifetime,
    private val transmissionModel: FileTransmissionModel
) : FileTransmission {
    // Holds the encoded text pieces used in log and exception messages, together with the tables
    // that turn them back into strings.
    companion object {
        /**
         * Seven keys, cycled by position modulo 7 inside each segment while init unpacks the data
         * strings.
         */
        private val STRING_PART_KEYS = intArrayOf(52, 65, 120, 119, 31, 30, 125)
        /**
         * A 256-entry table indexed by the low byte of an encoded string's first char; the entry
         * is subtracted from both decoding keys in decryptString.
         */
        private val STRING_KEY_TABLE = intArrayOf(
            254, 227, 129, 8, 143, 131, 204, 127, 11, 126,
            162, 158, 132, 245, 69, 7, 128, 230, 99, 74,
            212, 65, 160, 202, 123, 112, 57, 189, 102, 91,
            249, 140, 133, 176, 195, 90, 199, 98, 111, 190,
            85, 172, 51, 66, 50, 29, 113, 19, 171, 164,
            130, 181, 136, 81, 33, 108, 92, 250, 86, 141,
            46, 222, 1, 175, 220, 251, 62, 219, 93, 193,
            242, 167, 83, 26, 147, 76, 97, 116, 9, 192,
            59, 47, 232, 106, 161, 41, 174, 75, 27, 155,
            187, 134, 191, 142, 223, 169, 183, 95, 43, 139,
            144, 244, 234, 159, 177, 37, 239, 73, 109, 121,
            34, 194, 213, 237, 231, 78, 94, 17, 96, 233,
            224, 170, 53, 6, 80, 42, 137, 18, 182, 185,
            215, 13, 208, 157, 241, 54, 150, 56, 216, 246,
            218, 24, 207, 214, 253, 196, 146, 122, 120, 225,
            58, 114, 178, 205, 203, 125, 243, 200, 107, 14,
            110, 198, 40, 135, 87, 228, 168, 165, 28, 235,
            117, 209, 55, 30, 23, 104, 163, 105, 156, 0,
            61, 82, 31, 226, 255, 22, 60, 236, 32, 72,
            3, 5, 210, 252, 119, 20, 166, 35, 48, 63,
            45, 79, 71, 173, 10, 52, 138, 238, 248, 247,
            16, 103, 88, 179, 118, 77, 148, 44, 221, 188,
            12, 211, 64, 100, 25, 186, 229, 84, 49, 201,
            15, 39, 217, 2, 38, 70, 4, 152, 68, 101,
            21, 197, 184, 240, 89, 36, 67, 151, 124, 149,
            145, 180, 206, 154, 115, 153
        )
        /**
         * The 49 segments unpacked by init, still encoded; decryptString indexes into this array.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Decoded results cached by the same index as encryptedStrings; a slot stays null until
         * its string is first requested.
         */
        private val decryptedStrings: Array<String?>

        init {
            // Unpacks two length-prefixed parts of encoded strings, each with its own xor base
            val strings = arrayOfNulls<String>(49)
            // Next free slot in strings; the two parts together must not yield more than 49
            // segments, or the store at the end of the loop overflows the array.
            var count = 0
            var data = "\"W\u00bf\u00b0\u00e2\u00e3\u00c7\u008e\u0001\"\u0004\u00b7a\u00af\u00d8\u0001\"\u0001\"\u0001\"\u00085\r.r>\u0019[v\u0006'\u00f4m%\u00cd\u00d7\u0019;\u00c8\u00f4\u009b\u00a4K\u00fc\u00f3\u00cf\u00e4!\u00fd\u001f\u009f\"\u00d5\u00d4\u0089\u00d2\u00c1-F=1\u00b7\u0001\"\u0011>\u00f4\u00cc\u00d9\u0085~,\u009a\u00a7\u00c7Rk\u00c1\u009f(\u001d\u001b\u0014w@g\u00b3\u008c\u0005\u009a:\u0003\u00dd\u00b8\u00da,{DI\u0018\u001aK\u00b3\u0001\"\u0001\"\u0011LC\u00ac\u00bc6 r\u00f1\u0002\u000c{s\u009f\u00f0\u00a0\"\u0003\u0001\"\u00080K#\u00bd\u00c7\u000cF\u00be\u0006\u00a5\u009d!\u00fd\u00d9\u00b4\u0017\u00fb\u009cnr\u00ebv\u008dU\u0007TV\u001a^\u00eap\u00e1\u009a\u00c1\u0086\u00a4\u00a9c;\u0008\u00a3\u00aa\u00e0\u00f1\u00dc\u00aeW\u00ae\u0001\"\u0001\"\u0001\"\u0001\"\u0001\"\u001eA\u0087PxmE@@\u0002\u00af\u00e6-F_\u00ee\u001d5\u0007\u00ecz\u00fa;\u00df\u00f9\u00eb\u00b4\u00d8[\u00e7\u0006"
            var dataLength = data.length
            // Length of the first segment only; every later length is read from the char that
            // follows the previous segment.
            var partLength = 8
            // Starts at -1 because the loop increments first; after a segment, position points at
            // its length char, and the next increment skips that char. For example, the first
            // segment covers 0..7, the length sits at 8, and the next segment starts at 9.
            var position = -1
            var xorBase = 1
            var secondPart = false
            while (true) {
                position++
                val chars = data.substring(position, position + partLength).toCharArray()
                var j = 0
                do {
                    // The key restarts at index 0 in every segment and combines the part's xorBase
                    // with STRING_PART_KEYS[j % 7].
                    chars[j] = (chars[j].code xor (xorBase xor STRING_PART_KEYS[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                // Interning makes equal segments share a single String instance.
                strings[count++] = String(chars).intern()
                position += partLength
                // A position still inside data means a length char and another segment follow; a
                // position equal to dataLength means the part is used up.
                if (position < dataLength) {
                    partLength = data[position].code
                    continue
                }
                // Both parts are consumed, so unpacking stops here.
                if (secondPart) {
                    break
                }
                // Switches to the second part, which has its own first-segment length (5) and
                // xorBase (62), and restarts the position at -1.
                data = "\u008e2\u0016\u00a0O\u0002p\u000f\u0001\u001d\u0001\u001d\u0001\u001d\u0001\u001d\u0013\u0016\u0017z\u0016\u0098\u000e\u000c\u0017\u007f\u00bc\u0003\u00d3\u00af\u0091\u0012\u00ab\u000e\u000b\u008a\u0009\u0099\u0012vF\u00eb\u008c\u00dc\u00beM\u0001\u001d\u001c\u001d\u00f9\u0012\u00a0\u0096\u0084\u00f9\u00e4#+A\u00f8`'\u00ae\u0095m5\u0098J\u00bc\u008b\u00d6\u00cd/\u001eT\u00b8\u0014\n\"3D;f\u00dax\u0001q\u00a7\u000fR\u00c3\u0087N\u00d6\u00ea\u00c0\u009c\u0012\u0005h\u00ed\u0011 YI\u0087\u00f8\u00bd\u0014\u0098\u0007\u009d`\u00ef\u00d3\u00f9\u000f>\u00cb'\u00fe,S\u000b\u00f8=\u00c2\u00f0\u00f0d\u00d4\u0001\u0002\u00bbv\u0005\u0099\u00b2cM\u0006\u0012\u00d7\u00df\u00b6\u0087\u00c9\u00b5\u00c1\u00fd\u0089\u00e8}k\u00b1\u00e3w&\u0090C\u0012\u001f\u0088\u0003\u0096\u00a8^\u009bY/\u00f6\u00b3v \u0005l\u0008\u00ab?\u0002s\u00ef\u0009\u00f4h\u00e2\u0007\u00d3V<\u0018y\u0001\u001d\u0004.\u0087D\u00dc\u0001\u001d\u0014\u007f\u0089\u009d1\u00ee\u00c8`\u00adV\u00cbMX\u000f),\u0013\u00a3An\u00e9"
                dataLength = data.length
                partLength = 5
                position = -1
                xorBase = 62
                secondPart = true
            }
            // Assigned once, after both parts are unpacked, so the vals never expose a partly
            // filled array.
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(49)
        }

        // Decodes an encoded string once and caches the result
        private fun decryptString(id: Int, key: Int, seed: Int): String {
            // The slot comes from id xor seed xor a constant, masked to 16 bits, and must fall in
            // 0..48. Callers pass seed as a Long truncated by toInt().
            val index = (id xor seed xor 0x5dd6) and 0xffff
            // Cache hit: the string is decoded at most once per slot while cached, and later calls
            // return the interned result.
            decryptedStrings[index]?.let { return it }
            val chars = encryptedStrings[index]!!.toCharArray()
            // The shift depends only on the first encoded char, so the same string always gets the
            // same shift.
            val shift = STRING_KEY_TABLE[chars[0].code and 0xff]
            val mixedKey = key xor seed
            // The low byte of key xor seed, minus shift, wrapped into 0..255. For example, a low
            // byte of 16 with a shift of 200 gives -184, which becomes 72.
            var evenKey = (mixedKey and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key uses the second byte of the mixed key with the same shift and
            // the same wrap into 0..255.
            var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Chars at even and odd positions use separate keys. After each char, its key is
            // rotated right by 3 within 8 bits and mixed with the decoded char, so every char
            // depends on the earlier chars of the same parity.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val result = String(chars).intern()
            // The slot is filled without locking; two threads may both decode the same slot, but
            // both produce the same value.
            decryptedStrings[index] = result
            return result
        }
    }

    // Receive futures waiting for their session; an entry leaves the map when the session view
    // takes it or when cleanUpTransmissionMetadata runs.
    private val filesToReceive: ConcurrentHashMap<FileTransmissionRequest, CompletableFuture<File>> = ConcurrentHashMap()
    // Files waiting to be sent, each paired with the future completed when sending ends; the
    // session view removes the entry when the session appears.
    private val filesToSend: ConcurrentHashMap<FileTransmissionRequest, Pair<File, CompletableFuture<Unit>>> =
        ConcurrentHashMap()

    // A pool with at most one thread and no core threads, whose idle thread ends after a minute,
    // wrapped as a sequential scheduler. Experimental packet reads and chunk writes therefore run
    // one at a time, in the order they were queued. The pool is created only on first use.
    private val ioScheduler: IScheduler by lazy {
        ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, LinkedBlockingQueue())
            .asRdScheduler(ExecutionOrder.Sequential)
    }

    // The callback runs for each session entry added while lifetime is alive; sessionLt ends when
    // that entry is removed, which stops the handlers subscribed under it.
    init {
        transmissionModel.sessions.view(lifetime) { sessionLt, request, session ->

            val receiverFuture = filesToReceive.remove(request)
            if (receiverFuture != null) {
                if (isExperimentalMode) {
                    handleReceiveExperimental(sessionLt, session, request, receiverFuture)
                } else {
                    handleReceive(sessionLt, session, request, receiverFuture)
                }
                // A receive was set up, so the send lookup below must not run.
                return@view
            }

            val senderFutureAndFile = filesToSend.remove(request)
            if (senderFutureAndFile != null) {
                val (file, future) = senderFutureAndFile
                if (isExperimentalMode) {
                    handleSendExperimental(sessionLt, session, file, future)
                } else {
                    handleSend(sessionLt, session, request, file, future)
                }
            } else {
                // Neither map held the request, for example because the sender registered after
                // the session appeared; the request's name and uuid are logged and the session is
                // left unhandled.
                val name = request.name
                val uuid = request.uuid
                LOG.error(
                    decryptString(1512844900, 1512863027, 94615347426219L.toInt()) + name +
                        decryptString(1512844903, 1512853203, 94615347426219L.toInt()) + uuid
                )
            }
        }
    }

    //region settings
    private val isExperimentalMode: Boolean
        get() = transmissionModel.experimentalMode.valueOrNull == true
    // Kilobytes from the model (512 if unset), clamped to 1..1024 and converted to bytes. For
    // example, 2048 becomes 1,048,576 bytes and 0 becomes 1024.
    private val chunkSize: Int
        get() {
            val kb = transmissionModel.chunkSizeKB.valueOrNull ?: 512
            return kb.coerceIn(1, 1024) * 1024
        }
    // Buffer size for experimental packets: 16 KB (16,384 bytes) by default, clamped to 1..1024
    // KB.
    private val packetSize: Int
        get() {
            val kb = transmissionModel.packetSizeKB.valueOrNull ?: 16
            return kb.coerceIn(1, 1024) * 1024
        }
    // Window of unacknowledged bytes in experimental mode: 1024 KB by default, clamped to
    // 128..16384 KB. The largest value, 16,777,216, still fits in an Int before the conversion to
    // Long.
    private val ackSize: Long
        get() {
            val kb = transmissionModel.ackSizeKB.valueOrNull ?: 1024
            return (kb.coerceIn(128, 16384) * 1024).toLong()
        }
    //endregion

    //region send
    override fun sendFileAsync(
        fileToSend: File,
        request: FileTransmissionRequest
    ): CompletableFuture<Unit> {
        // Only registers the file; no data moves until a session for this request shows up in the
        // model, and this method does not create that session.
        val name = request.name
        val id = request.uuid
        LOG.info(
            decryptString(-620662137, -620689146, 51538986872663L.toInt()) + name + " " + id +
                decryptString(-620662138, -620684606, 51538986872663L.toInt()) + fileToSend +
                decryptString(-620662135, -620664028, 51538986872663L.toInt())
        )

        val fileTransferPromise = CompletableFuture<Unit>()
        // handleAsync only logs the outcome on the common pool. The caller gets the original
        // promise, not this logging stage.
        fileTransferPromise.handleAsync { _, exception ->
            if (exception != null) {
                LOG.warn(
                    decryptString(638858563, 638858569, 66336408758451L.toInt()) + request.name + " " + request.uuid +
                        decryptString(638858562, -638846393, 66336408758451L.toInt()) + exception.message,
                    exception
                )
            } else {
                LOG.info(
                    decryptString(638858573, 638864009, 66336408758451L.toInt()) + request.name + " " + request.uuid +
                        decryptString(638858572, -638857373, 66336408758451L.toInt())
                )
            }
        }
        // Must happen before the session appears, or the view logs an error. A second call with an
        // equal request replaces the earlier file and future.
        filesToSend[request] = fileToSend to fileTransferPromise
        return fileTransferPromise
    }

    override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
        val name = request.name
        LOG.info(
            decryptString(-918088396, -918078702, 99337380514024L.toInt()) + name +
                decryptString(-918088395, 918088776, 99337380514024L.toInt())
        )

        val fileTransferPromise = CompletableFuture<File>()
        fileTransferPromise.handleAsync { _, exception ->
            if (exception != null) {
                LOG.warn(
                    decryptString(1931805300, -1931835364, 22408776212360L.toInt()) + request.name + " " + request.uuid +
                        decryptString(1931805301, 1931806053, 22408776212360L.toInt()) + exception.message,
                    exception
                )
            } else {
                LOG.info(
                    decryptString(1931805298, -1931822441, 22408776212360L.toInt()) + request.name + " " + request.uuid
                )
            }
        }

        // The future is registered first and the session is created second, inside one scheduler
        // action, so when the view callback fires for this new session it finds the future.
        // invokeOrQueue runs at once when already on the protocol scheduler and queues otherwise.
        transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
            filesToReceive[request] = fileTransferPromise
            transmissionModel.sessions[request] = FileTransmissionSession()
        }
        return fileTransferPromise
    }

    suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File? {
        return try {
            // Cancelling the awaiting coroutine or the future ends up in the catch below.
            receiveFileAsync(request).await()
        } catch (e: CancellationException) {
            // Removes the session and the pending future, so an abandoned receive leaves nothing
            // behind; the caller gets null instead of the exception.
            cleanUpTransmissionMetadata(request)
            null
        }
    }

    override suspend fun fetchFile(remoteFileSystemIndependentPath: String): File? {
        // Asks the remote side to start a transfer for the path. A null answer means no request
        // was created, so the method warns and returns null.
        val transmissionRequest = transmissionModel.fetchFile.startSuspending(lifetime, remoteFileSystemIndependentPath)
            ?: run {
                thisLogger().warn(
                    decryptString(529735857, 529747838, 96083243138421L.toInt()) + remoteFileSystemIndependentPath +
                        decryptString(529735856, -529750651, 96083243138421L.toInt())
                )
                return null
            }
        // Failures are captured rather than thrown, so cleanup happens on both paths below.
        val resultOrFailure = runCatching {
                receiveFileAsync(transmissionRequest).await()
            }
        resultOrFailure
            .exceptionOrNull()?.let {
                thisLogger().debug(
                    decryptString(529735853, 529755548, 96083243138421L.toInt()) + remoteFileSystemIndependentPath,
                    it
                )
                // On failure, the session and pending entry are removed and the failure is
                // reported only at debug level; getOrNull then returns null.
                cleanUpTransmissionMetadata(transmissionRequest)
            }
        return resultOrFailure.onSuccess {
            thisLogger().debug(
                decryptString(529735859, -529757005, 96083243138421L.toInt()) + remoteFileSystemIndependentPath +
                    decryptString(529735858, -529740584, 96083243138421L.toInt()) + it
            )
            // On success the session is removed too, which ends the receive handler's lifetime and
            // closes its output stream.
            cleanUpTransmissionMetadata(transmissionRequest)
        }.getOrNull()
    }

    private fun cleanUpTransmissionMetadata(transmissionRequest: FileTransmissionRequest) {
        // Session removal must happen on the protocol scheduler. It ends the session lifetime and
        // so runs the handlers' termination actions.
        transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
            transmissionModel.sessions.remove(transmissionRequest)
        }
        // Removed directly, since the map is concurrent; it is a no-op when the view already took
        // the entry.
        filesToReceive.remove(transmissionRequest)
    }

    private fun handleSend(
        sessionLt: Lifetime,
        session: FileTransmissionSession,
        request: FileTransmissionRequest,
        fileToSend: File,
        onFileSent: CompletableFuture<Unit>
    ) {
        // If opening fails, catchAndTerminateSession sends an end chunk carrying the error and
        // fails onFileSent, and the method returns. Otherwise the stream is closed when the
        // session ends.
        @Suppress("BlockingMethodInNonBlockingContext")
        val inputStream = catchAndTerminateSession(
            session,
            onFileSent,
            {
                FileInputStream(fileToSend).also(sessionLt::onTermination)
            },
            {}
        ) ?: return

        // One buffer is reused for every chunk; sendNext copies the bytes read before firing, so
        // later reads don't change data already sent.
        val buffer = ByteArray(chunkSize)
        // The first chunk goes out at once. Each ack from the receiver sends the next, so at most
        // one chunk is in flight. An empty file ends right here, and no ack subscription is made.
        if (sendNext(inputStream, buffer, session, onFileSent)) {
            session.ack.advise(sessionLt) {
                sendNext(inputStream, buffer, session, onFileSent)
            }
        }
        // Logs the request and file when the session ends, whether it ended by completion,
        // cancellation or error.
        sessionLt.onTermination {
            LOG.debug(
                decryptString(2047188720, -2047196248, 5246202266374L.toInt()) + request +
                    decryptString(2047188721, 2047196971, 5246202266374L.toInt()) + fileToSend
            )
        }
    }

    private fun handleReceive(
        sessionLt: Lifetime,
        session: FileTransmissionSession,
        request: FileTransmissionRequest,
        promise: CompletableFuture<File>
    ) {
        // The temp file name uses the sanitised request name as its prefix. The third argument
        // (deleteOnExit) schedules the file for removal when the JVM exits.
        val tempFile = FileUtil.createTempFile(
            sanitiseFileName(request.name),
            decryptString(-2074782488, -2074794561, 140155592968508L.toInt()),
            true
        )
        val outputStream = tempFile.outputStream()
        // Chunks are handled on the dispatcher's background scheduler. Every chunk's bytes are
        // written, the end chunk's bytes included.
        session.chunk.adviseOn(sessionLt, session.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler) { chunk ->
            outputStream.write(chunk.bytes)

            // The end chunk settles the promise: with no error it completes with the temp file;
            // with an error it deletes the file asynchronously and fails. In both cases the
            // session is then removed.
            if (chunk.eof) {
                val error = chunk.error
                LOG.debug(decryptString(1882602859, -1882598981, 81211124244638L.toInt()) + error)
                if (error == null) {
                    promise.complete(tempFile)
                } else {
                    CompletableFuture.runAsync {
                        catch {
                            @Suppress("BlockingMethodInNonBlockingContext")
                            tempFile.delete()
                        }
                    }
                    promise.completeExceptionally(
                        IllegalStateException(decryptString(1882602860, 1882609358, 81211124244638L.toInt()) + error)
                    )
                }
                transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
                    transmissionModel.sessions.remove(request)
                }
            } else {
                // Only non-final chunks are acked; each ack makes the sender read and fire its
                // next chunk.
                session.ack.fire(Unit)
            }
        }

        // Runs immediately if the lifetime has already ended. completeExceptionally has no effect
        // once the promise is completed, so it only cancels transfers that are still open.
        sessionLt.onTerminationOrNowSafe {
            LOG.debug(decryptString(1157896418, 1157905522, 81962018817297L.toInt()) + request)
            @Suppress("BlockingMethodInNonBlockingContext")
            closeStreamQuietly(outputStream)
            promise.completeExceptionally(CancellationException())
        }
    }

    // The result is used as a temp file prefix; the sanitised name and extension are joined with
    // no separator added here.
    private fun sanitiseFileName(receivedFileName: String): String {
        // the name and the extension are sanitised separately
        val nameWithoutExtension = FileUtilRt.getNameWithoutExtension(receivedFileName)
        val extension = FileUtilRt.getExtension(receivedFileName)

        return StringBuilder()
            .append(sanitiseRemoteFileNameSegment(nameWithoutExtension))
            .append(sanitiseRemoteFileNameSegment(extension))
            .toString()
    }
    //endregion

    //region new send
    private fun handleSendExperimental(
        sessionLt: Lifetime,
        session: FileTransmissionSession,
        fileToSend: File,
        onFileSent: CompletableFuture<Unit>
    ) {
        // Only IOException is caught here. On failure, the receiver gets an empty chunk with the
        // error text and onFileSent fails.
        val inputStream = catchAndTerminateSessionIo(session, onFileSent) { FileInputStream(fileToSend) } ?: return
        // Ties closing the stream to the session, so a removed session stops further reads.
        sessionLt.onTermination(inputStream)
        val buffer = ByteArray(packetSize)
        // Mutable cells shared by the ack callback and the packet loop, since both lambdas capture
        // them.
        val sentLength = LongRefHolder()
        val ackPending = BooleanRefHolder()
        // Resumes sending only if the loop paused on a full window. While the loop is running, a
        // second loop must not start, or reads would interleave.
        session.ackLength.advise(sessionLt) {
            if (ackPending.element) {
                sendPacketIfPossible(ackPending, sentLength, session, inputStream, buffer, onFileSent)
            }
        }
        // Starts the loop, which keeps itself going through ioScheduler and the Swing event
        // thread.
        sendPacketIfPossible(ackPending, sentLength, session, inputStream, buffer, onFileSent)
    }

    private fun handleReceiveExperimental(
        sessionLt: Lifetime,
        session: FileTransmissionSession,
        request: FileTransmissionRequest,
        onFileReceived: CompletableFuture<File>
    ) {
        // An IOException while creating the file or opening its stream removes the session, fails
        // onFileReceived and returns.
        val tempFile = catchAndReportFailure(onFileReceived, request) {
            FileUtil.createTempFile(
                sanitiseFileName(request.name),
                decryptString(384911871, 384911318, 68470753530887L.toInt()),
                true
            )
        } ?: return
        val outputStream = catchAndReportFailure(onFileReceived, request) {
            FileOutputStream(tempFile)
        } ?: return
        sessionLt.onTerminationOrNowSafe {
            // on the chunks' thread, so that a transfer that has just ended is not reported cancelled
            ioScheduler.queue {
                closeStreamQuietly(outputStream)
                onFileReceived.completeExceptionally(CancellationException())
            }
        }

        // Total bytes written, compared with the last published ackLength to decide when to ack.
        val bytesWritten = LongRefHolder()
        session.chunk.adviseOn(sessionLt, ioScheduler) { chunk ->
            val chunkBytes = chunk.bytes
            // An empty chunk marks the end, whatever its eof flag. The stream is closed before
            // completing, so the file is complete when the future resolves; a failed close fails
            // the future instead.
            if (chunkBytes.isEmpty()) {
                catchAndReportFailure(onFileReceived, request) { outputStream.close() } ?: return@adviseOn
                // The session is queued for removal before the outcome is set. Its termination
                // action then closes the stream again and tries to cancel the future, and both
                // have no effect by then.
                handleReceiveExperimentalTerminate(request)
                val error = chunk.error
                if (error == null) {
                    onFileReceived.complete(tempFile)
                } else {
                    catch {
                        tempFile.delete()
                    }
                    onFileReceived.completeExceptionally(
                        IllegalStateException(decryptString(-420716613, 420718181, 100583418364509L.toInt()) + error)
                    )
                }
            } else {
                // A failed write removes the session and fails the future; later chunks may still
                // arrive until the session is removed.
                catchAndReportFailure(onFileReceived, request) { outputStream.write(chunkBytes) } ?: return@adviseOn
                bytesWritten.element += chunkBytes.size
                // Acks once at least half the window has been written since the last ack. With
                // ackSize 1,048,576, the receiver publishes bytesWritten after every 524,288 new
                // bytes, which keeps the sender below its limit.
                val ackPending = bytesWritten.element - session.ackLength.valueOrDefault(0L) >= ackSize / 2
                if (!ackPending) {
                    return@adviseOn
                }
                // Setting ackLength wakes the sender's advise callback, which resumes a paused
                // loop.
                session.ackLength.set(bytesWritten.element)
            }
        }
    }

    private fun sendPacketIfPossible(
        ackPending: BooleanRefHolder,
        sentLength: LongRefHolder,
        session: FileTransmissionSession,
        inputStream: FileInputStream,
        buffer: ByteArray,
        onFileSent: CompletableFuture<Unit>
    ) {
        // The window is full when the unacknowledged bytes (sent minus acked) exceed ackSize. For
        // example, 1,200,000 sent with 0 acked against 1,048,576 pauses the loop until an ack
        // arrives.
        ackPending.element = sentLength.element - session.ackLength.valueOrDefault(0L) > ackSize
        if (!ackPending.element) {
            // The read and fire happen on the single IO thread, and the next window check is moved
            // to the Swing event thread. A loop step therefore never blocks the thread that
            // delivers acks.
            ioScheduler.queue {
                val canContinue = sendPacket(inputStream, buffer, session, onFileSent, sentLength)
                if (canContinue) {
                    SwingUtilities.invokeLater {
                        sendPacketIfPossible(ackPending, sentLength, session, inputStream, buffer, onFileSent)
                    }
                } else {
                    // Reached at end of file or after a read failure; sendPacket has already
                    // settled onFileSent.
                    closeStreamQuietly(inputStream)
                }
            }
        }
    }

    private fun sendPacket(
        inputStream: FileInputStream,
        buffer: ByteArray,
        session: FileTransmissionSession,
        onFileSent: CompletableFuture<Unit>,
        sentLength: LongRefHolder
    ): Boolean {
        return catchAndTerminateSessionIo(session, onFileSent) {
            // For a non-empty buffer, read returns at least one byte or -1, so a data packet is
            // never empty. This matters because the receiver treats an empty chunk as the end.
            val readCount = inputStream.read(buffer)
            if (readCount < 0) {
                // The end marker is an empty chunk with no error; its eof flag is false, since the
                // receiver looks only at the chunk's bytes.
                session.chunk.fire(FileTransmissionChunk(byteArrayOf(), false, null))
                onFileSent.complete(Unit)
                false
            } else {
                val bytes = buffer.copyOf(readCount)
                session.chunk.fire(FileTransmissionChunk(bytes, false, null))
                // Counts sent bytes for the window check in sendPacketIfPossible.
                sentLength.element += readCount
                true
            }
        } ?: return false
    }
    //endregion

    private fun handleReceiveExperimentalTerminate(
        request: FileTransmissionRequest
    ) {
        // queue rather than invokeOrQueue, so the removal is always deferred to the protocol
        // scheduler, even when called on it.
        transmissionModel.protocolOrThrow.scheduler.queue {
            transmissionModel.sessions.remove(request)
        }
    }

    // Catches every Throwable from block. It closes the stream, sends an end chunk whose error
    // text is the exception class name, a decoded separator and the message, and then fails
    // onFileSent. Returning null lets callers stop with ?:.
    private inline fun <R> catchAndTerminateSession(
        session: FileTransmissionSession,
        onFileSent: CompletableFuture<Unit>,
        block: () -> R,
        closeStream: () -> Unit
    ): R? {
        try {
            return block()
        } catch (th: Throwable) {
            closeStream()
            session.chunk.fire(
                FileTransmissionChunk(
                    byteArrayOf(),
                    true,
                    th::class.java.name + decryptString(-1700590161, 1700582679, 96274286334050L.toInt()) + th.message
                )
            )
            onFileSent.completeExceptionally(th)
        }
        return null
    }

    // Catches only IOException. It removes the session and fails the receive future, and callers
    // stop on the null result.
    private inline fun <R> catchAndReportFailure(
        onFileReceived: CompletableFuture<File>,
        request: FileTransmissionRequest,
        block: () -> R
    ): R? {
        try {
            return block()
        } catch (e: IOException) {
            handleReceiveExperimentalTerminate(request)
            onFileReceived.completeExceptionally(e)
        }
        return null
    }

    // IO-only counterpart for the experimental sender. The empty chunk carries e.toString() as its
    // error, which makes the receiver delete its temp file and fail.
    private inline fun <R> catchAndTerminateSessionIo(
        session: FileTransmissionSession,
        onFileSent: CompletableFuture<Unit>,
        block: () -> R
    ): R? {
        try {
            return block()
        } catch (e: IOException) {
            session.chunk.fire(FileTransmissionChunk(byteArrayOf(), false, e.toString()))
            onFileSent.completeExceptionally(e)
        }
        return null
    }

    // Exceptions from close are handled by catch and not passed to the caller, so cleanup paths
    // keep going.
    private fun closeStreamQuietly(stream: Closeable) {
        catch {
            stream.close()
        }
    }

    // Returns true when more chunks may follow, and false at end of file or on failure. The caller
    // subscribes to acks only after a true.
    private fun sendNext(
        inputStream: FileInputStream,
        buffer: ByteArray,
        session: FileTransmissionSession,
        onFileSent: CompletableFuture<Unit>
    ): Boolean {
        return catchAndTerminateSession(
            session,
            onFileSent,
            {
                val readCount = inputStream.read(buffer)
                if (readCount >= 0) {
                    val bytes = buffer.copyOf(readCount)
                    session.chunk.fire(FileTransmissionChunk(bytes, false, null))
                    true
                } else {
                    // An empty chunk with eof set ends the transfer; the input is closed before
                    // onFileSent completes.
                    session.chunk.fire(FileTransmissionChunk(byteArrayOf(), true, null))
                    closeStreamQuietly(inputStream)
                    onFileSent.complete(Unit)
                    false
                }
            },
            {
                // On failure, the input stream is closed before the error chunk is sent.
                closeStreamQuietly(inputStream)
            }
        ) ?: return false
    }

    // Pause flag for the experimental sender, written in sendPacketIfPossible and read by the
    // ackLength callback.
    private class BooleanRefHolder {
        var element = false
    }

    // Byte counter shared between callbacks: bytes sent on the experimental send side, bytes
    // written on the receive side.
    private class LongRefHolder {
        var element = 0L
    }
}
