package com.jetbrains.rd.platform.codeWithMe.blockmap

/** The release to rebuild: the base URL its files and chunks are served under. */
class DesiredVersion(val baseUrl: String)
