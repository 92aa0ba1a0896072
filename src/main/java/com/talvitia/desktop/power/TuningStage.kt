/*
 * Defines the tuning stages with Russian and English titles and notes, plus a wire value that
 * stays the same in either language.
 */
package com.talvitia.desktop.power

import com.talvitia.desktop.locale.localize

enum class TuningStage(
    private val titleRu: String,
    private val titleEn: String,
    private val noteRu: String,
    private val noteEn: String,
    /** Wire value; never localised. */
    val wire: String,
) {
    STOCK("Сток", "Stock", "заводская прошивка и железо", "factory software and hardware", "Stock"),
    STAGE_1("Stage 1", "Stage 1", "только прошивка", "software only", "Stage 1"),
    STAGE_2("Stage 2", "Stage 2", "прошивка + впуск, выпуск, интеркулер", "software + intake, exhaust, intercooler", "Stage 2"),
    STAGE_3("Stage 3", "Stage 3", "другая турбина или компрессор", "different turbo or supercharger", "Stage 3"),
    ;

    /**
     * These getters call localize on every read instead of storing one result when the enum is
     * created.
     */
    val title get() = localize(titleRu, titleEn)
    val note get() = localize(noteRu, noteEn)
}
