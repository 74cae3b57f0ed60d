// Stand-in for the far end's answer to fetchFile (the sending side of a shared session), beside SessionFarEnd.
package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmission
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.util.UUID

/** The file at the asked path goes out through [transmission] under a new request; a path with no file gets null. */
fun FileTransmissionModel.answerFetchFile(transmission: FileTransmission) {
  fetchFile.set { path ->
    val file = File(path)
    if (!file.isFile) null
    else FileTransmissionRequest(file.name, UUID.randomUUID().toString()).also { transmission.sendFileAsync(file, it) }
  }
}
