// Stand-in for the backend UI DSL's grid: rows of cells. A row whose cells show one line each
// prints as one line, its cells a space apart and its columns aligned with the grid's other such rows.
package com.jetbrains.ide.model.uiautomation

class BeGrid(val id: String?, val rows: List<Row>) : BeControl() {
  class Cell(val control: BeControl, val sizing: BeSizingType, val span: Int)
  class Row(val sizing: BeSizingType?, val cells: MutableList<Cell>)

  override val children: List<BeControl> get() = rows.flatMap { row -> row.cells.map { it.control } }

  override fun content(): List<String> {
    val rendered = rows.map { row -> row.cells.map { it.control.lines() } }
    val widths = IntArray(rendered.maxOfOrNull { it.size } ?: 0)
    rendered.filter { row -> row.size > 1 && row.all { it.size <= 1 } }.forEach { row ->
      row.forEachIndexed { i, lines -> widths[i] = maxOf(widths[i], lines.firstOrNull()?.length ?: 0) }
    }
    return rendered.flatMap { row ->
      when {
        row.all { it.isEmpty() } -> emptyList()
        row.all { it.size <= 1 } ->
          listOf(row.mapIndexed { i, lines -> (lines.firstOrNull() ?: "").padEnd(if (i < row.lastIndex) widths[i] else 0) }
                   .joinToString(" ").trimEnd())
        else -> row.flatten()
      }
    }
  }
}
