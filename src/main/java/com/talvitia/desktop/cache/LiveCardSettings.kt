/*
 * Holds the display settings of one live card and converts them to and from a compact JSON object.
 * toJson writes only the fields that differ from the defaults, under short keys such as "dec",
 * "fg", "mm" and "he". fromJson reads the same keys and falls back to each default when a key is
 * missing or unreadable, so renaming a key on only one side silently resets that setting on load.
 * Alert bounds pass through parseAlert and alertToJson, and both turn non-finite values into 0.0.
 */
package com.talvitia.desktop.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

data class LiveCardSettings(
    val title: String? = null,
    val unit: String? = null,
    val decimals: Int? = null,
    val color: Long? = null,
    val colorTarget: SurfaceRole = SurfaceRole.BORDER,
    val valueColor: Long? = null,
    val size: LayoutMode = LayoutMode.NORMAL,
    val alert: CardAlert? = null,
    val layout: ElementKind = ElementKind.TABLE,
    val minMax: Boolean = true,
    val hideEmpty: Boolean = true,
    val hideSpeeds: Boolean = false,
    val hiddenFields: Set<Int> = emptySet(),
    val showHidden: Boolean = false,
    val collapsed: Boolean = false,
) {
    /**
     * Uses data class equality with DEFAULT, so every field, including hiddenFields, must match
     * for this to be true.
     */
    val isDefault: Boolean get() = this == DEFAULT

    // Only values that differ from the defaults are written.
    fun toJson() = buildJsonObject {
        title?.let { put("title", it) }
        unit?.let { put("unit", it) }
        decimals?.let { put("dec", it) }
        color?.let { put("color", it) }
        // Enums are stored by constant name, so renaming a constant makes older stored values
        // unreadable, and they load as the default.
        if (colorTarget != SurfaceRole.BORDER) put("target", colorTarget.name)
        valueColor?.let { put("fg", it) }
        if (size != LayoutMode.NORMAL) put("size", size.name)
        alert?.let { a ->
            put("alert", buildJsonObject {
                // Once an alert exists, all of its fields are written, unlike the top-level
                // fields, which are skipped when they equal their defaults.
                put("on", a.enabled)
                put("unit", a.unit)
                put("above", alertToJson(a.above))
                put("below", alertToJson(a.below))
                put("hl", a.highlight.name)
                put("sound", a.sound)
            })
        }
        if (layout != ElementKind.TABLE) put("layout", layout.name)
        // Flags whose default is true are written only as false, and flags whose default is false
        // are written only as true.
        if (!minMax) put("mm", false)
        if (!hideEmpty) put("he", false)
        if (hideSpeeds) put("hs", true)
        if (hiddenFields.isNotEmpty())
            // Sorting makes the same set always produce the same array, so equal settings give
            // equal JSON.
            put("hidden", buildJsonArray { hiddenFields.sorted().forEach { add(it) } })
        if (showHidden) put("show", true)
        if (collapsed) put("collapsed", true)
    }

    companion object {
        val DEFAULT = LiveCardSettings()

        // Returns null when the object cannot be read as card settings.
        fun fromJson(json: JsonObject): LiveCardSettings? = runCatching {
            fun str(key: String): String? =
                json[key]?.jsonPrimitive?.contentOrNull
            fun bool(key: String, default: Boolean) =
                json[key]?.jsonPrimitive?.booleanOrNull ?: default

            // Reading also normalises values. A blank title becomes null and a long one is cut to
            // 32 characters. "dec": 5 clamps to 2. Unknown enum names take the default. In
            // "hidden", non-integers and numbers outside 1..9 are dropped, so [0, 3, "x", 12]
            // becomes {3}.
            LiveCardSettings(
                title = str("title")?.trim()?.takeIf { it.isNotEmpty() }?.take(32),
                unit = str("unit"),
                decimals = json["dec"]?.jsonPrimitive?.intOrNull?.coerceIn(0, 2),
                color = json["color"]?.jsonPrimitive?.longOrNull,
                colorTarget = str("target")?.let { runCatching { SurfaceRole.valueOf(it) }.getOrNull() }
                    ?: SurfaceRole.BORDER,
                valueColor = json["fg"]?.jsonPrimitive?.longOrNull,
                size = str("size")?.let { runCatching { LayoutMode.valueOf(it) }.getOrNull() }
                    ?: LayoutMode.NORMAL,
                alert = (json["alert"] as? JsonObject)?.let { a ->
                    CardAlert(
                        enabled = a["on"]?.jsonPrimitive?.booleanOrNull ?: false,
                        unit = a["unit"]?.jsonPrimitive?.contentOrNull ?: "",
                        above = parseAlert(a["above"]),
                        below = parseAlert(a["below"]),
                        highlight = a["hl"]?.jsonPrimitive?.contentOrNull
                            ?.let { runCatching { Highlight.valueOf(it) }.getOrNull() }
                            ?: Highlight.CELL,
                        sound = a["sound"]?.jsonPrimitive?.booleanOrNull ?: false,
                    )
                },
                layout = str("layout")?.let { runCatching { ElementKind.valueOf(it) }.getOrNull() }
                    ?: ElementKind.TABLE,
                minMax = bool("mm", true),
                hideEmpty = bool("he", true),
                hideSpeeds = bool("hs", false),
                hiddenFields = json["hidden"]?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.intOrNull }
                    ?.filter { it in 1..9 }
                    ?.toSet() ?: emptySet(),
                showHidden = bool("show", false),
                collapsed = bool("collapsed", false),
            )
        }.getOrNull()

        /**
         * A missing or non-object bound gives CardBound(), and within an object, a missing "on"
         * reads as false and a missing or non-finite "value" reads as 0.0.
         */
        private fun parseAlert(element: JsonElement?): CardBound {
            val json = element as? JsonObject ?: return CardBound()
            return CardBound(
                json["on"]?.jsonPrimitive?.booleanOrNull ?: false,
                json["value"]?.jsonPrimitive?.doubleOrNull?.takeIf { it.isFinite() } ?: 0.0,
            )
        }

        private fun alertToJson(b: CardBound) = buildJsonObject {
            put("on", b.on)
            // JSON has no literal for NaN or infinity, so these are written as 0.0, which matches
            // what parseAlert would produce on reading them.
            put("value", if (b.value.isFinite()) b.value else 0.0)
        }
    }
}
