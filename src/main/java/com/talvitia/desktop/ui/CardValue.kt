package com.talvitia.desktop.ui

/** Simple parsed value: its variants and unit. */
data class CardValue(val variants: List<String>, val unit: String)
