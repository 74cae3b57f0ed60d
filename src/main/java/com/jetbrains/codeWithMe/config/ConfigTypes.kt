/*
 * Declares the serializable configuration types and the kotlinx.serialization serializers for
 * values that need a custom form. A URI travels as its string form. ExtraOptions and Settings are
 * written as a bare list and a bare map, not as objects around them. ConnectionOptions has two
 * serializers, so a caller picks either the plain-string form or the object form. The holder
 * objects expose the generated serializers of ConnectionConfig and SerializableConfig as untyped
 * values.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UriSerializer : KSerializer<URI> {
  /**
   * Declared as a primitive string kind, so formats such as JSON write the URI as one quoted
   * string.
   */
  override val descriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())
  /**
   * The URI constructor throws URISyntaxException on a malformed string, so a bad value fails
   * decoding.
   */
  override fun deserialize(decoder: Decoder): URI = URI(decoder.decodeString())
}

@Serializable
data class Credentials(val user: String, val password: String)

@Serializable
@JvmInline
value class Feature(val id: String)

@Serializable
enum class ClientRole { Host, Guest }

@Serializable
enum class TransportType(val displayName: String) {
  Socket("TCP socket"),
  Quic("QUIC"),
}

/** One named option value; written as an object by default, as a plain string by [ConnectionOptionsValueSerializer]. */
@Serializable
data class ConnectionOptions(val value: String)

/** Writes [ConnectionOptions] as its plain value. */
object ConnectionOptionsValueSerializer : KSerializer<ConnectionOptions> {
  override val descriptor = PrimitiveSerialDescriptor("ConnectionOptions.value", PrimitiveKind.STRING)
  /**
   * value is the only property, so nothing is lost: ConnectionOptions("a") is written as "a" and
   * read back equal.
   */
  override fun serialize(encoder: Encoder, value: ConnectionOptions) = encoder.encodeString(value.value)
  override fun deserialize(decoder: Decoder) = ConnectionOptions(decoder.decodeString())
}

/** Writes [ConnectionOptions] as an object. */
object ConnectionOptionsObjectSerializer : KSerializer<ConnectionOptions> by ConnectionOptions.serializer()

data class ExtraOptions(val options: List<String>)

object ExtraOptionsSerializer : KSerializer<ExtraOptions> {
  private val delegate = ListSerializer(String.serializer())
  /**
   * Reusing the list serializer's descriptor makes ExtraOptions(listOf("a", "b")) appear in JSON
   * as ["a","b"].
   */
  override val descriptor = delegate.descriptor
  override fun serialize(encoder: Encoder, value: ExtraOptions) = delegate.serialize(encoder, value.options)
  override fun deserialize(decoder: Decoder) = ExtraOptions(delegate.deserialize(decoder))
}

data class Settings(val values: Map<String, String>)

object SettingsSerializer : KSerializer<Settings> {
  private val delegate = MapSerializer(String.serializer(), String.serializer())
  /**
   * With the map serializer's descriptor, Settings(mapOf("k" to "v")) appears in JSON as
   * {"k":"v"}.
   */
  override val descriptor = delegate.descriptor
  override fun serialize(encoder: Encoder, value: Settings) = delegate.serialize(encoder, value.values)
  override fun deserialize(decoder: Decoder) = Settings(delegate.deserialize(decoder))
}

@Serializable
data class SerializableConfig(val connections: List<ConnectionConfig>)

object ConnectionConfigSerializerHolder {
  /**
   * Typed as KSerializer<*>, so callers must cast before encoding or decoding with it.
   */
  val serializer: KSerializer<*> = ConnectionConfig.serializer()
}

object SerializableConfigSerializerHolder {
  val serializer: KSerializer<*> = SerializableConfig.serializer()
}
