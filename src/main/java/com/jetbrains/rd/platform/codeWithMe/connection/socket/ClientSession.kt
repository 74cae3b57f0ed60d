/*
 * Declares the contract of a client connection session. It covers the session state as a read-only
 * reactive property of ConnectionState, the suspending awaitReady and receiveFrame calls, and
 * frame output through setFrame and flush. Frame and error listeners are each registered together
 * with a Lifetime. It also exposes connection details such as URI, port, timeout, config and
 * certificates, while setEnabled and setDelay are marked as internal API.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.socket

import com.jetbrains.rd.platform.codeWithMe.lifetime.ConnectionState
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.Frame
import com.jetbrains.rd.platform.codeWithMe.connection.delay.security.CertificateStore
import com.jetbrains.rd.platform.codeWithMe.connection.socket.config.ClientConfig
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView

import java.net.URI
import java.security.cert.X509Certificate

import org.jetbrains.annotations.ApiStatus

interface ClientSession : NamedEntity {
  val isActive: Boolean
  fun getStateProperty(): IPropertyView<ConnectionState>
  val lifetime: Lifetime
  suspend fun awaitReady()
  fun close()
  fun setFrame(frame: Frame)
  fun onFrame(lifetime: Lifetime, callback: Function1<Frame, Unit>)
  fun onError(lifetime: Lifetime, handler: Function1<Throwable, Unit>)
  fun flush()
  suspend fun receiveFrame(): Frame
  fun getUri(): URI?
  fun isSecure(): Boolean
  fun getCertificateStore(): CertificateStore
  fun isClosed(): Boolean
  fun getCertificates(): List<X509Certificate>
  val config: ClientConfig
  fun getPort(): Int
  fun getTimeout(): Int

  @ApiStatus.Internal
  fun setEnabled(state: Boolean)

  @ApiStatus.Internal
  fun setDelay(delay: Long)
}
