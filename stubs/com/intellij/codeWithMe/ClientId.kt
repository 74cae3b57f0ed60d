// Stand-in for the host platform's client id: names the client (the local one or a guest) a session serves.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  override fun toString(): String = value
}
