/*
 * Runs a connection state machine on two shared flows. Callers pass requested states to emitState,
 * which puts them on an event flow. A coroutine in scope checks each one against the current state
 * with tryTransition, and only accepted states reach the state flow. A second coroutine hands
 * every state in that flow to the subclass's handleState. Subclasses supply tag and handleState,
 * and the protected accessors let them use the scope or emit to the state flow without the check.
 * Log and error texts come from a string table in the companion that decrypt decodes on first use
 * and caches.
 */
package com.jetbrains.rd.platform.codeWithMe.state

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds the current connection state and applies requested states only after
 * checking that the transition from the current state is allowed.
 */
abstract class ConnectionStateHub(private val scope: CoroutineScope) {

  /**
   * Holds the accepted states, starting from Initial. tryEmit succeeds here because a fresh flow
   * has no subscribers, so the value goes straight into the one-slot replay cache. Later
   * subscribers and getCurrentState see it until a new state replaces it.
   */
  private val stateFlow = MutableSharedFlow<ConnectionState>(
    replay = REPLAY_CAPACITY,
    extraBufferCapacity = EXTRA_BUFFER_CAPACITY
  ).apply { tryEmit(INITIAL_STATE) }
  /**
   * Carries requested, unchecked states from emitState to the checking collector. It has no
   * initial value, so nothing is checked until the first emitState call.
   */
  private val eventFlow = MutableSharedFlow<ConnectionState>(
    replay = REPLAY_CAPACITY,
    extraBufferCapacity = EXTRA_BUFFER_CAPACITY
  )

  init {
    // The two collectors are launched in scope, so they live only as long as that scope. The
    // replay slot holds one value, so if several states are emitted before this collector
    // subscribes, only the latest of them is checked.
    scope.launch {
      eventFlow.collect { newValue ->
        if (tryTransition(getCurrentState(), newValue)) {
          // A state equal in kind to the current one makes tryTransition return false, so it is
          // never emitted again and handleState does not see a duplicate.
          mutableStateFlow.emit(newValue)
        }
      }
    }
    scope.launch {
      // This collector subscribes to the replayed flow, so its first call to handleState receives
      // whatever state is current at that moment, which is Initial if nothing has been accepted
      // yet.
      sharedStateFlow.collect { state -> handleState(state) }
    }
  }

  /**
   * Emitting through this accessor skips tryTransition entirely, so a subclass that uses it must
   * keep the transition rules itself.
   */
  protected val mutableStateFlow: MutableSharedFlow<ConnectionState>
    get() = stateFlow

  protected val scopeRef: CoroutineScope
      get() = scope

  abstract val tag: String

  /**
   * A read-only view of the same flow, so outside collectors observe states but cannot emit them.
   */
  val sharedStateFlow: SharedFlow<ConnectionState>
    get() = stateFlow.asSharedFlow()

  abstract suspend fun handleState(state: ConnectionState)
  abstract suspend fun handleExit(exitCode: Int, message: String?)

  /**
   * Only queues the request, so returning from this call does not mean the state was accepted.
   * Emitters are not told when a state is rejected or when tryTransition throws.
   */
  suspend fun emitState(state: ConnectionState) {
    // toInt keeps the low 32 bits of the literal. The result is combined with the two numbers
    // passed to decrypt to select and decode one entry of the string table.
    val seed = 72167456515306L.toInt()
    // The lambda form of debug builds the message only when debug logging is enabled.
    LOG.debug { "$tag${decrypt(878942562, -878952845, seed)}$state" }
    eventFlow.emit(state)
  }

  /**
   * first() returns the replayed value at once, so this reads the latest accepted state without
   * suspending in practice.
   */
  suspend fun getCurrentState(): ConnectionState = stateFlow.first()

  /**
   * Returns true to accept a state and false to silently drop a repeat. Entering Initial, or
   * leaving Closed, throws IllegalStateException from error(), and that exception surfaces inside
   * the checking collector. For example, going from Connecting to Connected returns true. Going
   * from Connected to Connecting logs an error but still returns true.
   */
  private fun tryTransition(currentValue: ConnectionState, newValue: ConnectionState): Boolean {
    val seed = 95328636400322L.toInt()
    LOG.debug { "$tag${decrypt(-1837248695, 1837236439, seed)}$currentValue${decrypt(-1837248696, 1837252372, seed)}$newValue" }

    // The when branches are exhaustive over every ConnectionState subtype, so adding a subtype
    // forces new entries in each branch. Closed accepts nothing else, which makes it terminal.
    return when (currentValue) {
      is Initial -> when (newValue) {
        is Initial -> rejectTransitionToInitial(currentValue, newValue)
        is Connecting -> true
        is Connected -> reportUnexpectedTransition(currentValue, newValue)
        is Disconnected -> reportUnexpectedTransition(currentValue, newValue)
        is Failed -> reportUnexpectedTransition(currentValue, newValue)
        is Cancelled -> reportUnexpectedTransition(currentValue, newValue)
        is Closed -> reportUnexpectedTransition(currentValue, newValue)
      }
      is Connecting -> when (newValue) {
        is Initial -> rejectTransitionToInitial(currentValue, newValue)
        is Connecting -> false
        is Connected -> true
        is Disconnected -> true
        is Failed -> true
        is Cancelled -> true
        is Closed -> true
      }
      is Connected -> when (newValue) {
        is Initial -> rejectTransitionToInitial(currentValue, newValue)
        is Connecting -> reportUnexpectedTransition(currentValue, newValue)
        is Connected -> false
        is Disconnected -> true
        is Failed -> true
        is Cancelled -> true
        is Closed -> true
      }
      is Disconnected -> when (newValue) {
        is Initial -> rejectTransitionToInitial(currentValue, newValue)
        is Connecting -> true
        is Connected -> reportUnexpectedTransition(currentValue, newValue)
        is Disconnected -> false
        is Failed -> reportUnexpectedTransition(currentValue, newValue)
        is Cancelled -> reportUnexpectedTransition(currentValue, newValue)
        is Closed -> true
      }
      is Failed -> when (newValue) {
        is Initial -> rejectTransitionToInitial(currentValue, newValue)
        is Connecting -> true
        is Connected -> reportUnexpectedTransition(currentValue, newValue)
        is Disconnected -> reportUnexpectedTransition(currentValue, newValue)
        is Failed -> false
        is Cancelled -> reportUnexpectedTransition(currentValue, newValue)
        is Closed -> true
      }
      is Cancelled -> when (newValue) {
        is Initial -> rejectTransitionToInitial(currentValue, newValue)
        is Connecting -> true
        is Connected -> reportUnexpectedTransition(currentValue, newValue)
        is Disconnected -> reportUnexpectedTransition(currentValue, newValue)
        is Failed -> reportUnexpectedTransition(currentValue, newValue)
        is Cancelled -> false
        is Closed -> true
      }
      is Closed -> when (newValue) {
        is Initial, is Connecting, is Connected, is Disconnected, is Failed, is Cancelled ->
          rejectTransitionFromClosed(currentValue, newValue)
        is Closed -> false
      }
    }
  }

  /**
   * Declared to return Nothing, so it can stand in a Boolean branch. It throws for every call.
   */
  private fun rejectTransitionToInitial(currentState: ConnectionState, newState: Initial): Nothing {
    val seed = 39648694409852L.toInt()
    error("${decrypt(-1851316239, 1851311810, seed)}$currentState${decrypt(-1851316240, -1851296141, seed)}$newState")
  }

  // Logs a transition that should not happen but is still accepted.
  private fun reportUnexpectedTransition(currentState: ConnectionState, newState: ConnectionState): Boolean {
    val seed = 107216987585760L.toInt()
    LOG.error("${decrypt(-1718959761, 1718971822, seed)}$currentState${decrypt(-1718959764, -1718972177, seed)}$newState")
    return true
  }

  /**
   * Also returns Nothing and always throws. This is reached for any move out of Closed other than
   * to Closed itself.
   */
  private fun rejectTransitionFromClosed(currentState: Closed, newState: ConnectionState): Nothing {
    val seed = 87588963626261L.toInt()
    error("${decrypt(-1695575909, -1695565301, seed)}$currentState${decrypt(-1695575911, -1695563494, seed)}$newState")
  }

  companion object {
    private val LOG = Logger.getInstance(Companion::class.java)
    private val INITIAL_STATE: ConnectionState = Initial
    /**
     * With one replay slot, only the latest state is kept for new subscribers and for
     * getCurrentState.
     */
    private const val REPLAY_CAPACITY = 1
    /**
     * Allows up to 10 values beyond the replay slot to wait for slow collectors before emit
     * suspends.
     */
    private const val EXTRA_BUFFER_CAPACITY = 10

    private val encryptedStrings: Array<String?>
    /**
     * Caches each decoded entry by index, so decrypt decodes each entry at most once.
     */
    private val decryptedStrings = arrayOfNulls<String>(9)

    // Unpacks the encoded string table; entries are decoded on first use by decrypt.
    init {
      // The table has nine slots, and the two blocks together must yield no more than nine chunks.
      val decoded = arrayOfNulls<String>(9)
      var count = 0
      var data = "m\u0017\u00b7\u00da\u00ba\u00c8\u0089\u00f0o\u0004\u00d5\u00cc)G\u0007\u000e\u00b2\u0096\u00ca.\u00f9\u00c5\u000cA2`\u00e1\u0016\u0095\u00d26-M\u00b3C\u0002HZ\u0018!\u00e7\u007f\u00e3k<\u0015\u00fd\u00b3\u0017\u00ad2\u009f\u00d7\u00c4k\u00ccX\u0006\u00b1\u0081\u00f3\u001d\u00a1\u0004v&\u00caP\u0017H6\u008d!@\u00a1\u00cfd\u00c9\u000c\u00ecU\\\u00eb4\u0019Rv/\u00cc\u0015\u00cc{\u0015\u00a8yN0MF\u00d1\u00b3!\u00e8\u00a7}\u00fb\u00ff\u00da\u00e1\u00d7\u00e7\u00cb\u0098k"
      var dataLength = data.length
      // The first chunk length is fixed here. The length of each later chunk is read from the
      // character right after the previous chunk.
      var chunkLength = 14
      // The value -1 is raised to 0 by the first increment. Afterwards, the same increment steps
      // past the length character.
      var position = -1
      var key = 97
      var lastBlock = false
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          // A seven-step mask cycle combined with the block key. Position j is XORed with key xor
          // mask[j % 7].
          val mask = when (j % 7) {
            0 -> 2
            1 -> 120
            2 -> 19
            3 -> 126
            4 -> 103
            5 -> 21
            else -> 123
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        decoded[count++] = String(chars).intern()
        // For example, with a first chunk of 14 characters occupying positions 0 to 13, position
        // becomes 14. data[14] gives the next length, and the next chunk starts at 15.
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // Once both blocks are used up, the loop ends. Otherwise the code switches to the second
        // block and restarts position at -1.
        if (lastBlock) break
        // The second block uses its own key and first chunk length.
        lastBlock = true
        data = "/U\u00f5\u0098\u00f8\u008a\u00cb\u00b2-F\u0097\u008ek\u0005\u008e\u00f4\u00c1\u00ac~\u000c\u001bb7\\\u00d4\u00cd\u0003m\u0083\u00f9`\rJ8"
        dataLength = data.length
        chunkLength = 34
        position = -1
        key = 35
      }
      encryptedStrings = decoded
    }

    // Decodes one entry of the string table and caches the result.
    private fun decrypt(selector: Int, keyBits: Int, seed: Int): String {
      // Only the low 16 bits form the index, and the result must fall within 0 to 8, or the array
      // access throws.
      val index = (selector xor seed xor 0xffffbd89.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The shift comes from the low byte of the stored first character, read before that
      // character is itself decoded.
      val shift = when (chars[0].code and 0xff) {
        0 -> 187; 1 -> 169; 2 -> 154; 3 -> 104; 4 -> 128; 5 -> 46; 6 -> 48; 7 -> 118; 8 -> 238; 9 -> 14
        10 -> 16; 11 -> 67; 12 -> 62; 13 -> 75; 14 -> 210; 15 -> 117; 16 -> 13; 17 -> 158; 18 -> 195; 19 -> 255
        20 -> 116; 21 -> 218; 22 -> 161; 23 -> 254; 24 -> 53; 25 -> 70; 26 -> 137; 27 -> 57; 28 -> 22; 29 -> 227
        30 -> 239; 31 -> 201; 32 -> 136; 33 -> 39; 34 -> 19; 35 -> 251; 36 -> 77; 37 -> 43; 38 -> 26; 39 -> 97
        40 -> 133; 41 -> 212; 42 -> 249; 43 -> 208; 44 -> 244; 45 -> 142; 46 -> 224; 47 -> 105; 48 -> 215; 49 -> 237
        50 -> 202; 51 -> 193; 52 -> 122; 53 -> 157; 54 -> 3; 55 -> 166; 56 -> 131; 57 -> 56; 58 -> 79; 59 -> 86
        60 -> 23; 61 -> 73; 62 -> 78; 63 -> 194; 64 -> 112; 65 -> 141; 66 -> 189; 67 -> 230; 68 -> 10; 69 -> 21
        70 -> 181; 71 -> 18; 72 -> 113; 73 -> 182; 74 -> 216; 75 -> 207; 76 -> 134; 77 -> 103; 78 -> 242; 79 -> 35
        80 -> 132; 81 -> 145; 82 -> 225; 83 -> 209; 84 -> 178; 85 -> 196; 86 -> 27; 87 -> 191; 88 -> 74; 89 -> 140
        90 -> 234; 91 -> 4; 92 -> 245; 93 -> 155; 94 -> 151; 95 -> 36; 96 -> 177; 97 -> 60; 98 -> 139; 99 -> 217
        100 -> 232; 101 -> 49; 102 -> 63; 103 -> 85; 104 -> 100; 105 -> 50; 106 -> 32; 107 -> 88; 108 -> 58; 109 -> 76
        110 -> 190; 111 -> 106; 112 -> 24; 113 -> 219; 114 -> 55; 115 -> 149; 116 -> 174; 117 -> 107; 118 -> 143; 119 -> 146
        120 -> 233; 121 -> 247; 122 -> 114; 123 -> 8; 124 -> 167; 125 -> 130; 126 -> 2; 127 -> 220; 128 -> 38; 129 -> 199
        130 -> 102; 131 -> 96; 132 -> 124; 133 -> 121; 134 -> 69; 135 -> 162; 136 -> 159; 137 -> 92; 138 -> 129; 139 -> 173
        140 -> 120; 141 -> 82; 142 -> 45; 143 -> 44; 144 -> 198; 145 -> 115; 146 -> 125; 147 -> 54; 148 -> 152; 149 -> 37
        150 -> 84; 151 -> 185; 152 -> 111; 153 -> 40; 154 -> 147; 155 -> 211; 156 -> 253; 157 -> 180; 158 -> 156; 159 -> 9
        160 -> 94; 161 -> 90; 162 -> 126; 163 -> 231; 164 -> 252; 165 -> 248; 166 -> 0; 167 -> 15; 168 -> 183; 169 -> 25
        170 -> 109; 171 -> 6; 172 -> 98; 173 -> 47; 174 -> 175; 175 -> 250; 176 -> 206; 177 -> 214; 178 -> 51; 179 -> 184
        180 -> 188; 181 -> 240; 182 -> 200; 183 -> 229; 184 -> 5; 185 -> 83; 186 -> 235; 187 -> 81; 188 -> 168; 189 -> 153
        190 -> 1; 191 -> 203; 192 -> 71; 193 -> 228; 194 -> 192; 195 -> 110; 196 -> 246; 197 -> 89; 198 -> 65; 199 -> 108
        200 -> 148; 201 -> 222; 202 -> 59; 203 -> 150; 204 -> 87; 205 -> 7; 206 -> 31; 207 -> 101; 208 -> 11; 209 -> 64
        210 -> 20; 211 -> 17; 212 -> 29; 213 -> 66; 214 -> 41; 215 -> 30; 216 -> 42; 217 -> 236; 218 -> 33; 219 -> 28
        220 -> 123; 221 -> 176; 222 -> 144; 223 -> 197; 224 -> 241; 225 -> 165; 226 -> 127; 227 -> 12; 228 -> 99; 229 -> 95
        230 -> 164; 231 -> 171; 232 -> 221; 233 -> 170; 234 -> 172; 235 -> 226; 236 -> 163; 237 -> 68; 238 -> 72; 239 -> 52
        240 -> 160; 241 -> 119; 242 -> 93; 243 -> 179; 244 -> 205; 245 -> 243; 246 -> 204; 247 -> 91; 248 -> 223; 249 -> 61
        250 -> 135; 251 -> 80; 252 -> 213; 253 -> 186; 254 -> 138
        else -> 34
      }
      val mixed = keyBits xor seed
      // Subtracting shift and adding 256 when the result is negative keeps the key in the range 0
      // to 255. For example, a low byte of 10 with a shift of 20 gives -10 + 256 = 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd key uses the second byte of mixed, that is, bits 8 to 15, and is reduced by the
      // same shift in the same way.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys, so each key only advances on its own
      // positions.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and XORs in the just-decoded character, so each
          // output character depends on the ones before it.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Caching the interned result means later calls for the same index return the same String
      // instance.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
