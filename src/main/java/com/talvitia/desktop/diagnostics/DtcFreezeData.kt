/*
 * Holds freeze-frame snapshots along with reading and checked flags and a session notice. It turns
 * them into per-code frame lists and status text for display. framesFor and statusText only read
 * this state. withValuesCopied and withPartialNotice return new instances, and withPartialNotice
 * also ends a read by clearing reading and setting checked.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.locale.localize

data class DtcFreezeData(
    val frames: List<FreezeFrameSnapshot> = emptyList(),
    val reading: Boolean = false,
    val checked: Boolean = false,
    val notice: String? = null,
    val automatic: Boolean = false,
) {
    /**
     * Snapshots are ordered by frame number. An ECU entry is kept only if it matches both the ECU
     * and the code and has at least one usable value. Each match carries its snapshot's frame
     * number and read time.
     */
    fun framesFor(ecuId: Int, dtc: String): List<DtcFreezeFrame> =
        frames
            .sortedBy { it.frame }
            .flatMap { snapshot ->
                snapshot.ecus
                    .filter { it.ecu == ecuId && it.dtc == dtc && it.values.any { value -> value.hasUsableValue } }
                    .map { DtcFreezeFrame(snapshot.frame, it, snapshot.readAt) }
            }

    fun statusText(ecuId: Int, dtc: String): String? {
        val ecus = frames.flatMap { it.ecus }.filter { it.ecu == ecuId }
        val hasDtcEcus = ecus.filter { it.dtc == dtc }
        // Branch order sets priority: usable values suppress any status (null), then an ongoing
        // read, then a matching frame without usable values, then a frame for another code, then
        // confirmed absence, and last the session notice or the checked flag.
        return when {
            hasDtcEcus.any { ecu -> ecu.values.any { value -> value.hasUsableValue } } -> null
            reading -> localize("Считываем стоп-кадры…", "Reading freeze frames…")
            hasDtcEcus.isNotEmpty() -> hasDtcEcus.firstNotNullOfOrNull { it.notice }
                ?: localize("Кадр получен, значения не подтверждены", "Frame received, values not confirmed")
            ecus.any { it.dtc != null } -> localize(
                "Полученный стоп-кадр ЭБУ относится к другому коду",
                "The ECU freeze frame received belongs to a different code",
            )
            ecus.any { it.absenceConfirmed } -> localize(
                "Сохранённого стоп-кадра нет",
                "No stored freeze frame",
            )
            else -> notice ?: if (checked)
                localize("Стоп-кадр не подтверждён", "Freeze frame not confirmed")
            else
                localize("Стоп-кадр ещё не проверен", "Freeze frame not checked yet")
        }
    }

    // Copies every ECU's value list so the result no longer shares them with this instance.
    fun withValuesCopied(): DtcFreezeData = copy(frames = frames.map { frame ->
        frame.copy(ecus = frame.ecus.map { it.copy(values = it.values.toList()) })
    })

    /**
     * Only incomplete ECU entries that still carry the in-progress notice, in either language, get
     * the new notice. A null notice falls back to a partial-data message.
     */
    fun withPartialNotice(notice: String? = this.notice): DtcFreezeData = copy(
        frames = frames.map { snapshot ->
        snapshot.copy(ecus = snapshot.ecus.map { ecu ->
            if (
                !ecu.complete &&
                ecu.notice in setOf("Чтение продолжается", "Reading continues")
            ) {
                ecu.copy(
                    notice = notice ?: localize("Получены частичные данные", "Partial data received"),
                )
            } else ecu
        })
        },
        reading = false,
        checked = true,
        notice = notice,
    )
}
