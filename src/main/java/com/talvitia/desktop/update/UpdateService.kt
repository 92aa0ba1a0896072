package com.talvitia.desktop.update

/** What the update card's coroutines drive: a check, a download and stopping that download. */
interface UpdateService {
    suspend fun checkForUpdate()

    /** @return true when the release is downloaded, verified and ready to install. */
    suspend fun downloadUpdate(): Boolean

    suspend fun cancelDownload()
}
