package com.talvitia.desktop.dtc

import com.talvitia.desktop.account.JsonUtils
import com.talvitia.desktop.locale.LanguageManager

/** Loads the bundled demo DTC report. */
object DemoReportResources {

    /** One retention tier: its id, whether it applies to failed analyses, and its age limit in seconds. */
    class RetentionTier(val id: Int, val failed: Boolean, val ageSeconds: Long)

    /**
     * Tier ages: 24*60*60 = 86,400 seconds (one day) for successful analyses, and 172,800 seconds
     * (two days) for failed ones.
     */
    val retentionTiers: List<RetentionTier> = listOf(
        RetentionTier(
            2,
            failed = false,
            ageSeconds = 24 * 60 * 60,
        ),
        RetentionTier(
            1,
            failed = true,
            ageSeconds = 2 * 24 * 60 * 60,
        ),
    )

    /** Id of the first tier that applies to successful analyses. */
    private val maxAgeSeconds: Int = retentionTiers.first { !it.failed }.id

    /**
     * Uses the current language code. A missing file or a null parse result throws, while absent
     * sections become empty strings.
     */
    fun loadDemoReport(): ReportText {
        val lang = LanguageManager.languageCode
        val json = readResource("/dtc/demo-report-$lang.json").decodeToString()
        val obj = JsonUtils.parseObject(json) ?: error("demo report sections")
        return ReportText(
            description = JsonUtils.getString(obj, "description") ?: "",
            causes = JsonUtils.getString(obj, "causes") ?: "",
            recommendations = JsonUtils.getString(obj, "recommendations") ?: "",
        )
    }

    /**
     * Only the current language's PDF is tried, with no fallback language.
     */
    fun loadDemoPdf(): ByteArray {
        val lang = LanguageManager.languageCode
        return readResource("/dtc/demo-report-$lang.pdf")
    }

    /**
     * Throws IllegalStateException naming the path when the resource is absent. The stream is
     * closed after reading.
     */
    private fun readResource(path: String): ByteArray =
        checkNotNull(DemoReportResources::class.java.getResourceAsStream(path)) {
            "missing resource $path"
        }.use { it.readBytes() }
}
