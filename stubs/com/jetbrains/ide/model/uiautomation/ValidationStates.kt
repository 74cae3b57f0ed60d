// Stand-in for the backend UI DSL's validation states of a control.
package com.jetbrains.ide.model.uiautomation

enum class ValidationStates { validationPassed, validationError }
