package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import org.ice4j.TransportAddress
import kotlin.time.Duration

/** An allocation on the TURN server; it is due for a Refresh [refreshAhead] before it expires. */
class TurnAllocation(
  val relayedAddress: TransportAddress,
  val lifetime: Lifetime,
  private val refreshAhead: Duration,
) {
  /**
   * Zero until refreshed, so a new allocation counts as due at once.
   */
  @Volatile var expiresAtMillis: Long = 0
    private set

  fun refreshed(lifetimeSeconds: Int) {
    expiresAtMillis = System.currentTimeMillis() + lifetimeSeconds * 1000L
  }

  /**
   * With refreshAhead 60 s and a 600 s lifetime, a refresh falls due 540 s after the last one.
   */
  fun isRefreshRequired(): Boolean = System.currentTimeMillis() >= expiresAtMillis - refreshAhead.inWholeMilliseconds
}
