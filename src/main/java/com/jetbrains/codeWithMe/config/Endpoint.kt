/*
 * Defines a serializable record holding a required id and five optional strings that default to
 * null.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * When decoding, only id must be present; any missing optional field becomes null.
 */
@Serializable
public data class Endpoint(
  public val id: String,
  public val label: String? = null,
  public val url: String? = null,
  public val token: String? = null,
  public val user: String? = null,
  public val project: String? = null
)
