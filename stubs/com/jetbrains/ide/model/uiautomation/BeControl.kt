// Stand-in for the backend UI DSL's control: a node of the control tree with its visibility, margins,
// sizes and text style. A control prints (toString) as indented text lines: the screen here.
// A hidden control prints nothing; the left margin indents a control by one space per 5 pixels.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

abstract class BeControl {
  val visible: IProperty<Boolean> = Property(true)
  var marginTop = 0
  var marginRight = 0
  var marginBottom = 0
  var marginLeft = 0
  var minSize: Int? = null
  var maxSize: Int? = null
  var fontStyle: BeFontStyle? = null

  /** The controls directly inside this one. */
  open val children: List<BeControl> get() = emptyList()

  /** The lines this control shows when visible, before its margin. */
  protected abstract fun content(): List<String>

  fun lines(): List<String> =
    if (!visible.value) emptyList() else content().map { " ".repeat(marginLeft / 5) + it }

  override fun toString(): String = lines().joinToString("\n")
}
