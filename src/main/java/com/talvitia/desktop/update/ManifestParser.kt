/*
 * Turns raw update-information bytes into a ReleaseManifest, checking fields in order and throwing
 * UpdateException through fail on the first bad one. The version must be a strict release number
 * equal to the one embedded in the installer name. The download URL must be plain https on the
 * allowed host, with that name as its last path segment. Size, checksum, publish date and notes
 * are then bounded. The private JsonObject helpers return null for a missing key or a value of the
 * wrong JSON kind, so each check can end in an elvis fallback.
 */
package com.talvitia.desktop.update

import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.locale.localize
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

object ManifestParser {

    /**
     * Group 1 captures the version, e.g. "TXSD-Desktop-OnlineSetup-2.4.1-x64.exe" yields "2.4.1";
     * because matchEntire is used, no prefix or suffix is allowed.
     */
    private val INSTALLER_NAME = Regex("TXSD-Desktop-OnlineSetup-([0-9]+(?:\\.[0-9]+){1,3})-x64\\.exe")
    /**
     * Only lowercase hex matches, so an uppercase digest fails the checksum check.
     */
    private val SHA256 = Regex("[0-9a-f]{64}")

    // Any missing or malformed field is rejected.
    fun parse(bytes: ByteArray, allowedHost: String): ReleaseManifest {
        // A decoding error, a parse error and a top level that is not an object all end up as the
        // same "damaged" message.
        val root = try {
            Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        } catch (e: Exception) {
            throw UpdateException(
                localize(
                    "Сведения об обновлении повреждены.",
                    "The update information is damaged."
                )
            )
        }

        // long returns null for a quoted number, so "schema": "1" fails here just like a missing
        // field.
        if (root.long("schema") != 1L) fail(localize("неизвестная версия формата", "unknown format version"))
        if (root.string("app") != "TXSD Desktop") fail(localize("другое приложение", "a different application"))

        val version = root.string("version")
            ?.takeIf(VersionComparator::isVersion)
            ?: fail(localize("номер версии", "version number"))

        val file = root.objectAt("file") ?: fail(localize("нет файла", "no file"))
        val name = file.string("name") ?: fail(localize("имя файла", "file name"))
        val nameMatch = INSTALLER_NAME.matchEntire(name) ?: fail(localize("имя файла", "file name"))
        // This is a string comparison, not a numeric one: version "2.4" with a name containing
        // "2.4.0" is rejected.
        if (nameMatch.groupValues[1] != version) {
            fail(localize("имя файла не совпадает с версией", "the file name does not match the version"))
        }

        val urlText = file.string("url") ?: fail(localize("адрес файла", "file address"))
        val uri = try {
            URI(urlText)
        } catch (e: Exception) {
            fail(localize("адрес файла", "file address"))
        }
        val urlPath = uri.path
        // Port is part of the origin identity; the https scheme defaults to 443.
        val portOk = uri.port == -1 || uri.port == 443
        val urlOk = uri.scheme == "https" &&
            uri.host != null && uri.host.equals(allowedHost, ignoreCase = true) &&
            uri.userInfo == null && uri.query == null && uri.fragment == null && portOk &&
            urlPath != null && urlPath.substringAfterLast('/') == name && ".." !in urlPath
        if (!urlOk) {
            fail(localize("адрес файла вне разрешённого сервера", "file address outside the allowed server"))
        }

        // The range is 1 byte to 400 MiB (419430400) inclusive; zero, negative and fractional
        // values fail, since longOrNull gives null for 1.5.
        val size = file.long("size")
            ?.takeIf { it in 1..(400L * 1024 * 1024) }
            ?: fail(localize("размер файла", "file size"))

        val sha256 = file.string("sha256")
            ?.takeIf(SHA256::matches)
            ?: fail(localize("контрольная сумма", "checksum"))

        val notes = root.objectAt("notes")
        // Notes fall back from the current language code to "ru", then to empty text; a missing
        // notes object is not an error.
        val noteText = notes?.string(LanguageManager.languageCode) ?: notes?.string("ru").orEmpty()

        return ReleaseManifest(
            version = version,
            published = root.string("published").orEmpty().take(40),
            fileName = name,
            url = urlText,
            size = size,
            sha256 = sha256,
            notesRu = noteText.take(8000)
        )
    }

    private fun JsonObject.objectAt(key: String): JsonObject? = this[key] as? JsonObject
    /**
     * Types are never coerced: string accepts only quoted JSON strings, and long accepts only
     * unquoted primitives.
     */
    private fun JsonObject.string(key: String): String? =
        ((this[key] as? JsonPrimitive)?.takeIf { it.isString })?.content
    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    /**
     * Returning Nothing lets fail serve as an elvis fallback and as a catch branch that yields a
     * value.
     */
    private fun fail(detail: String): Nothing = throw UpdateException(
        localize(
            "Сведения об обновлении неверны: $detail.",
            "The update information is invalid: $detail."
        )
    )
}
