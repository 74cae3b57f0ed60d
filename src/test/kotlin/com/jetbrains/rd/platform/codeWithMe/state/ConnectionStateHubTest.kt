/*
 * Tests SessionConnectionStateHub's transition rules by emitting state lists and recording each
 * state its handler applies. drive runs the hub in a scope on runBlocking's own dispatcher, with a
 * SupervisorJob and an exception handler that captures the first uncaught error as the refusal. It
 * checks the applied states in order, waits for the refusal, and checks that nothing more was
 * handled. It returns the refusal with the final state.
 */
package com.jetbrains.rd.platform.codeWithMe.state

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.coroutines.ContinuationInterceptor
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class ConnectionStateHubTest {
  /**
   * Emits [emitted] into a fresh hub, checks that handleState saw Initial and then exactly [applied],
   * waits for the refusal the sequence ends with and returns it with the hub's final state.
   */
  private fun drive(emitted: List<ConnectionState>, applied: List<ConnectionState>): Pair<Throwable, ConnectionState> =
    runBlocking {
      val handled = Channel<ConnectionState>(Channel.UNLIMITED)
      val refusal = CompletableDeferred<Throwable>()
      // The interceptor from runBlocking keeps the hub on the test's thread. SupervisorJob keeps a
      // failing child from cancelling the scope. complete keeps only the first error.
      val scope = CoroutineScope(coroutineContext[ContinuationInterceptor]!! + SupervisorJob() +
                                 CoroutineExceptionHandler { _, t -> refusal.complete(t) })
      try {
        // An unlimited channel, so the handler's send never suspends.
        val hub = SessionConnectionStateHub(scope, "session") { handled.send(it) }
        withTimeout(10_000) {
          assertEquals(Initial, handled.receive())
          emitted.forEach { hub.emitState(it) }
          assertEquals(applied, List(applied.size) { handled.receive() })
          val error = refusal.await()
          // A failed tryReceive means the channel is empty.
          assertTrue(handled.tryReceive().isFailure, "handleState called for a state that was not applied")
          error to hub.getCurrentState()
        }
      }
      finally {
        // The scope has no parent job, so it is cancelled here to stop the hub's coroutines.
        scope.cancel()
      }
    }

  @Test
  fun `the issue's sequence applies the table's states once each and refuses to leave Closed`() {
    // The repeated Connected is applied once, and the Connecting after Closed is refused.
    val (refusal, state) = drive(
      emitted = listOf(Connecting, Connected, Connected, Disconnected, Connecting, Failed, Closed, Connecting),
      applied = listOf(Connecting, Connected, Disconnected, Connecting, Failed, Closed),
    )
    assertIs<IllegalStateException>(refusal)
    assertEquals(Closed, state)
  }

  @Test
  fun `unexpected moves are logged and accepted, repeats ignored, a move to Initial refused`() {
    val err = ByteArrayOutputStream()
    val saved = System.err
    // Autoflush PrintStream captures the hub's error output; the original stream is restored in
    // finally even if drive fails.
    System.setErr(PrintStream(err, true))
    val (refusal, state) = try {
      drive(
        emitted = listOf(Connected, Connecting, Connecting, Cancelled, Cancelled, Disconnected, Initial),
        applied = listOf(Connected, Connecting, Cancelled, Disconnected),
      )
    }
    finally {
      System.setErr(saved)
    }
    // one error for each of the three unexpected moves
    assertEquals(3, err.toString().lines().count { it.startsWith("ERROR") }, "$err")
    assertIs<IllegalStateException>(refusal)
    // The refused Initial leaves Disconnected as the final state.
    assertEquals(Disconnected, state)
  }
}
