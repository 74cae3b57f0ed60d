package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.codeWithMe.config.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime

/** The transport creators of a session and the connect that runs them. */
interface CreatorRegistry {
  fun getCreators(): List<TransportCreator>
  fun addCreator(creator: TransportCreator)
  fun addCreators(creators: List<TransportCreator>)
  /**
   * Several creators can share one transport type, so this returns a list.
   */
  fun findCreatorsByTransport(transportType: TransportType): List<TransportCreator>

  /** Runs every creator and returns the first transport whose peer answers compatible. */
  suspend fun connect(lifetime: Lifetime): ClientInfo
}
