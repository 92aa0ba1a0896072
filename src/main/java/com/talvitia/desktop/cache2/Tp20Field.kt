/*
 * One field of a measurement group, stored and restored by Tp20Cache.
 */
package com.talvitia.desktop.cache2

data class Tp20Field(
    val index: Int,
    val formula: Int,
    val kind: PidDecoder.Kind,
    val unit: String,
    val sample: Double?,
    val text: String?,
)
