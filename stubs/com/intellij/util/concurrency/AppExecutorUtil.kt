// Stand-in for the host platform's AppExecutorUtil: one shared pool of daemon threads for background work.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val appExecutorService: ExecutorService =
    Executors.newCachedThreadPool { task -> Thread(task, "ApplicationPool").apply { isDaemon = true } }

  @JvmStatic
  fun getAppExecutorService(): ExecutorService = appExecutorService
}
