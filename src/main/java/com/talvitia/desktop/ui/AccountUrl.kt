package com.talvitia.desktop.ui

import com.talvitia.desktop.locale.LanguageManager

object AccountUrl {
    // Account page URL with the current language code appended.
    fun buildUrl(): String = "https://vendor.example/account?lang=${LanguageManager.languageCode}"
}
