/*
 * Assembles a DtcScan from session output: trouble codes grouped by status, the first non-blank
 * calibration ID, a trimmed VIN and adapter text, and a one-line freeze-frame summary. build calls
 * codesWithStatus once per status and then buildFreezeFrame. buildFreezeFrame picks one ECU's
 * values and formats each through formatValue. cvn is always left empty.
 */
package com.talvitia.desktop.dtc

import com.talvitia.desktop.diagnostics.DtcFreezeData
import com.talvitia.desktop.diagnostics.FrozenValue
import com.talvitia.desktop.session.DtcItem
import java.util.Locale

data class DtcScan(
    val codes: List<DtcCodeItem>,
    val vin: String,
    val calid: String,
    val cvn: String,
    val adapterInfo: String,
    val freezeFrame: String,
) {
    /**
     * Builds the scan payload from the raw session output.
     */
    companion object DtcScanFactory {
        fun build(
            dtcs: List<DtcItem>,
            vin: String?,
            calids: Map<Int, List<String>>,
            adapterInfo: String?,
            freezeData: DtcFreezeData,
        ): DtcScan {
            // Codes come out as all stored, then pending, then permanent. A DtcItem whose severity
            // matches none of the three strings is dropped.
            val codes = codesWithStatus(dtcs, "stored", DtcCodeItem.CodeStatus.STORED) +
                codesWithStatus(dtcs, "pending", DtcCodeItem.CodeStatus.PENDING) +
                codesWithStatus(dtcs, "permanent", DtcCodeItem.CodeStatus.PERMANENT)

            // First non-blank calibration ID, taking ECUs in ascending key order.
            val sortedCalids = calids.toSortedMap()
            // If no ECU has a non-blank ID, calid becomes an empty string.
            val calid = sortedCalids.values.asSequence()
                .flatMap { it.asSequence() }
                .firstOrNull { it.isNotBlank() }
                .orEmpty()

            return DtcScan(
                codes = codes,
                vin = vin.orEmpty().trim(),
                calid = calid,
                cvn = "",
                adapterInfo = adapterInfo.orEmpty().trim(),
                freezeFrame = buildFreezeFrame(freezeData),
            )
        }

        /**
         * Severity must match exactly, case included. A code listed twice under one severity
         * appears once, but the same code can still appear under several statuses.
         */
        private fun codesWithStatus(
            dtcs: List<DtcItem>,
            severity: String,
            status: DtcCodeItem.CodeStatus,
        ): List<DtcCodeItem> = dtcs
            .filter { it.severity == severity }
            .map { it.code }
            .distinct()
            .sorted()
            .map { DtcCodeItem(code = it, status = status) }

        /**
         * Flattens the freeze frame into a `name: value unit; ...` line, taken from the
         * first frame and ECU (both in ascending order) that has usable values.
         */
        fun buildFreezeFrame(freezeData: DtcFreezeData): String {
            // Only the first qualifying ECU contributes. For example, if frame 0's ECU 1 has no
            // usable value and its ECU 2 has one, ECU 2's values are used and later frames are
            // ignored. With no match the list is empty, so the result is an empty string.
            val values = freezeData.frames
                .sortedBy { it.frame }
                .asSequence()
                .flatMap { frame ->
                    frame.ecus
                        .sortedBy { it.ecu }
                        .asSequence()
                        .map { ecuFrame -> ecuFrame.values }
                }
                .firstOrNull { frameValues -> frameValues.any(FrozenValue::hasUsableValue) }
                .orEmpty()
            // The chosen list is filtered again because it can still hold unusable entries. trim
            // drops the trailing space when the unit is empty.
            return values
                .filter(FrozenValue::hasUsableValue)
                .joinToString(separator = "; ") { "${it.name}: ${formatValue(it)} ${it.unit}".trim() }
        }

        private fun formatValue(value: FrozenValue): String {
            val number = value.value
            return when {
                number != null && number.isFinite() -> {
                    // Whole numbers print without decimals, e.g. 42.0 gives "42"; others get two
                    // decimals with a dot, e.g. 3.14159 gives "3.14".
                    if (number % 1.0 == 0.0) number.toLong().toString() else "%.2f".format(Locale.ROOT, number)
                }
                // A missing or non-finite number falls back to the state text, and then to a dash.
                value.state != null && value.state.isNotBlank() -> value.state
                else -> "—"
            }
        }
    }
}
