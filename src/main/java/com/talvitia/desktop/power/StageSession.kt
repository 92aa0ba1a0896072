package com.talvitia.desktop.power

/**
 * third defaults to a selector on this same transport; fourth defaults to a no-op.
 */
class StageSession(
    val first:PowerStore,
    val second:Tp20Transport,

    val third: CacheSelector = CacheSelector(second),
    val fourth: suspend () -> Unit = {},
)
