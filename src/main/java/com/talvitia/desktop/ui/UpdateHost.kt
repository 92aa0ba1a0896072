package com.talvitia.desktop.ui

import com.talvitia.desktop.update.UpdateService

/**
 * Update service plus the callback the download coroutines run after success.
 */
class UpdateHost(
    val target: UpdateService,
    val onClick: () -> Unit,
)
