package com.talvitia.desktop.settings

import com.talvitia.desktop.locale.localize

/**
 * An optional capability that can be enabled with tokens for a number of years.
 * It belongs to exactly one functional section.
 */
data class PaidFeature(
    val id: String,
    private val titleRu: String,
    private val titleEn: String,
    private val descriptionRu: String,
    private val descriptionEn: String,
    val section: FeatureSection,
    val tokens: Int,
    val years: Int,
) {
    /**
     * Computed on each read rather than stored, so localize is consulted at the time of access.
     */
    val title: String get() = localize(titleRu, titleEn)
    /**
     * Same rule as title: nothing is cached, and each read calls localize again.
     */
    val description: String get() = localize(descriptionRu, descriptionEn)
}
