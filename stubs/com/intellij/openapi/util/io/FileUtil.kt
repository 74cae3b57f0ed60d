// Stand-in for the host IDE platform's FileUtil: temporary files.
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
  /** A new empty file in the temporary directory whose name starts with [prefix] and ends with [suffix]. */
  @JvmStatic
  fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean): File =
    File.createTempFile(prefix.padEnd(3, '_'), suffix).also { if (deleteOnExit) it.deleteOnExit() }
}
