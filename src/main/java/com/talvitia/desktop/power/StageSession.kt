package com.talvitia.desktop.power

/**
 * The power services the ui shares: the local store, the request channel and its request list.
 * onUnauthorized defaults to a no-op.
 */
class StageSession(
    val reportStore: PowerStore,
    val channel: FileUploader,

    val onUnauthorized: suspend () -> Unit = {},
) {
    val liveReports: PowerRequestsViewModel = PowerRequestsViewModel(channel)
}
