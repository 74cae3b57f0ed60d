// Stand-in for the host's telemetry scope of remote development sessions.
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.Scope

val RDCT = Scope("rdct")
