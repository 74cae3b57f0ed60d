// Stand-in for the holder of the native quiche library: hands out the in-process PlainQuicheLibrary.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.quiche.stubs.PlainQuicheLibrary
import com.jetbrains.quiche.stubs.QuicheLibrary

object Quiche {
  val library: QuicheLibrary = PlainQuicheLibrary()
}
