// Stand-in for the backend UI DSL's text box: edits the property it was given and shows the message
// of a failed validation after the text.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult: IProperty<ValidationCheckResult?> = Property(null)

  override fun content(): List<String> {
    val failed = validationResult.value?.takeIf { it.state != ValidationStates.validationPassed }
    return listOf("|${text.value}|" + (failed?.let { " (!) ${it.message}" } ?: ""))
  }
}
