package com.talvitia.desktop.ui

import com.talvitia.desktop.power.Outcome
import com.talvitia.desktop.storage.DataPaths
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

// Writes the report bytes to their file and optionally opens it with the desktop handler.
internal class SaveAndOpenFileAction(
    private val index: Int,
    private val flag: Boolean,
    private val outcome: Outcome<ByteArray>,
    private val open: Boolean,
) : suspend (CoroutineScope) -> Path {
    override suspend fun invoke(scope: CoroutineScope): Path {
        val path = reportPdfPath(
            documentsDir = DataPaths.dtcReportsDir,
            sessionNum = index,
            smart = flag,
        )
        // Files.write does not create missing parent folders, and this call does nothing if the
        // folder already exists.
        java.nio.file.Files.createDirectories(path.parent)
        // outcome must be Outcome.Ok, since any other case throws here. TRUNCATE_EXISTING makes
        // sure no bytes from an older, longer file are left behind.
        java.nio.file.Files.write(path, (outcome as Outcome.Ok).value, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.TRUNCATE_EXISTING, java.nio.file.StandardOpenOption.WRITE)
        if (open) java.awt.Desktop.getDesktop().open(path.toFile())
        return path
    }
}

/**
 * Where a report PDF of request [sessionNum] is saved in [documentsDir]: the AI ("smart") analysis
 * as `TXSD_AI_DTC_<n>.pdf`, any other report as `TXSD_DTC_<n>.pdf`.
 */
internal fun reportPdfPath(documentsDir: Path, sessionNum: Int, smart: Boolean): Path =
    documentsDir.resolve(if (smart) "TXSD_AI_DTC_$sessionNum.pdf" else "TXSD_DTC_$sessionNum.pdf")
