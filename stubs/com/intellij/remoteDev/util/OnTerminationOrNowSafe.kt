// Stand-in for the host's onTerminationOrNowSafe of a lifetime.
package com.intellij.remoteDev.util

import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.Lifetime

/** Runs [action] when the lifetime ends, or now when it has ended; what it throws is logged. */
fun Lifetime.onTerminationOrNowSafe(action: () -> Unit) = onTermination { catch(action) }
