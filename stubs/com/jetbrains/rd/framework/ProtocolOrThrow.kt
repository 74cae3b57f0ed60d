// Stand-in for the rd framework's protocolOrThrow of a model node.
package com.jetbrains.rd.framework

val IRdDynamic.protocolOrThrow: Protocol
  get() = protocol ?: throw IllegalStateException("$this is not bound to a protocol")
