package com.jetbrains.rd.platform.codeWithMe.delay

import com.intellij.openapi.diagnostic.Logger

object CodeWithMeLogHolder {

    val logger: Logger = Logger.getInstance(Lifetime::class.java)

}
