/*
 * Converts clipboard contents between AWT Transferable objects and the ClipboardContent model, in
 * both directions. Outgoing, text and files are read through a flavor-checked helper, and local
 * files are tagged with the current side as origin. Incoming, only files whose origin matches the
 * caller's accepted side are kept.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.idea.AppMode
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException

@RequiresEdt
inline fun <reified T> Transferable?.extractTransferDataOfType(flavor: DataFlavor): T? {
  // Returns null instead of throwing when the transferable is absent, lacks the flavor, or fails
  // to deliver, and also when the cast to the reified T fails.
  if (this == null || !isDataFlavorSupported(flavor)) return null
  return try {
    getTransferData(flavor) as? T
  }
  catch (e: UnsupportedFlavorException) {
    null
  }
  catch (e: IOException) {
    null
  }
}

/**
 * Missing text becomes an empty string.
 */
fun Transferable?.wrapClipboardTransferableIntoModel(internal: Boolean): ClipboardContent =
  ClipboardContent(
    text = extractTransferDataOfType<String>(DataFlavor.stringFlavor) ?: "",
    remoteFiles = chooseUploadingCandidates(),
    internal = internal,
  )

private fun Transferable?.chooseUploadingCandidates(): List<RemoteFileAddress> {
  val remoteFileList = extractTransferDataOfType<List<RemoteFileAddress>>(remoteFileListDataFlavor)
  // A non-empty remote list wins; otherwise local files are used, and with neither the result is
  // empty.
  if (remoteFileList?.isNotEmpty() == true) {
    return remoteFileList
  }
  val locals = extractTransferDataOfType<List<File>>(DataFlavor.javaFileListFlavor) ?: emptyList()
  return locals.map { localFile -> localFile.absolutePath.toRemoteFileAddress() }
}

fun String.toRemoteFileAddress(): RemoteFileAddress {
  val ide = if (AppMode.isRemoteDevHost()) SplitIde.Host
  else SplitIde.Client
  return RemoteFileAddress(localFilePath = this, origin = ide)
}

fun ClipboardContent.extractClipboardTransferableFromModel(acceptableOrigin: SplitIde): Transferable {
  val transferableText = StringSelection(text)
  val transferableFiles = remoteFiles.filter { it.origin == acceptableOrigin }
  // Without matching files only the text is offered.
  if (transferableFiles.isEmpty()) {
    return transferableText
  }

  return CompoundTransferable(transferableText, RemoteFileListTransferable(transferableFiles))
}
