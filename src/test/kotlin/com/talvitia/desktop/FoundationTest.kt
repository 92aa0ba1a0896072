package com.talvitia.desktop

import com.talvitia.desktop.account.JsonUtils
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.locale.pluralize
import com.talvitia.desktop.storage.DataPaths
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FoundationTest {
    @Test
    fun localizeFollowsTheCurrentLanguage() {
        LanguageManager.setLanguage(Language.EN)
        assertEquals("Continue", localize("Продолжить", "Continue"))
        LanguageManager.setLanguage(Language.RU)
        assertEquals("Продолжить", localize("Продолжить", "Continue"))
        assertEquals("22 кода", pluralize(22, "код", "кода", "кодов", "code", "codes"))
        assertEquals("11 кодов", pluralize(11L, "код", "кода", "кодов", "code", "codes"))
        assertEquals(Language.EN, Language.fromCode("en"))
        assertNull(Language.fromCode("xx"))
        assertNull(Language.fromCode(null))
    }

    @Test
    fun jsonHelpersReadOnlyWhatTheKeyHolds() {
        assertNull(JsonUtils.parseObject("[1, 2]"))
        assertNull(JsonUtils.parseObject("{broken"))
        val obj = JsonUtils.parseObject("""{"a":"x","e":"","n":5,"s":"5","b":true}""")
        assertEquals("x", JsonUtils.getString(obj, "a"))
        assertNull(JsonUtils.getString(obj, "e"))
        assertNull(JsonUtils.getString(obj, "n"))
        assertEquals(5L, JsonUtils.getLong(obj, "n"))
        assertNull(JsonUtils.getLong(obj, "s"))
        assertEquals(true, JsonUtils.getBoolean(obj, "b"))
    }

    @Test
    fun dataFoldersAreMadeUnderTheDataDirSetting() {
        val root = System.getProperty("txsd.data.dir")
        assertEquals(root, DataPaths.rootDir.toString())
        assertNull(DataPaths.prepareDataFolders())
        assertTrue(Files.isDirectory(DataPaths.csvLogsDir))
        assertTrue(Files.isDirectory(DataPaths.logsDir))
    }

    @Test
    fun buildInfoReadsAppProperties() {
        assertEquals("TXSD Desktop", BuildInfo.appName)
        assertTrue(Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(BuildInfo.appVersion))
        assertNull(BuildInfo.updateManifestUrl)
    }
}
