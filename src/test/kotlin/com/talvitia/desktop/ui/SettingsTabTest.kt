/*
 * Checks that LanguagePicker and SettingsTab switch the texts from Russian to English and save the
 * choice. Each test confirms the save by reopening the file with a new SettingsStore and reading
 * "en". A fresh test instance, and so a fresh settings file, is made for each test.
 */
package com.talvitia.desktop.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talvitia.desktop.account.AccountManager
import com.talvitia.desktop.account.SecureStore
import com.talvitia.desktop.bugreport.BugReportClient
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.power.HttpRequest2
import com.talvitia.desktop.power.Transport
import com.talvitia.desktop.settings.SettingsStore
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SettingsTabTest {
    /**
     * The file lives in a new temporary directory, so no earlier choice is read back.
     */
    private val file = Files.createTempDirectory("settings").resolve("settings.properties")

    @Test
    fun pickerSwitchesTheTextsToEnglishAndSavesTheChoice() = runComposeUiTest {
        // Starting in Russian makes the switch to English observable.
        LanguageManager.setLanguage(Language.RU)
        val store = SettingsStore(file)
        setContent { LanguagePicker(store) }
        onNodeWithText("English").performClick()
        onNodeWithText("Continue").performClick()
        // A new store reads from disk, so this shows the choice was written and not only kept in
        // memory.
        assertEquals("en", SettingsStore(file).settings.value.language)
    }

    @Test
    fun settingsMenuSwitchesTheLanguageAndSaysUpdatesAreOffWithoutAManifest() = runComposeUiTest {
        LanguageManager.setLanguage(Language.RU)
        val store = SettingsStore(file)
        // The account has no stored values, and the bug-report transport throws if it is used.
        val account = AccountManager(null, object : SecureStore {
            override fun read(key: String): String? = null
            override fun write(key: String, value: String) = Unit
            override fun delete(key: String) = Unit
        })
        val client = BugReportClient(object : Transport {
            override fun send(request: HttpRequest2) = error("not sent")
        })
        setContent { SettingsTab(Modifier, store, account, client) }
        // The updates notice is checked in Russian before the switch and in English after it.
        onNodeWithText("Обновления отключены в этой сборке").assertExists()
        // The language menu is opened through the current language's label.
        onNodeWithText("Русский ▾").performClick()
        onNodeWithText("English").performClick()
        onNodeWithText("Updates are off in this build").assertExists()
        assertEquals("en", SettingsStore(file).settings.value.language)
    }
}
