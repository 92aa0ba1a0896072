/*
 * Builds the token purchase hint as annotated text. Plain localized fragments alternate with two
 * clickable URL links. Both links use linkStyle: the theme's success color, underlined on hover.
 * buildPurchaseText sets the order: prefix, download link, connector, account link, then a closing
 * chosen by sharedBalance.
 */
package com.talvitia.desktop.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * As a getter, this builds new styles on each access, so every link reads the current
 * DesktopTheme.successColor instead of a cached one.
 */
private val linkStyle: TextLinkStyles
    get() = TextLinkStyles(
        style = SpanStyle(color = DesktopTheme.successColor),
        hoveredStyle = SpanStyle(
            color = DesktopTheme.successColor,
            textDecoration = TextDecoration.Underline,
        ),
    )

fun AnnotatedString.Builder.appendDownloadLink(text: String) {
    withLink(LinkAnnotation.Url("https://product.example/download", linkStyle)) {
        append(text)
    }
}

fun AnnotatedString.Builder.appendAccountLink(text: String) {
    // AccountUrl.buildUrl is called each time this runs, so the link target is computed per call
    // rather than stored.
    withLink(LinkAnnotation.Url(AccountUrl.buildUrl(), linkStyle)) {
        append(text)
    }
}

/**
 * Each fragment passes its Russian and English text to localize; with sharedBalance false, the
 * text ends with a bare period instead of the shared-balance sentence.
 */
fun buildPurchaseText(sharedBalance: Boolean = true): AnnotatedString = buildAnnotatedString {
    append(localize("Токены можно купить в ", "Tokens can be bought in the "))
    appendDownloadLink(localize("мобильном приложении", "mobile app"))
    append(localize(" или в ", " or in your "))
    appendAccountLink(localize("личном кабинете на сайте", "account on the website"))
    append(if (sharedBalance) localize(". Баланс общий.", ". The balance is shared.") else ".")
}
