package com.jetbrains.rd.platform.codeWithMe.network.quic

/** A STUN or TURN server address; without a port the protocol's default one applies. */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int? = null) {
  enum class Protocol { STUN, TURN }

  val portNotNull: Int
    get() = port ?: DEFAULT_PORT

  /**
   * The port is printed only when it was given, so a TURN url with no port prints "turn:host", not
   * "turn:host:3478".
   */
  override fun toString(): String = "${protocol.name.lowercase()}:$host" + (port?.let { ":$it" } ?: "")

  companion object {
    const val DEFAULT_PORT = 3478
  }
}
