/*
 * Bundles three caller-supplied handlers so they travel as one value.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.log.SavedLog

class Callbacks(
    val onMark: (SavedLog) -> PowerLogMark,
    val onBuild: (String) -> Unit,
    val onRequest: (Int) -> Unit,
)
