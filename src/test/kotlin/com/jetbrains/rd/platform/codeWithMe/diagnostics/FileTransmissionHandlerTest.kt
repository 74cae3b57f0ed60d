/*
 * Runs a sender and a receiver FileTransmissionHandler over one FileTransmissionModel, whose
 * protocol schedules on the Swing event dispatch thread. Most tests run twice, with the model's
 * experimentalMode off and then on. They check that a 3 MiB file and an empty file arrive byte for
 * byte, and that an unreadable source fails both futures with the sender's error. They also check
 * that removing the session cancels a pending receive, and that fetchFile copies a file or gives
 * null.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.codeWithMe.session.answerFetchFile
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IScheduler
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.random.Random
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class FileTransmissionHandlerTest {
  /** The protocol's thread is the event dispatch thread, as in the IDE. */
  private object Edt : IScheduler {
    /**
     * isActive is true only on the dispatch thread, and queue posts work there with invokeLater,
     * so all protocol work runs on it.
     */
    override val isActive get() = SwingUtilities.isEventDispatchThread()
    override fun queue(action: () -> Unit) = SwingUtilities.invokeLater(action)
  }

  @TempDir lateinit var dir: Path
  private val lifetime = LifetimeDefinition()
  private val model = FileTransmissionModel(Protocol(Edt))
  private val sender = FileTransmissionHandler(lifetime, model)
  /**
   * Both handlers share the test's lifetime, which tearDown terminates after each test.
   */
  private val receiver = FileTransmissionHandler(lifetime, model)

  @AfterEach fun tearDown() { lifetime.terminate() }

  /**
   * Sets the mode on the shared model before each run, classic first. The mode name is passed on
   * for assertion messages and file names.
   */
  private fun forBothModes(test: (String) -> Unit) = listOf(false, true).forEach { experimental ->
    model.experimentalMode.set(experimental)
    test(if (experimental) "experimental" else "classic")
  }

  /**
   * A random id keeps every request distinct, even for the same file name.
   */
  private fun request(name: String) = FileTransmissionRequest(name, UUID.randomUUID().toString())

  @Test
  fun `a large and an empty file arrive identical in both modes`() = forBothModes { mode ->
    for ((name, size) in listOf("random.bin" to 3 * 1024 * 1024, "empty.txt" to 0)) {
      val file = dir.resolve(name).toFile().apply { writeBytes(Random.nextBytes(size)) }
      val request = request(name)
      // The send starts before the receive is requested. The receive may wait up to 20 seconds,
      // and then the send must also finish.
      val sent = sender.sendFileAsync(file, request)
      val received = receiver.receiveFileAsync(request).get(20, TimeUnit.SECONDS)
      sent.get(20, TimeUnit.SECONDS)
      assertContentEquals(file.readBytes(), received.readBytes(), "$name, $mode")
    }
  }

  @Test
  fun `a file that cannot be read fails the receiver with the sender's error`() = forBothModes { mode ->
    val file = dir.resolve("gone-$mode.txt").toFile().apply { writeText("text") }
    val request = request(file.name)
    val sent = sender.sendFileAsync(file, request)
    // The file is deleted right after the send is started. The receiver must then fail with an
    // IllegalStateException whose message names FileNotFoundException and the file's path.
    file.delete()
    val failure = assertFailsWith<ExecutionException> { receiver.receiveFileAsync(request).get(20, TimeUnit.SECONDS) }
    assertIs<IllegalStateException>(failure.cause)
    assertContains(failure.cause!!.message!!, "FileNotFoundException")
    assertContains(failure.cause!!.message!!, file.path)
    // The sending future must fail as well.
    assertFailsWith<ExecutionException> { sent.get(20, TimeUnit.SECONDS) }
  }

  @Test
  fun `a receive whose session ends before the last chunk is cancelled in both modes`() = forBothModes { mode ->
    val request = request("cut-$mode.txt")
    val received = receiver.receiveFileAsync(request)
    // The session is removed on the dispatch thread to match the protocol's scheduler, and
    // invokeAndWait finishes it before get is called.
    SwingUtilities.invokeAndWait { model.sessions.remove(request) }
    assertFailsWith<CancellationException> { received.get(20, TimeUnit.SECONDS) }
  }

  @Test
  fun `fetchFile copies an existing file and gives null for a missing one`() = runBlocking {
    // Lets the sender answer fetch requests made through the model.
    model.answerFetchFile(sender)
    val file = File(dir.toFile(), "fetched.txt").apply { writeText("remote text") }
    val copy = assertNotNull(receiver.fetchFile(file.invariantSeparatorsPath))
    assertEquals("remote text", copy.readText())
    // A missing file must give null and not an exception.
    assertNull(receiver.fetchFile(File(dir.toFile(), "missing.txt").invariantSeparatorsPath))
  }
}
