package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.ViewableMap

/** A port forwarded to a local service: its number, its state and its client connections by id. */
class RdForwardedPort(val portNumber: Int) {
  /**
   * Empty until a state is set.
   */
  val rdPortState = OptProperty<RdPortState>()
  /**
   * Adding or removing a connection notifies the views of this map.
   */
  val connections = ViewableMap<Int, RdConnection>()
}
