package com.jetbrains.rd.platform.codeWithMe.util

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

private val LOG = Logger.getInstance(ThreadUtil::class.java)

/**
 * Runs [action] in [context] while this lifetime lives. When it ends, [softCancel] gets the job to wind it down
 * (cancel it, close what it waits on); the end of the lifetime then waits up to [timeout] for the job, and cancels
 * it if it is still running.
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  softCancel: (Job) -> Unit,
  context: CoroutineContext,
  action: suspend CoroutineScope.() -> Unit,
): Job {
  // Lazy, so the action cannot run before the termination handler is in place.
  val job = CoroutineScope(context + CoroutineName(name)).launch(start = CoroutineStart.LAZY, block = action)
  val registered = onTerminationIfAlive {
    softCancel(job)
    // Blocks the thread that ends the lifetime for up to [timeout]; null means the join did not
    // finish in time.
    if (runBlocking { withTimeoutOrNull(timeout) { job.join() } } == null) {
      LOG.warn("$name did not stop within $timeout")
      job.cancel()
    }
  }
  // If the lifetime had already ended, the job is cancelled without ever starting.
  if (registered) job.start() else job.cancel()
  return job
}
