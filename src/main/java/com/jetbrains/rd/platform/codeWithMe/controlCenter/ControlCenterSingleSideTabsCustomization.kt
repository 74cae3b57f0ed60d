package com.jetbrains.rd.platform.codeWithMe.controlCenter

import com.intellij.openapi.extensions.ExtensionPointName

/**
 * An interface to be used by clients which provide their own tabs in Control Center for CWM.
 * To enable it, please, register the implementation.
 */
interface ControlCenterSingleSideTabsCustomization : ControlCenterTabsCustomization {

  companion object {
    @JvmStatic
    val EP_NAME: ExtensionPointName<ControlCenterSingleSideTabsCustomization> =
      ExtensionPointName("com.jetbrains.rd.platform.codeWithMe.controlCenterSingleSideTabsCustomization")
  }
}
