// Stand-in for the backend UI DSL's scrollable panel around one control.
package com.jetbrains.ide.model.uiautomation

class BeScrollablePanel(val scrollbarPolicy: BeScrollbarPolicy, val content: BeControl) : BeControl() {
  override val children: List<BeControl> get() = listOf(content)

  override fun content(): List<String> = content.lines()
}
