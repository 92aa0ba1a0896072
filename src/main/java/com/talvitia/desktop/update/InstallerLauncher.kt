package com.talvitia.desktop.update

import java.nio.file.Path

/** Starts a downloaded installer. */
interface InstallerLauncher {
    /**
     * Receives the path of the installer file to run.
     */
    fun launch(path: Path)
}
