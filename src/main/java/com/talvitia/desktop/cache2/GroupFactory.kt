/*
 * Builds a Tp20Group from one group's raw fields, dropping those that decode as EMPTY while each
 * kept field retains its 1-based raw position as index.
 */
package com.talvitia.desktop.cache2

fun buildGroup(number: Int, raw: List<ResponseParser.RawField>): Tp20Group {
    val fields = raw.mapIndexedNotNull { i, r ->
        val d = PidDecoder.decode(r)
        if (d.kind == PidDecoder.Kind.EMPTY) null
        else Tp20Field(
            index = i + 1,
            formula = r.formula,
            kind = d.kind,
            unit = d.unit,
            sample = d.value,
            text = d.text
        )
    }
    return Tp20Group(number, fields)
}
