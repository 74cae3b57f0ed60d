// Stand-in for the host's registry of tunable settings: a key's value is the system property of that
// name; a key that is not set gives the default.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  fun intValue(key: String): Int = Integer.getInteger(key) ?: 0
}
