package com.jetbrains.rd.ide.model

/** A file path together with the side whose file system it belongs to. */
data class RemoteFileAddress(
  val localFilePath: String,
  val origin: SplitIde,
)
