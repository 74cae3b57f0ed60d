// Stand-in for the host IDE platform's FileUtilRt: a file name split at its last dot.
package com.intellij.openapi.util.io

object FileUtilRt {
  @JvmStatic
  fun getNameWithoutExtension(name: String): String = name.substringBeforeLast('.')

  @JvmStatic
  fun getExtension(name: String): String = name.substringAfterLast('.', "")
}
