/*
 * Returns the serializer stored in ConnectionConfigSerializerHolder, cast to
 * KSerializer<ConnectionConfig> so callers receive a typed serializer.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object ConnectionConfigSerializerAccessor {
  fun serializer(): KSerializer<ConnectionConfig> =
    ConnectionConfigSerializerHolder.serializer as KSerializer<ConnectionConfig>
}
