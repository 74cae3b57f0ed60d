package com.jetbrains.rd.ide.model

/** The two sides of a split session. */
enum class SplitIde {
  /**
   * Ordinals follow this order, so inserting a constant before Client changes Client's ordinal.
   */
  Host,
  Client,
}
