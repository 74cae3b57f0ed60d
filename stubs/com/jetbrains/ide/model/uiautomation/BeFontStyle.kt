// Stand-in for the backend UI DSL's font styles.
package com.jetbrains.ide.model.uiautomation

enum class BeFontStyle { MONOSPACE }
