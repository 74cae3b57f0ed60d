package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.RemoteFileAddress
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/** The flavour under which a list of [RemoteFileAddress] travels on the clipboard. */
val remoteFileListDataFlavor: DataFlavor = DataFlavor("application/x-remote-file-list; class=java.util.List", "Remote file list")

/** Offers a list of remote files under [remoteFileListDataFlavor]. */
class RemoteFileListTransferable(private val files: List<RemoteFileAddress>) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(remoteFileListDataFlavor)

  override fun isDataFlavorSupported(flavor: DataFlavor?): Boolean = flavor == remoteFileListDataFlavor

  override fun getTransferData(flavor: DataFlavor?): Any {
    if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
    return files
  }
}

private const val FORBIDDEN_FILE_NAME_CHARS = "/\\:*?\"<>|"

/** Makes one segment of a file name received from the other side safe to use in a local file name. */
fun sanitiseRemoteFileNameSegment(segment: String): String {
  // Characters below space and the path or reserved characters all become '_', so "a/b" turns into
  // "a_b" and cannot add a directory level.
  val safe = segment.map { if (it < ' ' || it in FORBIDDEN_FILE_NAME_CHARS) '_' else it }.joinToString("")
  // A segment of only dots, such as "..", becomes "__", so it cannot mean the current or parent
  // directory. An empty segment stays empty.
  return if (safe.isNotEmpty() && safe.all { it == '.' }) "_".repeat(safe.length) else safe
}
