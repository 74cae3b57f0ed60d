package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Serialized with kotlinx.serialization, where only the names, role, clientInfo and serverInfo are
 * required and every defaulted field may be absent from input. Each ConnectionOptions value,
 * including every element of links, goes through ConnectionOptionsObjectSerializer, while options
 * uses ExtraOptionsSerializer.
 */
@Serializable
data class ConnectionInfo(
  val primaryName: String,
  val secondaryName: String,
  val role: ClientRole,
  val authToken: String? = null,
  val secret: String? = null,
  @Serializable(ConnectionOptionsObjectSerializer::class) val clientInfo: ConnectionOptions,
  @Serializable(ConnectionOptionsObjectSerializer::class) val serverInfo: ConnectionOptions,
  val readOnly: Boolean = false,
  val links: List<@Serializable(ConnectionOptionsObjectSerializer::class) ConnectionOptions>? = null,
  @Serializable(ConnectionOptionsObjectSerializer::class) val extraInfo: ConnectionOptions? = null,
  @Serializable(ExtraOptionsSerializer::class) val options: ExtraOptions? = null,
  val capabilities: Set<Feature>? = null,
  val autoConnect: Boolean? = null,
  val description: String? = null,
  val properties: Map<String, String>? = null,
  val origin: String? = null,
  val debug: Boolean? = null,
) {
  /**
   * The empty companion object gives extension functions a ConnectionInfo.Companion receiver to
   * attach to.
   */
  companion object
}
