/*
 * Round-trips the connection configuration types through kotlinx.serialization JSON. A
 * hand-written config text is decoded and compared field by field, then re-encoded and compared as
 * a parsed tree. Connection info, launch parameters and product info are checked the same way.
 * Dropping a required field must raise SerializationException.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class ConfigSerializationTest {
  private val configText = """
    {"name":"team","uri":"tcp://127.0.0.1:5990","relayUri":"turn://127.0.0.1:3478",
     "credentials":{"user":"u","password":"p"},"features":["ports","files"],
     "endpoints":[{"id":"a","url":"tcp://127.0.0.1:1"},{"id":"b","label":"second"}],"port":5990,
     "options":{"value":"fast"}}
  """

  /**
   * Parsed JsonElement trees are compared instead of strings, because JSON objects compare as
   * maps. Key order and whitespace in the hand-written text therefore don't matter.
   */
  private fun assertSameJson(expected: String, actual: String) =
    assertEquals(Json.parseToJsonElement(expected), Json.parseToJsonElement(actual))

  @Test
  fun `hand-written config decodes to the expected values and encodes back`() {
    val config = Json.decodeFromString(ConnectionConfigSerializerAccessor.serializer(), configText)
    assertEquals(
      ConnectionConfig(
        name = "team", uri = URI("tcp://127.0.0.1:5990"), relayUri = URI("turn://127.0.0.1:3478"),
        credentials = Credentials("u", "p"), features = setOf(Feature("ports"), Feature("files")),
        endpoints = listOf(Endpoint("a", url = "tcp://127.0.0.1:1"), Endpoint("b", label = "second")),
        port = 5990, options = ConnectionOptions("fast"),
      ),
      config,
    )
    assertSameJson(configText, Json.encodeToString(ConnectionConfig.serializer(), config))

    // The list wrapper must survive encode-then-decode as an equal value, so every nested type
    // needs a working equals.
    val all = SerializableConfig(listOf(config))
    val serializer = SerializableConfigSerializerAccessor.serializer()
    assertEquals(all, Json.decodeFromString(serializer, Json.encodeToString(serializer, all)))
  }

  @Test
  fun `connection info with links and both option forms round-trips`() {
    val text = """
      {"primaryName":"host","secondaryName":"guest","role":"Guest",
       "clientInfo":{"value":"c"},"serverInfo":{"value":"s"},
       "links":[{"value":"l1"},{"value":"l2"}],"options":["-a","-b"],"capabilities":["ports"]}
    """
    // links arrive as objects holding a value, while options arrive as a bare array of strings.
    // Both forms must decode and re-encode to the same tree.
    val info = Json.decodeFromString<ConnectionInfo>(text)
    assertEquals(listOf(ConnectionOptions("l1"), ConnectionOptions("l2")), info.links)
    assertEquals(ExtraOptions(listOf("-a", "-b")), info.options)
    assertEquals(ClientRole.Guest, info.role)
    assertSameJson(text, Json.encodeToString(ConnectionInfo.serializer(), info))

    // The LaunchParams and ProductInfo constructors are deprecated at error level, and this
    // suppression is what lets the test still call them.
    @Suppress("DEPRECATION_ERROR")
    val params = LaunchParams(
      name = "n", version = "1", clientBuild = ConnectionOptions("241.1"), host = "127.0.0.1",
      clientUrl = "c", accessKey = null, jreUrl = null, settings = Settings(mapOf("k" to "v")),
      jvmOptions = listOf(ConnectionOptions("-Xmx1g")), handshake = ExtraOptions(listOf("x")),
      features = setOf(Feature("f")),
    )
    val paramsJson = Json.encodeToString(LaunchParams.serializer(), params)
    // clientBuild is a ConnectionOptions in Kotlin, but in JSON it must be a plain string
    // primitive rather than an object with a value key. Decoding that string must give back an
    // equal LaunchParams.
    assertEquals(JsonPrimitive("241.1"), Json.parseToJsonElement(paramsJson).jsonObject["clientBuild"])
    assertEquals(params, Json.decodeFromString(LaunchParams.serializer(), paramsJson))

    @Suppress("DEPRECATION_ERROR")
    val product = ProductInfo("p", "1", "u", null, null, setOf(Feature("f")), listOf(Endpoint("e")))
    assertEquals(product, Json.decodeFromString(ProductInfo.serializer(), Json.encodeToString(ProductInfo.serializer(), product)))
  }

  @Test
  fun `a text missing a required field fails to decode`() {
    assertFailsWith<SerializationException> {
      // Removing the name pair together with its comma leaves valid JSON, so the exception can
      // only come from the missing required field.
      Json.decodeFromString(ConnectionConfig.serializer(), configText.replace("\"name\":\"team\",", ""))
    }
    assertFailsWith<SerializationException> { Json.decodeFromString<Endpoint>("""{"label":"x"}""") }
  }
}
