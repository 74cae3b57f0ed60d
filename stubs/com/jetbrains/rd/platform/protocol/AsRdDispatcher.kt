// Stand-in for the host's asRdDispatcher: the one dispatcher of a protocol scheduler.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.IScheduler
import java.util.WeakHashMap

private val dispatchers = WeakHashMap<IScheduler, RdDispatcher>()

val IScheduler.asRdDispatcher: RdDispatcher
  get() = synchronized(dispatchers) { dispatchers.getOrPut(this) { RdDispatcher() } }
