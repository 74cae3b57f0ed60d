// Stand-in for the backend UI DSL's panel builders: a vertical grid and a scrollable panel.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy

fun verticalGrid(id: String? = null, init: VerticalGridBuilder.() -> Unit): BeGrid =
  BeGrid(id, VerticalGridBuilder().apply(init).rows)

fun scrollablePanel(scrollbarPolicy: BeScrollbarPolicy, content: () -> BeControl): BeScrollablePanel =
  BeScrollablePanel(scrollbarPolicy, content())
