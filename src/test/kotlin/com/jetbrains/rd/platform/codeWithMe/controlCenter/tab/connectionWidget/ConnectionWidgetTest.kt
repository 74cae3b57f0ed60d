/*
 * Exercises the connection debugging tab of the control center through its UI automation model.
 * Each test opens the single tab extension for a demo project under a fresh lifetime and finds
 * controls by walking the control tree. It reads the screen as the control's text rendering with
 * whitespace collapsed. Sessions are made through TransportConnector to a SessionFarEnd on
 * loopback, and the tab is reopened over them. tearDown re-enables the feature and clicks the
 * reset link, so changed settings don't leak into the next test.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.client.currentSession
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.clientsession.ClientSessionRegistry
import com.jetbrains.rd.platform.codeWithMe.controlCenter.ControlCenterSingleSideTabsCustomization
import com.jetbrains.rd.platform.codeWithMe.lifetime.protocol.frames.RemoteTransport
import com.jetbrains.rd.platform.codeWithMe.session.ClientInfo
import com.jetbrains.rd.platform.codeWithMe.session.SessionFarEnd
import com.jetbrains.rd.platform.codeWithMe.session.SocketTransportCreator
import com.jetbrains.rd.platform.codeWithMe.session.TransportConnector
import com.jetbrains.rd.platform.codeWithMe.settings.connection.ConnectionSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.system.measureTimeMillis
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.measureTime
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ConnectionWidgetTest {
  /**
   * The service is shared across tests and its isEnabled flag outlives each one, which is why
   * setUp and tearDown both set it.
   */
  private val service = service<ConnectionConfigurationWidgetService>()
  private var lifetime = LifetimeDefinition()
  private lateinit var control: BeControl

  private fun open() {
    lifetime = LifetimeDefinition()
    // single fails unless exactly one tab customization is registered.
    val tab = ControlCenterSingleSideTabsCustomization.EP_NAME.extensionList.single()
    assertTrue(tab.isAvailable(Project("demo")))
    control = tab.getControl(lifetime, Project("demo"))
  }

  @BeforeTest
  fun setUp() {
    service.isEnabled = true
    open()
  }

  @AfterTest
  fun tearDown() {
    service.isEnabled = true
    find<BeLink>().single().click()
    lifetime.terminate()
  }

  /**
   * Lists the control and all its descendants depth-first, parents before children. Indexes such
   * as find<BeTextBox>()[2] therefore depend on this layout order.
   */
  private fun all(c: BeControl = control): List<BeControl> = listOf(c) + c.children.flatMap { all(it) }
  private inline fun <reified T> find(): List<T> = all().filterIsInstance<T>()
  /**
   * Each rendered line is trimmed and its runs of spaces are collapsed to one, so rows compare as,
   * for example, "Idle timeout |30| [SECONDS v]".
   */
  private fun screen(): List<String> = control.toString().lines().map { it.trim().replace(Regex(" +"), " ") }
  private val directDelay get() = find<BeTextBox>()[0]
  /**
   * The reset link shows on the first line only while some value differs from its default.
   */
  private val resetShown get() = "<Reset to defaults>" in screen().first()

  /** One session that the plug-in's connector makes to a far end on 127.0.0.1, as in the host example; the tab opened over it. */
  private fun connectSession(session: LifetimeDefinition, farEnd: Lifetime = session): ClientInfo {
    val connector = TransportConnector(session)
    connector.addCreator(SocketTransportCreator("socket", SessionFarEnd(farEnd).address))
    // connect blocks until the transport is made, and the tab is then reopened under a new
    // lifetime so it is built over the live session.
    val transport = runBlocking { connector.connect(session) }
    lifetime.terminate()
    open()
    return transport
  }

  /** Waits for a row that matches [row] and passes [check]. */
  private fun awaitRow(row: String, check: (MatchResult) -> Boolean = { true }) {
    // matchEntire needs the whole row to match before check looks at the groups.
    fun found() = screen().any { Regex(row).matchEntire(it)?.let(check) == true }
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 20 ms for up to 10 seconds. The final assertion runs found() again, so a row
    // that appears right at the deadline still passes.
    while (!found() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue(found(), "$row in\n$control")
  }

  /** The longest of three frame round trips to the far end, in ms; each waits for an answer sent after its own frame. */
  private fun roundTrip(transport: ClientInfo): Long = (1..3).maxOf {
    val ping = LifetimeDefinition()
    try {
      val answered = CompletableDeferred<Unit>()
      // The handler is tied to the ping lifetime and ended in finally, so a later trip cannot
      // complete an earlier deferred.
      transport.connection.onFrame(ping) { if (it is RemoteTransport) answered.complete(Unit) }
      measureTimeMillis {
        transport.connection.setFrame(RemoteTransport(RemoteTransport.VERSION))
        runBlocking { withTimeout(5000) { answered.await() } }
      }
    }
    finally {
      ping.terminate()
    }
  }

  private val registry = service<ClientSessionRegistry>()
  private val clientId = application.currentSession.clientId

  @Test
  fun `the host opens the tab over a live session and a direct delay of 40 ms holds its frames back 20 ms`() {
    val session = LifetimeDefinition()
    try {
      val transport = connectSession(session)
      awaitRow("Wire: EstablishedState \\[Drop wire]")
      awaitRow("Transport: .*socket: up.* \\[Drop transport]")
      val rows = screen()
      // These rows show the defaults: a 30 second idle timeout, a 1 second ping interval and a 5
      // second termination delay.
      listOf("[x] Enable connection debugging", "[-] Pings", "[-] Connection state",
             "[-] Connection config", "Idle timeout |30| [SECONDS v]",
             "Pings interval |1| [SECONDS v]", "Transport lifetime termination delay |5| [SECONDS v]")
        .forEach { assertTrue(it in rows, "$it in\n$control") }
      listOf("Direct", "UI").forEach { ping ->
        assertTrue(rows.any { it.matches(Regex("$ping ping \\d+ ms Delay: \\|0\\| \\[MS v]")) }, "$ping in\n$control")
      }

      directDelay.text.set("40")
      // After the Direct delay is set to 40, the shown direct ping and the measured round trip are
      // each expected to reach at least 20 ms.
      awaitRow("Direct ping (\\d+) ms Delay: \\|40\\| \\[MS v]") { it.groupValues[1].toInt() >= 20 }
      assertTrue(roundTrip(transport) >= 20)
    }
    finally {
      session.terminate()
    }
  }

  @Test
  fun `a closed transport's lifetime ends after the termination delay typed into its row`() {
    val session = LifetimeDefinition()
    // A nested far-end lifetime lets the test end the far end alone while the session goes on.
    val farEnd = session.createNested()
    try {
      val transport = connectSession(session, farEnd)
      // The last text box in tree order is the transport lifetime termination delay, so this sets
      // it to 1 in its seconds unit.
      find<BeTextBox>().last().text.set("1")
      val ended = CompletableDeferred<Unit>()
      // The subscription is made before the far end ends, so the termination cannot be missed.
      transport.connection.lifetime.onTermination { ended.complete(Unit) }
      val lived = measureTime {
        farEnd.terminate()
        runBlocking { withTimeout(10.seconds) { ended.await() } }
      }
      // one second typed, not the default of five
      assertTrue(lived >= 1.seconds && lived < 5.seconds, "$lived")
    }
    finally {
      session.terminate()
    }
  }

  @Test
  fun `drop transport ends the session's transport and drop wire its whole connection`() {
    val session = LifetimeDefinition()
    try {
      connectSession(session)
      awaitRow("Wire: EstablishedState.*")
      // In tree order the first two buttons are Drop transport and then Drop wire.
      val (dropTransport, dropWire) = find<BeButton>()
      dropTransport.click()
      awaitRow("Wire: ClosedState.*")
      // Dropping the transport removes the client info but keeps the wire entry, and dropping the
      // wire removes that entry too.
      assertNull(registry.findClientInfo(clientId))
      assertNotNull(registry.findWireEntry(clientId))

      dropWire.click()
      assertNull(registry.findWireEntry(clientId))
      // the tab stays open over its model: the toggle and the settings still work
      find<BeCheckbox>().single().checked.set(false)
      assertFalse(service.isEnabled)
      find<BeCheckbox>().single().checked.set(true)
      directDelay.text.set("40")
      assertTrue(resetShown)
    }
    finally {
      session.terminate()
    }
  }

  @Test
  fun `a duration field refuses text and negative numbers and applies zero or more`() {
    // The third text box in tree order is the idle timeout.
    val idleTimeout = find<BeTextBox>()[2]
    fun check(text: String, passes: Boolean, applied: Duration) {
      idleTimeout.text.set(text)
      assertEquals(passes, idleTimeout.validationResult.value!!.state == ValidationStates.validationPassed, text)
      // An invalid value is rendered with a "(!)" marker after it, and a valid one without.
      assertEquals(!passes, screen().any { "|$text| (!)" in it }, text)
      // Invalid text leaves the last applied value of 40 seconds in place, while "0" is accepted
      // and applied.
      assertEquals(applied, ConnectionSettings.connectionIdleTimeout().value, text)
    }
    check("40", true, 40.seconds)
    check("abc", false, 40.seconds)
    check("", false, 40.seconds)
    check("-5", false, 40.seconds)
    check("0", true, 0.seconds)
  }

  @Test
  fun `disabling hides the connection panel and shows the disabled text`() {
    val toggle = find<BeCheckbox>().single()
    toggle.checked.set(false)
    assertFalse(service.isEnabled)
    // When disabled, the whole screen is exactly these two lines.
    assertEquals(listOf("[ ] Enable connection debugging", "Connection debugging is disabled"), screen())

    // another widget enables it: the message bus brings this one back
    service.isEnabled = true
    assertTrue(toggle.checked.value)
    assertTrue("Connection debugging is disabled" !in screen() && "[-] Pings" in screen())
  }

  @Test
  fun `changed values stay with the widget and reset brings back the defaults`() {
    assertFalse(resetShown)
    directDelay.text.set("40")
    // The third combo box is the idle timeout unit. Switching it to minutes keeps the number 30,
    // which gives 30 minutes.
    val idleUnit = find<BeComboBox<DurationUnit>>()[2]
    idleUnit.selected.set(DurationUnit.MINUTES)
    assertEquals(30.minutes, ConnectionSettings.connectionIdleTimeout().value)
    assertTrue(resetShown)

    // Reopening under a new lifetime shows that the values live in the widget's settings and not
    // in the old controls.
    lifetime.terminate()
    open()
    assertEquals("40", directDelay.text.value)
    assertTrue("Idle timeout |30| [MINUTES v]" in screen())
    assertTrue(resetShown)

    find<BeLink>().single().click()
    // After reset, the third screen line, the Direct ping row, is back to a delay of 0 ms, and the
    // idle timeout returns to 30 seconds.
    assertTrue("Direct ping" in screen()[2] && "Delay: |0| [MS v]" in screen()[2], screen()[2])
    assertTrue("Idle timeout |30| [SECONDS v]" in screen())
    assertEquals(30.seconds, ConnectionSettings.connectionIdleTimeout().value)
    assertFalse(resetShown)
  }
}
