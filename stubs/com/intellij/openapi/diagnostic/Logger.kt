// Stand-in for the host IDE platform's Logger: writes to stderr with its level.
// Trace and debug are off unless -Dlog.trace=true or -Dlog.debug=true turns them on.
package com.intellij.openapi.diagnostic

open class Logger private constructor(private val category: String) {
  /**
   * Trace and debug are switched for every category at once by one system property here, whereas
   * the platform's Logger sets these levels per category.
   */
  val isTraceEnabled: Boolean get() = java.lang.Boolean.getBoolean("log.trace")
  val isDebugEnabled: Boolean get() = isTraceEnabled || java.lang.Boolean.getBoolean("log.debug")

  fun trace(message: String) { if (isTraceEnabled) write("TRACE", message, null) }
  fun debug(message: String) { if (isDebugEnabled) write("DEBUG", message, null) }
  fun debug(message: String, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
  fun info(message: String) = write("INFO", message, null)
  fun warn(message: String) = write("WARN", message, null)
  fun warn(message: String?, t: Throwable?) = write("WARN", message ?: t.toString(), t)
  fun warn(t: Throwable) = write("WARN", t.toString(), t)
  fun error(message: String) = write("ERROR", message, null)
  fun error(message: String, t: Throwable?) = write("ERROR", message, t)
  fun error(t: Throwable) = write("ERROR", t.toString(), t)

  private fun write(level: String, message: String, t: Throwable?) {
    System.err.println("$level [${Thread.currentThread().name}] $category - $message")
    t?.printStackTrace()
  }

  companion object {
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
    @JvmStatic fun getInstance(cl: Class<*>): Logger = Logger(cl.name)
  }
}

inline fun Logger.trace(message: () -> String) { if (isTraceEnabled) trace(message()) }
inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message()) }
inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
fun Any.thisLogger(): Logger = Logger.getInstance(javaClass)
fun <T> Result<T>.getOrLogException(logger: Logger): T? =
  onFailure { logger.error(it) }.getOrNull()
