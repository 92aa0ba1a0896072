/*
 * Resolves display labels for KWP model keys such as KWP_012_3 by parsing the key with KwpNames
 * and looking the field up in the current probe data. The setters replace the provider and the
 * overrides map as whole values. formatLabel tries a non-blank override first, then the decoder's
 * localized name for the field's formula, then a generic numbered label (Russian when not
 * English). While no provider is set, every field lookup falls back.
 */
package com.talvitia.desktop.cache2

import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.locale.localize
import kotlin.text.Regex

object FieldLabels {
    /**
     * Null until set; while null, findField returns null for every key.
     */
    @Volatile private var provider: Tp20ProbeData? = null
    @Volatile private var overrides: Map<String, String> = emptyMap()
    private val GROUP_FIELD_PATTERN = Regex("^G([0-9]{3})\\.([1-9])(?: .*)?$")

    fun setProviderAndOverrides(provider: Tp20ProbeData?, overrides: Map<String, String>) {
        this.provider = provider
        this.overrides = overrides
    }

    fun setOverrides(overrides: Map<String, String>) {
        this.overrides = overrides
    }

    /**
     * Needs both a group and a field number, so a bare group key such as KWP_012 yields null.
     */
    fun findField(modelKey: String): Tp20Field? {
        val group = KwpNames.parseGroup(modelKey) ?: return null
        val fieldIndex = KwpNames.parseField(modelKey) ?: return null
        return provider?.findGroup(group)?.findFieldById(fieldIndex)
    }

    fun getFieldName(modelKey: String): String {
        // Returns the resolved field's unit, or an empty string when the key does not resolve.
        return findField(modelKey)?.unit ?: ""
    }

    fun formatLabel(modelKey: String, isEnglish: Boolean = LanguageManager.isEnglish): String {
        val userOverride = overrides[modelKey]
        if (!userOverride.isNullOrBlank()) return userOverride

        // Group-only and malformed keys are returned unchanged, so KWP_012 comes back as KWP_012.
        val fieldIndex = KwpNames.parseField(modelKey) ?: return modelKey
        val field = findField(modelKey)
        
        if (field != null) {
            return PidDecoder.localizedName(field.formula, isEnglish)
                ?: (if (isEnglish) "Field $fieldIndex" else "Поле $fieldIndex")
        }
        return if (isEnglish) "Field $fieldIndex" else "Поле $fieldIndex"
    }

    fun describeKey(modelKey: String, isEnglish: Boolean): String {
        // Field keys become e.g. "G012.3 " plus the label, group keys go to formatGroup, and
        // anything else is returned as is.
        val group = KwpNames.parseGroup(modelKey) ?: return modelKey
        val fieldIndex = KwpNames.parseField(modelKey)
        
        return if (fieldIndex != null) {
            "G${KwpNames.padGroup(group)}.$fieldIndex ${formatLabel(modelKey, isEnglish)}"
        } else {
            formatGroup(group)
        }
    }

    fun formatGroup(group: Int): String {
        return "${localize("Группа ", "Group ")}${KwpNames.padGroup(group)}"
    }

    fun listValueNames(): List<String> {
        // Concatenates the VALUE-kind field keys of every group in stored order; empty when no
        // provider is set.
        return provider?.groups?.flatMap { it.valueLabels } ?: emptyList()
    }
}
