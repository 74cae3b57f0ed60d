// Stand-in for the backend UI DSL's control modifiers: margins, sizes, text style and validation.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime

fun <T : BeControl> T.withMargin(top: Int = 0, right: Int = 0, bottom: Int = 0, left: Int = 0): T = apply {
  marginTop = top; marginRight = right; marginBottom = bottom; marginLeft = left
}

fun <T : BeControl> T.withMinSize(size: Int): T = apply { minSize = size }

fun <T : BeControl> T.withMaxSize(size: Int): T = apply { maxSize = size }

fun <T : BeControl> T.withCustomTextStyle(style: BeFontStyle): T = apply { fontStyle = style }

/** Checks the text with [rule] now and whenever it changes, while [lifetime] lasts. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  text.advise(lifetime) { validationResult.set(rule(it)) }
}
