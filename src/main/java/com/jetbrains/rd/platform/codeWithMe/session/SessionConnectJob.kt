/*
 * Runs one transport creator as part of a session connection attempt and decides whether its
 * client wins that attempt. `execute` creates a client, registers it with the shared
 * `TransportConnector` and asks whether it is selected. A selected client then races to complete
 * the shared `CompletableFuture`. Every outcome except a win reports back through
 * `notifyCreatorFinished` with the shared `finishedCount`. The companion object unpacks a fixed
 * table of log texts once, and `decode` resolves each one on first use and caches it.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

private val LOG = logger<SessionConnectJob>()

/**
 * Several jobs may share `completion` and `finishedCount`, so only one client can complete the
 * future. The others are counted through `notifyCreatorFinished`.
 */
internal class SessionConnectJob(
    private val creator: TransportCreator,
    private val lifetimeDefinition: LifetimeDefinition,
    private val name: String,
    private val sessionCount: Int,
    private val transportConnector: TransportConnector,
    private val completion: CompletableFuture<ClientInfo>,
    private val finishedCount: AtomicInteger,
    private val sessionLog: String,
) {
    // Any `Throwable` from creating, registering or completing is caught, counted as finished and
    // not rethrown. Each early return logs its own closing line before leaving.
    suspend fun execute() {
        try {
            LOG.debug { "$name${decode(377743740 + 3906, -377743740 - -13268, SEED.toInt())}" }

            LOG.debug {
                "$name${decode(377743740 + 3907, 377743740 - 15843, SEED.toInt())}${creator.name}"
            }
            // Suspends until the creator returns a client bound to this job's lifetime definition;
            // a null result means the creator produced no client.
            val clientInfo = creator.create(lifetimeDefinition)
            LOG.info("$name${decode(377743740 + 3904, -377743740 - -17154, SEED.toInt())}${clientInfo?.name}")
            // With no client there is nothing to register, so the creator is only reported as
            // finished.
            if(clientInfo == null) {
                LOG.debug { "$name${decode(377743740 + 3905, 377743740 + 2150, SEED.toInt())}" }
                TransportConnector.notifyCreatorFinished(
                    finishedCount,
                    transportConnector,
                    completion,
                    sessionLog,
                    sessionCount,
                    name,
                    creator
                )
                LOG.debug { "$name${decode(377743740 + 3902, -377743740 - 4650, SEED.toInt())}" }
                return
            }
            // The session count is stored on the client before registration, so the connector sees
            // it when checking.
            clientInfo.sessionCount = sessionCount
            TransportConnector.registerTransportIn(transportConnector, name, clientInfo)
            // Registration must come before this check, which decides whether the connector picks
            // this creator's transport.
            var isSelected = TransportConnector.checkTransportIn(transportConnector,name, clientInfo)
            if(isSelected) {
                LOG.info(
                    "$name${decode(377743740 + 3898, -377743740 - -10534, SEED.toInt())}${clientInfo.name}" +
                        decode(377743740 + 3899, -377743740 - -6400, SEED.toInt())
                )
                // the client stays selected only if it is the first to complete the future
                isSelected = completion.complete(clientInfo)
            } else {
                // This client was not picked; the job reports itself finished and returns without
                // completing the future.
                LOG.info(
                    "$name${decode(377743740 + 3903, 377743740 - 6758, SEED.toInt())}${clientInfo.name}" +
                        decode(377743740 + 3900, -377743740 - -13726, SEED.toInt())
                )
                TransportConnector.notifyCreatorFinished(
                    finishedCount,
                    transportConnector,
                    completion,
                    sessionLog,
                    sessionCount,
                    name,
                    creator
                )
                LOG.debug { "$name${decode(377743740 + 3901, 377743740 - 23971, SEED.toInt())}" }
                return
            }

            LOG.debug {
                "$name${decode(377743740 + 3896, 377743740 - 13686, SEED.toInt())}${clientInfo.name}" +
                    "${decode(377743740 + 3897, 377743740 - 17852, SEED.toInt())}$isSelected"
            }

            // The connector picked this client, but another job completed the future first. This
            // client's own lifetime definition is terminated before it is counted as finished.
            if (!isSelected) {
                LOG.warn(
                    "$name${decode(377743740 + 3894, 377743740 - 11602, SEED.toInt())}${clientInfo.name}" +
                        decode(377743740 + 3895, 377743740 - 22877, SEED.toInt())
                )
                clientInfo.lifetimeDefinition.terminate()
                TransportConnector.notifyCreatorFinished(
                    finishedCount,
                    transportConnector,
                    completion,
                    sessionLog,
                    sessionCount,
                    name,
                    creator
                )
                LOG.debug { "$name${decode(377743740 + 3901, 377743740 - 23971, SEED.toInt())}" }
                return
            }

            // Only the job whose client completed the future gets here, and it does not call
            // `notifyCreatorFinished`.
            LOG.info("$name${decode(377743740 + 3892, 377743740 - 12295, SEED.toInt())}${clientInfo.name}")
        } catch (th: Throwable) {
            LOG.debug(
                "$name${decode(377743740 + 3893, -377743740 - 253, SEED.toInt())}${creator.name}" +
                    "${decode(377743740 + 3890, 377743740 - 1737, SEED.toInt())}${th.message}",
                th
            )
            // A failure counts as finished just like a null or losing client, so the shared
            // counter still advances.
            TransportConnector.notifyCreatorFinished(
                finishedCount,
                transportConnector,
                completion,
                sessionLog,
                sessionCount,
                name,
                creator
            )
        }
        // This is reached after a win and after the catch block.
        LOG.debug { "$name${decode(377743740 + 3901, 377743740 - 23971, SEED.toInt())}" }
    }

    companion object {
        /**
         * Only the low 32 bits from `toInt()` take part in `decode`, where they are XORed with
         * both the id and the mask.
         */
        private const val SEED = 44058152250649L

        /**
         * These seven values are cycled by chunk index (`i % 7`) and XORed with a block's key in
         * `init`.
         */
        private val ROUND_MIX = intArrayOf(74, 8, 64, 79, 19, 28, 9)

        /**
         * It has 256 entries indexed by the low byte of an entry's first char; the value is
         * subtracted from both starting keys in `decode`.
         */
        private val START_TABLE = intArrayOf(
            87, 156, 123, 117, 30, 255, 217, 205, 209, 138, 219, 198, 54, 225, 98, 51,
            22, 23, 77, 112, 155, 229, 199, 26, 221, 14, 43, 79, 19, 242, 11, 161,
            31, 238, 88, 80, 86, 153, 200, 56, 236, 4, 220, 206, 37, 17, 55, 125,
            73, 6, 81, 170, 106, 139, 65, 107, 185, 244, 132, 2, 53, 240, 57, 194,
            181, 146, 49, 142, 92, 58, 69, 42, 113, 136, 204, 182, 85, 248, 135, 152,
            40, 173, 5, 184, 162, 235, 61, 245, 131, 165, 213, 151, 20, 207, 227, 12,
            72, 84, 154, 50, 122, 13, 21, 187, 208, 231, 59, 36, 169, 100, 230, 124,
            250, 91, 239, 186, 241, 190, 76, 29, 130, 171, 75, 164, 192, 15, 133, 197,
            148, 174, 144, 237, 172, 95, 105, 115, 119, 224, 188, 134, 27, 94, 78, 63,
            251, 149, 110, 212, 143, 70, 141, 179, 249, 159, 157, 175, 233, 97, 121, 103,
            60, 211, 202, 147, 167, 71, 109, 247, 196, 52, 82, 253, 62, 176, 33, 45,
            108, 32, 68, 216, 246, 215, 210, 214, 243, 193, 10, 101, 191, 150, 64, 254,
            218, 44, 145, 118, 35, 89, 9, 234, 47, 116, 180, 137, 128, 24, 83, 25,
            189, 99, 127, 90, 18, 8, 226, 1, 232, 93, 67, 96, 114, 48, 160, 129,
            0, 16, 120, 252, 222, 39, 177, 28, 183, 203, 38, 163, 126, 102, 223, 158,
            104, 34, 140, 66, 166, 74, 201, 111, 46, 195, 228, 168, 41, 3, 178, 7
        )

        /**
         * `encoded` holds the 18 slots filled in `init` order, and `decoded` is a cache of the
         * same size, filled lazily.
         */
        private val encoded: Array<String?>
        private val decoded: Array<String?>

        init {
            // Two packed blocks of length-prefixed chunks, each block unmasked with its own key.
            val strings = arrayOfNulls<String>(18)
            var count = 0
            // Each triple gives a packed block, its first chunk's length and the block's key.
            // `pos` starts at -1 so the first `pos++` lands on 0. After a 24-char chunk at 0..23,
            // `pos` is 24, the char holding the next length, and the next chunk starts at 25.
            for ((packed, firstLength, key) in listOf(Triple("\u0095\u00ab!\u00f4\u00da\u0003r\u00ed^\u001f\u00917\u0006\u00ab\u00d0\u0088\u00ebS\u00dbTN\u00b4/\u00cf\"\u0091\u00ea\u00e9\u00fd\u00ffs8\u00aaC\u00a4\u00a62\u00f32a\u00d5r\u0002\u00dd\u00c7H8\u00e9g\u00db\u00a9\u000c\u008c\u00a6a\u00e4\u00c4\u008bK\u0013\u000b\u00d5\u00ba\u001a\u0095\u008fu\"\u00eaU\u00c1\u00ae\u001b\u0004\u00fd_>\u00d7D\"\u0016\u00b2\u0004c\u00bd\u0089\u0013\u00ff9\$vI\u0081\u0015\u000f\u0003\u009a\u00b6P\u00f1 \"\u000b`\u00fb\u00a4\u00d4\u0005\u0081g\u00e0\u009b\u00a1\u008a\u001d\u00da|\u009d\u0000\u008e;u\u00ac\u00e4\u009b\u00e8\u00a1\u0081\u00f7\u00e8CfY\u00c8^\u00cf\u00d0\u00cf\u00c5\r\u00f4\u00a2}\u00ef\u0013\u00c8\u0087\u00d5l\u0089\u00b8c&\u001b \u00ff\u0000\u00dc\u00d1\u0005\u00e5!\u0080\u00a7 b\u0090\u00d5\u0092\u0002\u00ef\u00cdB\u00b5\u00cfX\u00feR{\u00c6{\u0014\u00be\u00a6Oh\u00f2\u0002\u0081\u00c1,\u00aa &}1\u008e\u0009\n\u00ac\u0087\u001a\u00cdx\u001d\u00c4\u00e9\u0013Ge\"H\u00b1\u0007d\u00a0\u00fb\u00f0\u00e3\u001a_\u0092u\u008d/\u008df\u000eLjS\u00ea\u008bg\u00fcS\u0093\u00ed\u009c\u00ba\u00ca\u00f3\u000bn\u0082\u0016\u0001\u000fo\u00dd\u00d2\u001a!\u0095\u000be?`\\?x\u00b5(\u0085{\u00b2\u000b\u00f3\u0003\u00a51yi\u0013\u0012\u00c39\u00ae.\u009aD\u009b \u00c4\u0095\u00ca\u00b4a\u00b9\u0008\u00ed\u00e5z'\u000b\u00a1\u00e1\u0089\u009a4\u0081<T\u001e_U\u0087Y\u0018L\u00a4x\u00a4\u0091u\u001d\u009e\u0003\u00d2\u00f8;\u001f\u0012Y\u00c0\u001a\u0019p\u00e5\u00a5\u00cf\u0003\u00d6\u0090\u001d\u0001\u008083\u000f\u00e1\u00a5\u00f9(;&\u00b6Z\u0009\u00ca\u001d\u00da\u0015ku\u00a5\u00a7\n\u00a4+0W\u00c6\u00cdk\u0012\u0084YW\u00fb\u009d\u00c2J\u0015\u0009\u000c25\u00da\u0082y\u00f1\u00da\u008f", 24, 4), Triple("\u00a9\u00ebkd!.\u0018[}5\u00b6\u00eata\u0010R\\S\u00c7\u00c8\u00c4\u0087\u00e6\u00ae\u00c5", 25, 88))) {
                var pos = -1
                var length = firstLength
                while (true) {
                    pos++
                    val chars = packed.substring(pos, pos + length).toCharArray()
                    for (i in chars.indices) {
                        // The second block uses key 88, so its index 0 char is XORed with 88 xor
                        // 74 = 18.
                        chars[i] = (chars[i].code xor (key xor ROUND_MIX[i % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    pos += length
                    // Stops when no length char follows the last chunk.
                    if (pos >= packed.length) break
                    length = packed[pos].code
                }
            }
            encoded = strings
            decoded = arrayOfNulls(18)
        }

        // Resolves a log text on first use and caches it.
        private fun decode(id: Int, mask: Int, seed: Int): String {
            // The slot must fall in 0..17, or the array reads below throw.
            val slot = (id xor seed xor 0x55a7) and 0xffff
            // A given slot always yields the same text, so a repeated computation stores an equal
            // string.
            decoded[slot]?.let { return it }
            // `!!` throws if the slot was never filled in `init`.
            val chars = encoded[slot]!!.toCharArray()
            val start = START_TABLE[chars[0].code and 0xff]
            val combined = mask xor seed
            // The key is the low byte of `mask xor seed` minus the table start, wrapped into
            // 0..255. For example, 10 minus 30 gives -20, which becomes 236.
            var evenKey = (combined and 0xff) - start
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd key is taken the same way from the second byte.
            var oddKey = ((combined and 0xffff) ushr 8) - start
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate key streams that alternate. Each step rotates
            // its key right by 3 within a byte and XORs in the char just produced, so a key of 1
            // rotates to 32 before the XOR.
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
            decoded[slot] = result
            return result
        }
    }
}
