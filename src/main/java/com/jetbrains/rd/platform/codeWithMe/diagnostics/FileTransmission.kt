package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.util.concurrent.CompletableFuture

/** Moves files between the two sides of a session. */
interface FileTransmission {
  /**
   * Unlike fetchFile, these two return futures and do not suspend.
   */
  fun sendFileAsync(fileToSend: File, request: FileTransmissionRequest): CompletableFuture<Unit>

  fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File>

  /** A local copy of the other side's file at [remoteFileSystemIndependentPath], or null when it has none. */
  suspend fun fetchFile(remoteFileSystemIndependentPath: String): File?
}
