/*
 * Holds one scanned measuring group and its kept fields. valueLabels lists the model keys of
 * VALUE-kind fields, and findFieldById matches on the 1-based raw index.
 */
package com.talvitia.desktop.cache2

data class Tp20Group(
    val number: Int,
    val fields: List<Tp20Field>
) {
    val kwpName: String
        get() = KwpNames.formatKwp(number)

    val valueLabels: List<String>
        get() = fields
            .filter { it.kind == PidDecoder.Kind.VALUE }
            .map { KwpNames.formatField(number, it.index) }

    fun findFieldById(id: Int): Tp20Field? {
        return fields.find { it.index == id }
    }
}
