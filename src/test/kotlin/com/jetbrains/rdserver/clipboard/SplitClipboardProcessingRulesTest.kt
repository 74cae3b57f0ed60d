/*
 * Checks the round trip between AWT clipboard transferables and the ClipboardContent model. Each
 * test builds a transferable: a CompoundTransferable of a StringSelection and a one-flavour Offer
 * of files, or a bare Offer, or null. It wraps the transferable with
 * wrapClipboardTransferableIntoModel and compares the result through data-class equality. Some
 * tests then extract the model again for a given SplitIde side. Files become RemoteFileAddress
 * values tagged with the side that wrapped them, and the first and third tests show that this tag
 * decides whether extraction keeps them.
 */
package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import org.junit.jupiter.api.Test

class SplitClipboardProcessingRulesTest {
  /**
   * Serves exactly one flavour and throws UnsupportedFlavorException for any other, so a test
   * controls precisely what the wrapper can read.
   */
  private class Offer(private val flavor: DataFlavor, private val data: Any) : Transferable {
    override fun getTransferDataFlavors() = arrayOf(flavor)
    override fun isDataFlavorSupported(flavor: DataFlavor?) = flavor == this.flavor
    override fun getTransferData(flavor: DataFlavor?): Any =
      if (isDataFlavorSupported(flavor)) data else throw UnsupportedFlavorException(flavor)
  }

  private val files = listOf(File("/tmp/a.txt"), File("/tmp/dir/b.bin"))

  private fun copied() = CompoundTransferable(StringSelection("copied"), Offer(DataFlavor.javaFileListFlavor, files))

  @Test
  fun `text and local files wrap with this side's origin and extract back`() {
    val content = copied().wrapClipboardTransferableIntoModel(internal = true)
    // The expected origin is SplitIde.Client because this test leaves the host property unset,
    // unlike the test below.
    val addresses = files.map { RemoteFileAddress(it.absolutePath, SplitIde.Client) }
    assertEquals(ClipboardContent("copied", addresses, internal = true), content)

    val back = content.extractClipboardTransferableFromModel(SplitIde.Client)
    assertEquals("copied", back.getTransferData(DataFlavor.stringFlavor))
    assertEquals(addresses, back.getTransferData(remoteFileListDataFlavor))
    // a remote file list on the clipboard is taken as it is, before any local files
    assertEquals(content.copy(internal = false), back.wrapClipboardTransferableIntoModel(internal = false))
  }

  @Test
  fun `on the host the files carry the host's origin`() {
    // System properties are shared by the whole JVM, so the finally block clears this one again;
    // left set, it would tag files as Host in any test that runs later.
    System.setProperty("remote.session.host", "true")
    try {
      val content = copied().wrapClipboardTransferableIntoModel(internal = false)
      assertEquals(files.map { RemoteFileAddress(it.absolutePath, SplitIde.Host) }, content.remoteFiles)
    }
    finally {
      System.clearProperty("remote.session.host")
    }
  }

  @Test
  fun `files of the other side extract to text only`() {
    val content = ClipboardContent("text", listOf(RemoteFileAddress("/x", SplitIde.Host)), internal = false)
    // The addresses belong to the Host while extraction runs for the Client, so the file list is
    // dropped and only the text comes back.
    val back = content.extractClipboardTransferableFromModel(SplitIde.Client)
    assertIs<StringSelection>(back)
    assertEquals("text", back.getTransferData(DataFlavor.stringFlavor))
    assertFalse(back.isDataFlavorSupported(remoteFileListDataFlavor))
  }

  @Test
  fun `a transferable with no flavour read here, or none, gives empty text and no files`() {
    val image = Offer(DataFlavor.imageFlavor, Any())
    assertEquals(ClipboardContent("", emptyList(), internal = true), image.wrapClipboardTransferableIntoModel(internal = true))
    // The receiver of the extension is nullable, so a null transferable is accepted and treated
    // like one with no readable flavour.
    assertEquals(ClipboardContent("", emptyList(), internal = false), null.wrapClipboardTransferableIntoModel(internal = false))
  }
}
