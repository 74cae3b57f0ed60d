// Stand-in for the rd framework's model node: a part of a model knows the protocol it is bound to.
package com.jetbrains.rd.framework

interface IRdDynamic {
  val protocol: Protocol?
}
