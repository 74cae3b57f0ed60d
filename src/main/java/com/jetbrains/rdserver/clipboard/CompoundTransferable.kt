package com.jetbrains.rdserver.clipboard

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/** Offers the flavours of all [parts]; each flavour is read from the first part that has it. */
class CompoundTransferable(private vararg val parts: Transferable) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> =
    parts.flatMap { it.transferDataFlavors.asList() }.distinct().toTypedArray()

  override fun isDataFlavorSupported(flavor: DataFlavor?): Boolean = parts.any { it.isDataFlavorSupported(flavor) }

  override fun getTransferData(flavor: DataFlavor?): Any =
    (parts.firstOrNull { it.isDataFlavorSupported(flavor) } ?: throw UnsupportedFlavorException(flavor)).getTransferData(flavor)
}
