// Stand-in for the host IDE platform's AppMode: which kind of process this is.
// Here the system property -Dremote.session.host=true makes this process the host of a split session.
package com.intellij.idea

object AppMode {
  @JvmStatic
  fun isRemoteDevHost(): Boolean = java.lang.Boolean.getBoolean("remote.session.host")
}
