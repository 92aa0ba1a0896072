/*
 * Pairs a DID definition with one of its fields to build display labels.
 */
package com.talvitia.desktop.diagnostics

data class EnhancedSignal(
    val definition: EnhancedDid,
    val field: EnhancedField,
) {
    /**
     * Returns whatever definition.getFieldId gives for this field; no bytes are decoded here.
     */
    fun formatValue(): String = definition.getFieldId(field)

    /**
     * Family's string form, a middle dot, then the untranslated field name.
     */
    val label: String get() = "${definition.profile.family} · ${this.field.name}"

    /** Like [label], but with the field's [EnhancedField.displayName]. */
    val labelEn: String get() = "${definition.profile.family} · ${this.field.displayName}"
}
