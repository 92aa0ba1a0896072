/*
 * Records how a single ECU answered a permanent-code read and turns that outcome into one
 * localized status line. The outcome alone chooses the text, while codeCount and nrc only fill in
 * details for the READ and NEGATIVE_RESPONSE cases.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.locale.localize

data class PermanentDtcEcuStatus(
    val outcome: EcuOutcome,
    val physical: Boolean = false,
    val codeCount: Int? = null,
    val nrc: Int? = null,
) {
    /**
     * True for exactly two outcomes, READ and UNSUPPORTED; every other outcome gives false.
     */
    val isReadOrUnsupported: Boolean
        get() = outcome == EcuOutcome.READ || outcome == EcuOutcome.UNSUPPORTED

    val description: String
        get() = when (outcome) {
            // A count of exactly zero gets the confirmed-empty text; any other count, such as 3,
            // is shown as "Codes read: 3".
            EcuOutcome.READ -> if (codeCount == 0) {
                localize("Кодов нет — подтверждено", "No codes — confirmed")
            } else {
                localize("Прочитано кодов: $codeCount", "Codes read: $codeCount")
            }
            EcuOutcome.UNSUPPORTED -> localize("ECU сообщил: сервис не поддерживается", "The ECU reported: service not supported")
            EcuOutcome.CONDITIONS_NOT_CORRECT -> localize("Условия чтения не выполнены", "Reading conditions not met")
            // A missing nrc is formatted as 0, so the text ends in 00; an nrc of 0x22 shows as 22.
            EcuOutcome.NEGATIVE_RESPONSE -> localize("Отрицательный ответ NRC %02X", "Negative response NRC %02X").format(nrc ?: 0)
            EcuOutcome.MALFORMED_RESPONSE -> localize("Некорректный ответ ECU", "Invalid ECU response")
            EcuOutcome.NO_RESPONSE -> localize("Нет ответа; возможно, сервис не поддерживается", "No response; the service may not be supported")
            EcuOutcome.PENDING_TIMEOUT -> localize("ECU запросил ожидание; окончательный ответ не получен", "The ECU asked to wait; no final response received")
            EcuOutcome.NOT_CHECKED -> localize("Адресный опрос не выполнен: исчерпан лимит времени", "Addressed request not performed: time limit reached")
        }
}
