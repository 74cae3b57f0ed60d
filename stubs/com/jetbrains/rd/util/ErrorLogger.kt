// Working replacement for the rd library's default error logger and its `catch` helpers.
package com.jetbrains.rd.util

import com.intellij.openapi.diagnostic.Logger

object RdDefaultErrorLoggerHolder {
  val defaultErrorLogger: Logger = Logger.getInstance("rd")
}

/** Runs [action], logging instead of throwing what it throws. */
inline fun Logger.catch(action: () -> Unit) {
  try { action() } catch (t: Throwable) { error(t.toString(), t) }
}

inline fun catch(action: () -> Unit) = RdDefaultErrorLoggerHolder.defaultErrorLogger.catch(action)
