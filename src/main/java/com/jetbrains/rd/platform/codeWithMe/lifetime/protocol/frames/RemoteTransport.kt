package com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames

/** The protocol [version] one side of a new transport speaks; each side sends it, the other checks it. */
class RemoteTransport(val version: Int) : ControlFrame() {
  /**
   * Only an exact match counts: a peer with version 2 is not compatible with this version 1.
   */
  val isVersionCompatible: Boolean
    get() = version == VERSION

  override fun toString(): String = "RemoteTransport(version $version)"

  companion object {
    /** The protocol version this program speaks. */
    const val VERSION = 1
  }
}
