package com.talvitia.desktop.update

import java.nio.file.Path

/** Starts the installer silently, working in the installer's own folder. */
object ProcessInstallerLauncher : InstallerLauncher {

    private val ARGS = listOf(
        "/SILENT",
        "/NORESTART",
        "/SUPPRESSMSGBOXES",
        "/relaunch=1"
    )

    override fun launch(path: Path) {
        // The installer is started directly with the fixed switches; start does not wait for it to
        // finish.
        ProcessBuilder(listOf(path.toString()) + ARGS)
            .directory(path.parent.toFile())
            .start()
    }
}
