package com.jetbrains.rd.platform.codeWithMe.network.turn

import java.net.InetSocketAddress
import kotlin.time.Duration

/** A peer bound to a channel; the binding's permission lasts five minutes, so ChannelBind falls due [refreshAhead] before. */
class TurnPeer(
  val channelNumber: Char,
  val peerAddress: InetSocketAddress,
  private val refreshAhead: Duration,
) {
  @Volatile var boundUntilMillis: Long = 0
    private set

  fun bound() {
    boundUntilMillis = System.currentTimeMillis() + PERMISSION_LIFETIME_MILLIS
  }

  /**
   * With refreshAhead 60 s, a ChannelBind falls due 240 s after the last one; with
   * boundUntilMillis still zero it is due at once.
   */
  fun isRefreshRequired(): Boolean = System.currentTimeMillis() >= boundUntilMillis - refreshAhead.inWholeMilliseconds

  private companion object {
    const val PERMISSION_LIFETIME_MILLIS = 300_000L
  }
}
