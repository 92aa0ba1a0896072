/*
 * Opens a path in the platform file manager, opens a directory, or puts a file on the system
 * clipboard as a file list. On Windows, revealInFileManager runs Explorer with the file selected.
 * Elsewhere it uses java.awt.Desktop to open the file's parent folder. When no file manager or
 * display is available, each method throws IllegalStateException with a short message for the
 * caller to report.
 */
package com.talvitia.desktop.log

import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.nio.file.Files
import java.nio.file.Path

object FileOpener {
    fun revealInFileManager(path: Path) {
        if (System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) {
            // The "/select," argument followed by the path makes Explorer open the containing
            // folder with this file highlighted.
            ProcessBuilder("explorer.exe", "/select,", path.toString()).start()
        } else if (Desktop.isDesktopSupported()) {
            // Desktop cannot select a single file, so the parent directory is opened instead.
            Desktop.getDesktop().open(path.parent.toFile())
        } else {
            error("The file manager is unavailable.")
        }
    }

    fun openDirectory(path: Path) {
        // Creating the directory first means open is never handed a missing folder;
        // createDirectories does nothing when the directory already exists.
        Files.createDirectories(path)
        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().open(path.toFile())
        } else {
            error("The file manager is unavailable.")
        }
    }

    fun copyToClipboard(path: Path) {
        // Without a display there is no clipboard; the caller reports this like any failure.
        check(!GraphicsEnvironment.isHeadless()) { "The clipboard is unavailable." }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(
            FileListTransferable(path),
            null,
        )
    }

    /**
     * Offers the one path only as javaFileListFlavor, the standard flavor for a list of
     * java.io.File objects.
     */
    private class FileListTransferable(
        private val path: Path,
    ) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.javaFileListFlavor)

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean =
            flavor == DataFlavor.javaFileListFlavor

        override fun getTransferData(flavor: DataFlavor): Any {
            // Following the Transferable contract, any flavor other than the advertised one is
            // rejected with UnsupportedFlavorException.
            if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
            return listOf(path.toFile())
        }
    }
}
