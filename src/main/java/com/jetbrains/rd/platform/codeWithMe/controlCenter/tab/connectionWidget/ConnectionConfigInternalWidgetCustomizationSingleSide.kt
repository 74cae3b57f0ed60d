package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.jetbrains.rd.platform.codeWithMe.controlCenter.ControlCenterSingleSideTabsCustomization

/**
 * The Control Center tab with the internal connection settings, shown on one side of the connection.
 */
interface ConnectionConfigInternalWidgetCustomizationSingleSide : ControlCenterSingleSideTabsCustomization
