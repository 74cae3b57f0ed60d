// Stand-in for the quiche binding's sockaddr: a socket address as the bytes of its C structure.
package com.jetbrains.quiche.stubs

class sockaddr(val bytes: ByteArray) {
  fun size(): Int = bytes.size
}
