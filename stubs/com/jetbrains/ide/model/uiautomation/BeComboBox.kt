// Stand-in for the backend UI DSL's combo box: selects one of its items into the property it was
// given and shows the selected item as its renderer draws it.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty

class BeComboBox<T>(val selected: IProperty<T>, val items: List<T>, private val renderer: (T) -> BeControl) : BeControl() {
  override fun content() = listOf("[" + renderer(selected.value).lines().joinToString(" ") + " v]")
}
