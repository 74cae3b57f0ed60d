// Stand-in for the backend UI DSL's vertical grid builder: one control per row.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeSizingType

class VerticalGridBuilder internal constructor() : SpanGridBuilder() {
  fun row(child: () -> BeControl) {
    rows.add(BeGrid.Row(null, mutableListOf(BeGrid.Cell(child(), BeSizingType.Fill, 1))))
  }
}
