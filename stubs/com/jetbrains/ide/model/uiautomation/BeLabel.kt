// Stand-in for the backend UI DSL's label: shows the text of the property it was given.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IPropertyView

class BeLabel(val text: IPropertyView<String>) : BeControl() {
  override fun content() = listOf(text.value)
}
