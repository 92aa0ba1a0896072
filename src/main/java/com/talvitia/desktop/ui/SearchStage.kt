package com.talvitia.desktop.ui

/**
 * Immutable stage record whose equality and copy cover its title, state and detail.
 */
data class SearchStage(val title: String, val state: StageState, val detail: String)
