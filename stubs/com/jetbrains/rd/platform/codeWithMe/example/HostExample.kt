// The host's part of the example, not the host: it starts the stand-in platform, has the plug-in connect one session
// to a far end on 127.0.0.1, opens, enables and prints the plug-in's Control Center tab, types a direct ping delay and
// prints it again. Run: mvn -q -B compile exec:java
package com.jetbrains.rd.platform.codeWithMe.example

import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.controlCenter.ControlCenterSingleSideTabsCustomization
import com.jetbrains.rd.platform.codeWithMe.session.SessionFarEnd
import com.jetbrains.rd.platform.codeWithMe.session.SocketTransportCreator
import com.jetbrains.rd.platform.codeWithMe.session.TransportConnector
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main() {
  Application.instance
  val lifetime = LifetimeDefinition()
  val farEnd = SessionFarEnd(lifetime)
  val connector = TransportConnector(lifetime)
  connector.addCreator(SocketTransportCreator("socket", farEnd.address))
  val transport = runBlocking { connector.connect(lifetime) }
  println("Session connected over ${transport.name} to ${farEnd.address}")

  val project = Project("example")
  val tab = ControlCenterSingleSideTabsCustomization.EP_NAME.extensionList.single { it.isAvailable(project) }
  val control = tab.getControl(lifetime, project)
  fun all(c: BeControl): List<BeControl> = listOf(c) + c.children.flatMap { all(it) }
  all(control).filterIsInstance<BeCheckbox>().single().checked.set(true)
  Thread.sleep(1500)
  println(control)

  all(control).filterIsInstance<BeTextBox>().first().text.set("40")
  Thread.sleep(1500)
  println(control)

  lifetime.terminate()
  exitProcess(0)
}
