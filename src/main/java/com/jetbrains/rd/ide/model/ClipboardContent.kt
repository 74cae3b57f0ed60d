package com.jetbrains.rd.ide.model

/** Clipboard contents carried between the two sides: the text and the files it names. */
data class ClipboardContent(
  val text: String,
  val remoteFiles: List<RemoteFileAddress>,
  val internal: Boolean,
)
