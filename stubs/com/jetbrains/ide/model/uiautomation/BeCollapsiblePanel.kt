// Stand-in for the backend UI DSL's collapsible panel: a title, and the content below it while expanded.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

class BeCollapsiblePanel(val title: String, val content: BeControl, expanded: Boolean) : BeControl() {
  val isExpanded: IProperty<Boolean> = Property(expanded)

  override val children: List<BeControl> get() = listOf(content)

  override fun content(): List<String> =
    if (isExpanded.value) listOf("[-] $title") + content.lines().map { "  $it" } else listOf("[+] $title")
}
