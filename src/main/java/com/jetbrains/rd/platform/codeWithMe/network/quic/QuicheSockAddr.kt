/*
 * Wraps a native sockaddr for quiche, and builds one from a Java socket address by writing the raw
 * C structure bytes, choosing the IPv4 or IPv6 layout by the address type.
 */
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.quiche.stubs.sockaddr
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicheCommon.toNativeSize
import com.ochafik.lang.jnaerator.runtime.NativeSize
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A socket address in the C layout quiche takes, with its length. */
class QuicheSockAddr(val quicheSockAddr: sockaddr) {
  fun size(): Int = quicheSockAddr.size()

  val nativeSize: NativeSize
    get() = size().toNativeSize()
}

private const val AF_INET: Short = 2
private const val AF_INET6: Short = 10

/** This address as a Linux sockaddr_in (16 bytes) or sockaddr_in6 (28 bytes). */
val InetSocketAddress.quicheSockAddr: QuicheSockAddr
  get() {
    val ip = address
    val buffer = ByteBuffer.allocate(if (ip is Inet4Address) 16 else 28).order(ByteOrder.nativeOrder())
    buffer.putShort(if (ip is Inet4Address) AF_INET else AF_INET6)
    // The family is written in native order, but the port goes in big-endian network order, so
    // port 443 is stored as 0x01, 0xBB. The order is then switched back so the scope id is written
    // natively.
    buffer.order(ByteOrder.BIG_ENDIAN).putShort(port.toShort()).order(ByteOrder.nativeOrder())
    // The IPv6 layout is family, port, zero flow info, 16 address bytes and scope id: 2+2+4+16+4 =
    // 28 bytes. IPv4 fills 8 bytes, and the other 8 stay zero.
    if (ip is Inet6Address) buffer.putInt(0).put(ip.address).putInt(ip.scopeId) else buffer.put(ip.address)
    return QuicheSockAddr(sockaddr(buffer.array()))
  }
