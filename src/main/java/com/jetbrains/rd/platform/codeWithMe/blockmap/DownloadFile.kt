package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.util.concurrent.RecursiveTask

/** Downloads one file of the release; the result is its bytes. */
class DownloadFile(private val name: String, private val releaseGetter: ReleaseGetter) : RecursiveTask<ByteArray>() {
    /**
     * Holds the whole file in memory. A failure is rethrown to whoever joins the task.
     */
    override fun compute(): ByteArray = releaseGetter.get(name)
}
