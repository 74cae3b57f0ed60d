@file:Suppress("UNCHECKED_CAST")

package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.connection.delay.security.CertificateStore
import com.jetbrains.rd.platform.codeWithMe.connection.socket.config.ClientConfig
import com.jetbrains.rd.platform.codeWithMe.delay.AsyncFlushChannel
import com.jetbrains.rd.platform.codeWithMe.delay.ChannelTransport
import com.jetbrains.rd.platform.codeWithMe.delay.DelayController
import com.jetbrains.rd.platform.codeWithMe.delay.DelayScheduler
import com.jetbrains.rd.platform.codeWithMe.lifetime.ClosedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.lifetime.EstablishedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.FailedState
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.session.FrameChannel
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsRegistryService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.IPropertyView
import java.net.URI
import java.nio.channels.ClosedChannelException
import java.nio.channels.SocketChannel
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The [ClientSession] over a socket: [SocketConnection] follows the socket's state, [AsyncFlushChannel] batches the
 * writes, [ChannelTransport] frames them, and a [DelayScheduler] holds outgoing frames back by the delay set.
 * Received frames go to the advisers of [onFrame] once [awaitReady] has seen the connection established.
 */
class DebugFlags(
  lifetime: Lifetime,
  override val name: String,
  channel: SocketChannel,
  override val config: ClientConfig,
) : ClientSession {
  /**
   * Nested, so close() ends only this session; ending the given lifetime ends it too.
   */
  private val definition = lifetime.createNested()
  override val lifetime: Lifetime
    get() = definition

  /**
   * The connection, transport and delay controller all live on definition, so they end together
   * with the session.
   */
  internal val session = SocketConnection(definition, name, channel)
  private val transport = ChannelTransport(definition, name, AsyncFlushChannel(definition, name, channel, FLUSH_INTERVAL))
  private val delayController: DelayController = DelayScheduler(definition, transport)
  private val certificateStore = CertificateStore()
  /**
   * Lets delayController.start() run only once, however often or concurrently awaitReady is
   * called.
   */
  private val started = AtomicBoolean(false)
  // what receiveFrame returns: frames received from now on, so that an answer that comes before the call is not lost
  private val received = FrameChannel(this)

  init {
    // The transport's stats are registered for the session's lifetime, not the given one.
    WireStatsRegistryService.getInstance().register(definition, transport.stats)
    definition.coroutineScope.launch(block = DelayedTaskLambda(this, null) as suspend CoroutineScope.() -> Unit)
    // Closed or Failed ends the whole session. The termination is launched as a coroutine and does
    // not run inside the state callback itself.
    session.connected.advise(definition) { state ->
      if (state == ClosedState || state is FailedState) {
        definition.coroutineScope.launch { DelayedLifetimeTermination(definition)(this) }
      }
    }
  }

  /**
   * False while the connection is still connecting, even though the lifetime is alive.
   */
  override val isActive: Boolean
    get() = definition.isAlive && session.connected.value == EstablishedState

  override fun getStateProperty(): IPropertyView<ConnectionState> = session.connected

  // Waits for the connection to leave ConnectingState; once it is established, received frames start to flow.
  // When the wait suspends, SuspendCallContinuation calls awaitReady again once the state is known.
  override suspend fun awaitReady(): Unit = suspendCoroutineUninterceptedOrReturn { completion ->
    val continuation = SuspendCallContinuation(this, completion as Continuation<Any?>)
    val state = ConnectedValueLambda(this, null).invoke(definition.coroutineScope, continuation)
    if (state === COROUTINE_SUSPENDED) return@suspendCoroutineUninterceptedOrReturn state
    // Any state other than Established or Failed, ClosedState included, ends the wait with
    // ClosedChannelException.
    when (state) {
      // compareAndSet makes a repeated awaitReady a no-op once sending has started.
      EstablishedState -> if (started.compareAndSet(false, true)) delayController.start()
      is FailedState -> throw state.error
      else -> throw ClosedChannelException()
    }
  }

  override fun close() {
    // Terminating definition also cancels the coroutines launched in its scope; the outer lifetime
    // stays alive.
    definition.terminate()
  }

  /**
   * Outgoing frames go through the delay controller, so they are held back by the delay set and
   * while sending is disabled.
   */
  override fun setFrame(frame: Frame) = delayController.onFrame(frame)

  override fun onFrame(lifetime: Lifetime, callback: (Frame) -> Unit) = delayController.advise(lifetime, callback)

  override fun onError(lifetime: Lifetime, handler: (Throwable) -> Unit) = delayController.onFailure(lifetime, handler)

  // Writes go out from the AsyncFlushChannel's own thread; nothing waits here to be flushed
  override fun flush() {}

  override suspend fun receiveFrame(): Frame = received.receive()

  override fun getUri(): URI? = config.uri

  // A plain socket: no TLS, so no certificates
  override fun isSecure(): Boolean = false

  override fun getCertificateStore(): CertificateStore = certificateStore

  /**
   * Goes by the lifetime, not the socket state: true as soon as close() or the outer lifetime has
   * ended it.
   */
  override fun isClosed(): Boolean = definition.isNotAlive

  override fun getCertificates(): List<X509Certificate> = certificateStore.certificates

  override fun getPort(): Int = config.port

  /**
   * In milliseconds, as ClientConfig holds it.
   */
  override fun getTimeout(): Int = config.timeout

  /**
   * true enables sending; false holds outgoing frames back until it is enabled again.
   */
  override fun setEnabled(state: Boolean) = delayController.setState(state)

  /**
   * delay is in milliseconds; for example, 250 becomes 250.milliseconds.
   */
  override fun setDelay(delay: Long) = delayController.setDelay(delay.milliseconds)

  internal fun tick() {
    LOGGER.trace { "$name: ${session.connected.value}" }
  }

  private companion object {
    val FLUSH_INTERVAL = 2.milliseconds
  }
}
