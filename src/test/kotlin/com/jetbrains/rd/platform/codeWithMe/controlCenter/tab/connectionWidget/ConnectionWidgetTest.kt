package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.controlCenter.ControlCenterSingleSideTabsCustomization
import com.jetbrains.rd.platform.codeWithMe.settings.connection.ConnectionSettings
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

class ConnectionWidgetTest {
  private val service = service<ConnectionConfigurationWidgetService>()
  private var lifetime = LifetimeDefinition()
  private lateinit var control: BeControl

  private fun open() {
    lifetime = LifetimeDefinition()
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

  private fun all(c: BeControl = control): List<BeControl> = listOf(c) + c.children.flatMap { all(it) }
  private inline fun <reified T> find(): List<T> = all().filterIsInstance<T>()
  private fun screen(): List<String> = control.toString().lines().map { it.trim().replace(Regex(" +"), " ") }
  private val directDelay get() = find<BeTextBox>()[0]
  private val resetShown get() = "<Reset to defaults>" in screen().first()

  @Test
  fun `the host opens the tab and it prints its rows`() {
    val deadline = System.currentTimeMillis() + 5000
    while ("Transport: no wires [Drop transport]" !in screen() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    val rows = screen()
    listOf("[x] Enable connection debugging", "[-] Pings", "Direct ping 0 ms Delay: |0| [MS v]", "[-] Connection state",
           "Transport: no wires [Drop transport]", "[-] Connection config", "Idle timeout |30| [SECONDS v]",
           "Pings interval |1| [SECONDS v]", "Transport lifetime termination delay |5| [SECONDS v]")
      .forEach { assertTrue(it in rows, "$it in\n$control") }
    assertTrue(rows.any { it.matches(Regex("UI ping \\d+ ms Delay: \\|0\\| \\[MS v]")) })
    assertTrue(rows.any { it.startsWith("Wire: ") && it.endsWith(" [Drop wire]") })
  }

  @Test
  fun `a delay field refuses text and negative numbers and takes zero or more`() {
    fun check(text: String, message: String?) {
      directDelay.text.set(text)
      val result = directDelay.validationResult.value!!
      assertEquals(message == null, result.state == ValidationStates.validationPassed, text)
      assertEquals(message, result.message, text)
      assertTrue(screen().any { it.contains("|$text|" + (message?.let { " (!) $it" } ?: "") + " [MS v]") }, text)
    }
    check("abc", "Value must be a whole number")
    check("", "Value must be a whole number")
    check("-5", "Value must not be negative")
    check("40", null)
    check("0", null)
  }

  @Test
  fun `disabling hides the connection panel and shows the disabled text`() {
    val toggle = find<BeCheckbox>().single()
    toggle.checked.set(false)
    assertFalse(service.isEnabled)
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
    val idleUnit = find<BeComboBox<DurationUnit>>()[2]
    idleUnit.selected.set(DurationUnit.MINUTES)
    assertEquals(30.minutes, ConnectionSettings.connectionIdleTimeout().value)
    assertTrue(resetShown)

    lifetime.terminate()
    open()
    assertEquals("40", directDelay.text.value)
    assertTrue("Idle timeout |30| [MINUTES v]" in screen())
    assertTrue(resetShown)

    find<BeLink>().single().click()
    assertTrue("Direct ping" in screen()[2] && "Delay: |0| [MS v]" in screen()[2], screen()[2])
    assertTrue("Idle timeout |30| [SECONDS v]" in screen())
    assertEquals(30.seconds, ConnectionSettings.connectionIdleTimeout().value)
    assertFalse(resetShown)
  }
}
