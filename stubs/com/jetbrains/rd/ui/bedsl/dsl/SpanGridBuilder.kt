// Stand-in for the backend UI DSL's grid builder: starts rows with a child and adds children to the last row.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeSizingType

open class SpanGridBuilder internal constructor() {
  internal val rows = ArrayList<BeGrid.Row>()

  fun newRowChild(rowSizing: BeSizingType, sizing: BeSizingType, span: Int, child: () -> BeControl) {
    rows.add(BeGrid.Row(rowSizing, mutableListOf(BeGrid.Cell(child(), sizing, span))))
  }

  fun existingRowChild(sizing: BeSizingType, span: Int, child: () -> BeControl) {
    val cell = BeGrid.Cell(child(), sizing, span)
    rows.lastOrNull()?.cells?.add(cell) ?: rows.add(BeGrid.Row(null, mutableListOf(cell)))
  }
}
