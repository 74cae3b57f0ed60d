// Stand-in for the backend UI DSL's scroll bar policies.
package com.jetbrains.ide.model.uiautomation

enum class BeScrollbarPolicy { VERTICAL }
