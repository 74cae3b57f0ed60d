/*
 * Runs a TURN client over one UDP socket. Every request goes through a single synchronized path
 * that sends it, waits for the answer with the same transaction id, and answers one 401 or 438
 * challenge with long-term credentials. allocate stores the relayed allocation and launches a
 * keep-alive loop on its own thread unless the running flag is set. refreshAllocation and
 * channelBind renew the allocation and the peer bindings. Ending the lifetime closes the socket
 * and shuts down the STUN stack.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.security.LongTermCredential
import org.ice4j.security.LongTermCredentialSession
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * A TURN client with long-term credentials: it allocates a relayed address, binds channels to peers and,
 * from the first allocation on, keeps both alive with a keep-alive thread until [lifetime] ends.
 */
class TurnClient(
  private val lifetime: Lifetime,
  server: InetSocketAddress,
  username: String,
  password: String,
  private val refreshDelay: Duration = 30.seconds,
  private val refreshAhead: Duration = 60.seconds,
) {
  /**
   * A 3000 ms receive timeout, after which transact throws TurnError.
   */
  val socket = TurnSocket(server, 3000)
  private val credential = LongTermCredential(username, password)
  private val stunStack = StunStack() // signs requests (MESSAGE-INTEGRITY) with the registered session
  /**
   * Null until the first challenge. After that, every request carries the session's attributes, so
   * later requests need no new challenge round.
   */
  private var session: LongTermCredentialSession? = null
  private val keepAliveThreadRunning = AtomicBoolean(false)
  /**
   * Volatile so the keep-alive thread sees the allocation that allocate last wrote.
   */
  @Volatile private var allocation: TurnAllocation? = null

  init {
    lifetime.onTermination {
      socket.close()
      stunStack.shutDown()
    }
  }

  /**
   * Returns the flag object itself, so a caller can read or change it.
   */
  fun isKeepAliveThreadRunning(): AtomicBoolean = keepAliveThreadRunning

  fun getActiveAllocationOrNull(): TurnAllocation? = allocation

  @OptIn(DelicateCoroutinesApi::class)
  fun allocate(): TurnAllocation {
    val response = request { MessageFactory.createAllocateRequest(UDP, false) }
    val relayed = response.getAttribute(Attribute.XOR_RELAYED_ADDRESS) as XorRelayedAddressAttribute
    // Nested in the client's lifetime, so the allocation ends with the client at the latest.
    val allocation = TurnAllocation(relayed.getAddress(response.transactionID), lifetime.createNested(), refreshAhead)
    // Without a LIFETIME attribute, 600 s is assumed. With the default refreshAhead of 60 s, the
    // allocation is then due for refresh 540 s from now.
    allocation.refreshed(lifetimeSeconds(response))
    this.allocation = allocation
    logger.info("TURN allocation relayed at ${allocation.relayedAddress}")
    // While the flag is set, a repeated allocate replaces [allocation] but launches no second
    // loop.
    if (!keepAliveThreadRunning.get()) {
      // on the lifetime's scope, so that its end cancels the loop's wait at once; the thread goes with the loop
      val keepAliveThread = newSingleThreadContext(KEEP_ALIVE_THREAD_NAME)
      lifetime.coroutineScope.launch(keepAliveThread) { TurnKeepAliveLoop(this@TurnClient, lifetime, refreshDelay).run() }
        .invokeOnCompletion { keepAliveThread.close() }
    }
    return allocation
  }

  fun refreshAllocation() {
    // Fails before anything is sent when no allocate has succeeded.
    val allocation = allocation ?: throw TurnError("no TURN allocation to refresh")
    val response = request { MessageFactory.createRefreshRequest() }
    allocation.refreshed(lifetimeSeconds(response))
  }

  fun channelBind(channelNumber: Char, peerAddress: TransportAddress): TurnPeer {
    request { tid -> MessageFactory.createChannelBindRequest(channelNumber, peerAddress, tid) }
    // A peer is stored only after the ChannelBind succeeds. Binding a known channel again reuses
    // its peer object and only moves boundUntilMillis forward.
    val peer = socket.peersByChannel.getOrPut(channelNumber) { TurnPeer(channelNumber, peerAddress, refreshAhead) }
    peer.bound()
    return peer
  }

  /** Sends a request and returns its success response; answers a 401 or 438 challenge once with the credentials. */
  @Synchronized
  private fun request(create: (ByteArray) -> Request): Message {
    var response = send(create)
    val code = (response.getAttribute(Attribute.ERROR_CODE) as ErrorCodeAttribute?)?.errorCode?.code
    val nonce = response.getAttribute(Attribute.NONCE) as NonceAttribute?
    if ((code == UNAUTHORIZED || code == STALE_NONCE) && nonce != null) {
      // The session is created once, from the first challenge's realm, and registered with the
      // STUN stack so that encode signs requests. Later stale-nonce challenges only update the
      // nonce.
      val session = session ?: run {
        val realm = response.getAttribute(Attribute.REALM) as RealmAttribute? ?: throw TurnError("TURN challenge without realm")
        LongTermCredentialSession(credential, realm.realm).also {
          stunStack.credentialsManager.registerAuthority(it)
          session = it
        }
      }
      session.setNonce(nonce.nonce)
      // The retry builds the request again with a fresh transaction id. A second challenge is not
      // answered and ends as an error below.
      response = send(create)
    }
    if (!Message.isSuccessResponseType(response.messageType)) {
      val error = response.getAttribute(Attribute.ERROR_CODE) as ErrorCodeAttribute?
      throw TurnError("${response.name} failed: ${error?.errorCode?.code} ${error?.reasonPhrase}")
    }
    return response
  }

  private fun send(create: (ByteArray) -> Request): Message {
    val tid = TransactionID.createNewTransactionID().bytes
    val request = create(tid)
    // Set here as well, because the allocate and refresh builders ignore the id they are given.
    request.setTransactionID(tid)
    // Before the first challenge there is no session, so requests go out without credentials.
    session?.addAttributes(request)
    return socket.transact(tid, request.encode(stunStack))
  }

  private fun lifetimeSeconds(response: Message): Int =
    (response.getAttribute(Attribute.LIFETIME) as LifetimeAttribute?)?.lifetime ?: DEFAULT_LIFETIME_SECONDS

  companion object {
    val logger = logger<TurnClient>()
    const val KEEP_ALIVE_THREAD_NAME = "TURN keep-alive"
    private const val UDP: Byte = 17
    private const val UNAUTHORIZED = 401
    private const val STALE_NONCE = 438
    private const val DEFAULT_LIFETIME_SECONDS = 600
  }
}
