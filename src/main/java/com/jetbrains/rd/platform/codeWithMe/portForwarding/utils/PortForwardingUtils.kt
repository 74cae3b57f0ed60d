package com.jetbrains.rd.platform.codeWithMe.portForwarding.utils

import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.rd.util.reactive.IScheduler

/** The port state as a log line shows it. */
fun RdPortState.readable(): String =
  socketAddress?.let { "forwarded on ${it.hostString}:${it.port}" } ?: "not forwarded"

/** Makes the handlers of the connection's signals run on [scheduler], in the order fired. */
fun RdConnection.setScheduler(scheduler: IScheduler) {
  // A plain assignment: only signals fired after this call run on scheduler.
  this.scheduler = scheduler
}
