/*
 * Describes one connection as a serializable data class. Name, both URIs, features and endpoints
 * are required, and the other fields default to null.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Both URI fields use UriSerializer, since kotlinx.serialization has no built-in serializer for
 * java.net.URI.
 */
@Serializable
public data class ConnectionConfig(
  public val name: String,

  public val description: String? = null,

  @Serializable(with = UriSerializer::class)
  public val uri: URI,

  @Serializable(with = UriSerializer::class)
  public val relayUri: URI,

  public val credentials: Credentials? = null,

  public val features: Set<Feature>,

  public val token: String? = null,

  public val endpoints: List<Endpoint>,

  public val port: Int? = null,

  public val options: ConnectionOptions? = null,
) {
  /**
   * The companion is declared empty, so extension functions can target ConnectionConfig.Companion.
   */
  public companion object
}
