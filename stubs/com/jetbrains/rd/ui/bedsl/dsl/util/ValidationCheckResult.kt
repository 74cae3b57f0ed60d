// Stand-in for the backend UI DSL's result of a validation rule: a state and the message to show.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

data class ValidationCheckResult(
  val message: String?,
  val tooltip: String? = null,
  val state: ValidationStates = ValidationStates.validationError,
)
