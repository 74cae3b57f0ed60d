// Stand-in for the backend UI DSL's check box: bound to the property it was given.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty

class BeCheckbox(val text: String, val checked: IProperty<Boolean>) : BeControl() {
  override fun content() = listOf((if (checked.value) "[x] " else "[ ] ") + text)
}
