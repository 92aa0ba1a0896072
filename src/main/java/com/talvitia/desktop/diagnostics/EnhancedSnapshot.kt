package com.talvitia.desktop.diagnostics

/**
 * Readings that are not usable add no value keys to collectValues. A key produced by several
 * fields or readings appears only once.
 */
data class EnhancedSnapshot(
    val family: Manufacturer?,
    val running: Boolean = false,
    val checked: Int = 0,
    val total: Int = 0,
    val readings: List<DidObservation> = emptyList(),
    val notice: String? = null,
    /** Definitions that have been checked so far. */
    val checkedDefinitions: Set<String> = emptySet(),
    /** Identity of the module that answered, or null when none is known. */
    val simosIdentity: String? = null,
) {
    /** Value keys of every field of the usable readings. */
    val collectValues: Set<String>
        get() = readings
            .filter { it.usable }
            .flatMap { reading ->
                reading.definition.fields.map { field -> reading.definition.getFieldId(field) }
            }
            .toSet()
}
