/*
 * Enumerates UI labels, each pairing a Russian and an English text.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.locale.localize

// Labels with Russian and English text, resolved through localize().
internal enum class ParamLabel(
    private val russianLabel: String,
    private val englishLabel: String,
) {
    VIEW("Вид", "View"),
    VALUE("Значение", "Value"),
    COLOR("Цвет", "Colour"),
    ALERT("Порог", "Threshold"),
    FIELDS("Поля", "Fields"),
    CARD("Карточка", "Card"),
    NAME("Название", "Name");

    /**
     * With two arguments, this call resolves to the imported top-level localize, not to this
     * member.
     */
    fun localize(): String = localize(russianLabel, englishLabel)
}
