package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Serializable set of launch parameters.
 */
@Serializable
data class LaunchParams(
  val name: String,
  val version: String,
  @Serializable(ConnectionOptionsValueSerializer::class)
  val clientBuild: ConnectionOptions? = null,
  @Serializable(ConnectionOptionsValueSerializer::class)
  val jreBuild: ConnectionOptions? = null,
  val host: String,
  @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleClientUrl defines a unique ID for client")
  val clientUrl: String,
  val accessKey: String?,
  @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleJreUrl defines a unique ID for jre")
  val jreUrl: String?,
  @Serializable(SettingsSerializer::class)
  val settings: Settings? = null,
  val jvmOptions: List<@Serializable(ConnectionOptionsValueSerializer::class) ConnectionOptions>,
  @Serializable(ConnectionOptionsValueSerializer::class)
  val secondaryBuild: ConnectionOptions? = null,
  @Serializable(ExtraOptionsSerializer::class)
  val handshake: ExtraOptions? = null,
  val features: Set<Feature>,
  val comment: String? = null,
  val signature: String? = null,
  @Serializable(ConnectionOptionsValueSerializer::class)
  val extraData: ConnectionOptions? = null,
)
