package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle

/** The pings the widget shows: over the connection alone, and through the UI thread. */
enum class PingKind(private val descriptionKey: String) {
  DIRECT("connection.widget.ping.direct"),
  UI("connection.widget.ping.ui");

  /**
   * Looked up in the bundle on each read; nothing is cached.
   */
  val description: String
    get() = PlatformSplitBundle.message(descriptionKey)
}
