package com.jetbrains.rd.platform.codeWithMe.controlCenter

import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * A tab of the Control Center: the host shows it for a project when it is available,
 * with the control it builds for the lifetime of the opened tab.
 */
interface ControlCenterTabsCustomization {
  /**
   * Asked per project; when false, the tab is not offered for that project.
   */
  fun isAvailable(project: Project): Boolean

  /**
   * Builds a new control for each opening; it should not outlive lifetime.
   */
  fun getControl(lifetime: Lifetime, project: Project): BeControl
}
