package com.talvitia.desktop.locale

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/** The interface languages; [code] is what settings store as app.language. */
enum class Language(val code: String, val title: String, val displayName: String, val locale: Locale) {
    RU("ru", "Русский", "Русский", Locale.forLanguageTag("ru-RU")),
    EN("en", "English", "English", Locale.ENGLISH);

    companion object {
        /** Unknown or missing codes give null. */
        fun fromCode(code: String?): Language? = entries.firstOrNull { it.code.equals(code?.trim(), ignoreCase = true) }

        /** The system language when it is one of ours, else English. */
        fun detect(): Language = fromCode(Locale.getDefault().language) ?: EN
    }
}

/** The current interface language, held as Compose snapshot state so texts recompose at once. */
object LanguageManager {
    private var current: Language by mutableStateOf(Language.RU)

    @get:JvmName("currentLanguage")
    val language: Language get() = current

    fun getLanguage(): Language = current

    fun setLanguage(value: Language) {
        current = value
    }

    val languageCode: String get() = language.code

    fun currentLanguageCode(): String = languageCode

    @get:JvmName("englishActive")
    val isEnglish: Boolean get() = language == Language.EN

    fun isEnglish(): Boolean = isEnglish

    val locale: Locale get() = language.locale
}

/** Picks the text for the current language. */
fun localize(ru: String, en: String): String = if (LanguageManager.isEnglish) en else ru

/** "n word", with the Russian form chosen among one/few/many and the English among one/many. */
fun pluralize(n: Long, ruOne: String, ruFew: String, ruMany: String, enOne: String, enMany: String): String {
    val word = if (LanguageManager.isEnglish) {
        if (n == 1L || n == -1L) enOne else enMany
    } else {
        val abs = kotlin.math.abs(n)
        val mod100 = abs % 100
        val mod10 = abs % 10
        when {
            mod100 in 11..14 -> ruMany
            mod10 == 1L -> ruOne
            mod10 in 2..4 -> ruFew
            else -> ruMany
        }
    }
    return "$n $word"
}

fun pluralize(n: Int, ruOne: String, ruFew: String, ruMany: String, enOne: String, enMany: String): String =
    pluralize(n.toLong(), ruOne, ruFew, ruMany, enOne, enMany)
