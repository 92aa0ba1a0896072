/*
 * Reads JSON leniently: parsing and each typed lookup return null instead of throwing when text is
 * malformed, the root is not an object, or a field is missing or of the wrong kind. The
 * get-prefixed functions repeat the extensions, and JsonUtils wraps them again taking a nullable
 * object, so lookups can follow a failed parse.
 */
package com.talvitia.desktop.account

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

private val JSON = Json { ignoreUnknownKeys = true }

/**
 * Malformed text and valid non-object JSON such as an array both give null.
 */
internal fun parseObject(raw: String): JsonObject? =
    runCatching { JSON.parseToJsonElement(raw) as? JsonObject }.getOrNull()

/**
 * Only quoted values count: a bare 5 gives null, and so does an empty string.
 */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)
        ?.takeIf { it.isString }
        ?.content
        ?.takeIf(String::isNotEmpty)

/**
 * Quoted numbers are rejected, so "5" gives null while 5 gives 5; 5.5 also gives null.
 */
internal fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)
        ?.takeUnless { it.isString }
        ?.longOrNull

/**
 * Only unquoted true or false match; the string "true" gives null.
 */
internal fun JsonObject.boolean(key: String): Boolean? =
    (this[key] as? JsonPrimitive)
        ?.takeUnless { it.isString }
        ?.booleanOrNull

internal fun JsonObject.objectOrNull(key: String): JsonObject? =
    this[key] as? JsonObject

/**
 * Any non-null text becomes a JSON string primitive, so "42" stays a string; null becomes
 * JsonNull.
 */
internal fun parseElement(raw: String?): JsonElement =
    raw?.let { JsonPrimitive(it) } ?: JsonNull

internal fun JsonObject.getString(key: String): String? = string(key)

internal fun JsonObject.getLong(key: String): Long? = long(key)

internal fun JsonObject.getBoolean(key: String): Boolean? = boolean(key)

/** The same helpers in the object form that most callers use. */
internal object JsonUtils {
    fun parseObject(raw: String): JsonObject? = com.talvitia.desktop.account.parseObject(raw)
    fun getString(obj: JsonObject?, key: String): String? = obj?.string(key)
    fun getLong(obj: JsonObject?, key: String): Long? = obj?.long(key)
    fun getBoolean(obj: JsonObject?, key: String): Boolean? = obj?.boolean(key)
    fun getObject(obj: JsonObject?, key: String): JsonObject? = obj?.objectOrNull(key)
}
