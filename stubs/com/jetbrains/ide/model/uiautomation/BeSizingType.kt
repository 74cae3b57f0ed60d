// Stand-in for the backend UI DSL's sizing of a grid row or cell: fit its content or fill the space.
package com.jetbrains.ide.model.uiautomation

enum class BeSizingType { Fit, Fill }
