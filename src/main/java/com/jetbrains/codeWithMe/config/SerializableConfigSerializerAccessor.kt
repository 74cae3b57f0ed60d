/*
 * Returns the serializer stored in SerializableConfigSerializerHolder, cast to
 * KSerializer<SerializableConfig> so callers receive a typed serializer.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object SerializableConfigSerializerAccessor {
  fun serializer(): KSerializer<SerializableConfig> =
    SerializableConfigSerializerHolder.serializer as KSerializer<SerializableConfig>
}
