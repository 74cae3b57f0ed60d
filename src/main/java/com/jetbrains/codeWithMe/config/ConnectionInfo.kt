package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionInfo(
  val primaryName: String,
  val secondaryName: String,
  val role: ClientRole,
  val authToken: String? = null,
  val secret: String? = null,
  @Serializable(EndpointSerializer2::class) val clientInfo: ConnectionOptions,
  @Serializable(EndpointSerializer2::class) val serverInfo: ConnectionOptions,
  val readOnly: Boolean = false,
  val links: List<@Serializable(EndpointSerializer2::class) ConnectionOptions>? = null,
  @Serializable(EndpointSerializer2::class) val extraInfo: ConnectionOptions? = null,
  @Serializable(ExtraOptionsSerializer::class) val options: ExtraOptions? = null,
  val capabilities: Set<Feature>? = null,
  val autoConnect: Boolean? = null,
  val description: String? = null,
  val properties: Map<String, String>? = null,
  val origin: String? = null,
  val debug: Boolean? = null,
) {
  companion object
}
