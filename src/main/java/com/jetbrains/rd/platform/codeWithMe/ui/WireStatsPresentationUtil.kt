package com.jetbrains.rd.platform.codeWithMe.ui

import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import java.util.Locale

/** Texts of wire stats for the UI. */
object WireStatsPresentationUtil {
  /** One part per wire, with its upload and download speed; a text for none when there is no wire. */
  fun getWireStatsPresentableText(wires: List<WireStats>): String {
    if (wires.isEmpty()) return PlatformSplitBundle.message("wire.stats.none")
    return wires.joinToString("; ") { wire ->
      val (sent, received) = wire.takeSpeed()
      PlatformSplitBundle.message("wire.stats.speed", wire.name, formatSpeed(sent), formatSpeed(received))
    }
  }

  private fun formatSpeed(bytesPerSecond: Long): String = when {
    // Binary units: 1536 B/s shows as "1.5 KB/s". Locale.ROOT keeps the decimal point a dot in
    // every locale.
    bytesPerSecond >= 1024 * 1024 -> "%.1f MB/s".format(Locale.ROOT, bytesPerSecond / (1024.0 * 1024.0))
    bytesPerSecond >= 1024 -> "%.1f KB/s".format(Locale.ROOT, bytesPerSecond / 1024.0)
    else -> "$bytesPerSecond B/s"
  }
}
