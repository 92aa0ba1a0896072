/*
 * Renders the paid-features tab: a header line, an account balance card, and then every catalog
 * feature grouped under its section, with sections that have no features left out. PaidFeaturesTab
 * holds one `now` instant and passes it to every card, so all cards work out their entitlement
 * status from the same clock. A launched effect moves that clock forward when a feature expiry
 * passes. Each PaidFeatureCard gets its status and expiry date from AccountState and keeps its own
 * saved preview toggle. AccountBalanceCard picks one of four messages from the configured flag and
 * the identity, and uses tokensText for the balance.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.account.AccountIdentity
import com.talvitia.desktop.account.AccountState
import com.talvitia.desktop.account.Availability
import com.talvitia.desktop.account.EntitlementStatus
import com.talvitia.desktop.settings.FeatureSection
import com.talvitia.desktop.settings.PaidFeature
import com.talvitia.desktop.settings.PaidFeatureCatalog
import com.talvitia.desktop.theme.DesktopTheme
import com.talvitia.desktop.locale.localize
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

@Composable
fun PaidFeaturesTab(
    modifier: Modifier,
    account: AccountState,
    onAccount: () -> Unit = {},
) {
    // This is the single clock shared by all cards. It is a remembered state, so setting it
    // recomposes the cards and makes featureStatus run again with the new time.
    var now by remember { mutableStateOf(Instant.now()) }
    val identity = account.identity
    val expirations = account.featureExpirations
    // The effect is keyed on identity and the expiry map. A sign-in change or a new map cancels
    // the running loop and starts a fresh one, which first resets `now` to the current time.
    LaunchedEffect(identity, expirations) {
        // Refreshes `now` at the next feature expiry, waiting at most one minute at a time.
        now = Instant.now()
        // The loop checks account.identity again on each pass instead of using the captured value,
        // so it ends at the first pass that finds the user not signed in.
        while (account.identity is AccountIdentity.SignedIn) {
            // Picks the earliest expiry that is still after `now`. If there is none, the loop
            // breaks and the coroutine finishes instead of waiting with nothing to wait for.
            val scheduled = account.featureExpirations.values
                .filter { it.isAfter(now) }
                .minOrNull() ?: break
            // Example: an expiry 90 s away gives 90000 ms, which is capped to 60000. After that
            // wait the next pass finds 30000 ms left. A gap under 1 ms truncates to 0 and is
            // raised to 1, so each pass still waits before reading the clock.
            val delayMillis = Duration.between(now, scheduled).toMillis().coerceIn(1L, 60_000L)
            delay(delayMillis)
            // Once `now` reaches an expiry, the filter above drops that expiry on the next pass.
            // So each expiry moves the clock forward once and is not picked again.
            now = Instant.now()
        }
    }
    SubtleScrollColumn(
        modifier,
        Modifier.padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            localize(
                ru = "Дополнительные функции за токены аккаунта",
                en = "Extra features for account tokens",
            ),
            color = DesktopTheme.onSurfaceColor,
            fontSize = 12.sp,
        )
        AccountBalanceCard(account = account, onAccount = onAccount)
        // Sections appear in the declaration order of the FeatureSection enum. Within a section,
        // features keep their order in the catalog.
        FeatureSection.entries.forEach { section ->
            val sectionFeatures = PaidFeatureCatalog.features.filter { it.section == section }
            if (sectionFeatures.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        section.title,
                        color = DesktopTheme.primaryVariantColor,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // key(feature.id) ties each card's remembered state, such as the preview
                    // toggle, to the feature id rather than to its position. An open preview
                    // therefore stays with its feature if the list shifts.
                    sectionFeatures.forEach { feature ->
                        key(feature.id) {
                            PaidFeatureCard(feature = feature, account = account, now = now)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PaidFeatureCard(feature: PaidFeature, account: AccountState, now: Instant) {
    // The preview starts collapsed. rememberSaveable keeps the toggle when the card's state is
    // saved and restored, not only across recompositions.
    var preview by rememberSaveable { mutableStateOf(false) }
    // The status uses the tab's shared `now`, so a card changes from ACTIVE to EXPIRED on the
    // recomposition after the effect moves `now` past that feature's expiry.
    val status = account.featureStatus(feature.id, now)
    val expiresAt = account.featureExpirations[feature.id]
    // The expiry is formatted in the system time zone as a two-digit day and month and a
    // four-digit year. Both the ACTIVE and EXPIRED texts below use this same string.
    val activeUntil = expiresAt?.atZone(ZoneId.systemDefault())?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DesktopTheme.surfaceColor, RoundedCornerShape(14.dp))
            .border(1.dp, DesktopTheme.borderColor.copy(alpha = 0.24f), RoundedCornerShape(14.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                AppIcons.paidFeatureIcon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = DesktopTheme.borderColor,
            )
            Text(
                feature.title,
                color = DesktopTheme.primaryVariantColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                localize(ru = "ПЛАТНО", en = "PAID"),
                modifier = Modifier
                    .background(DesktopTheme.borderColor.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
                color = DesktopTheme.borderColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(feature.description, color = DesktopTheme.onSurfaceColor, fontSize = 13.sp)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                AppIcons.tokensIcon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = DesktopTheme.borderColor,
            )
            Text(
                localize(ru = "${feature.tokens} токенов", en = "${feature.tokens} tokens"),
                color = DesktopTheme.primaryVariantColor,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                localize(
                    ru = "· доступ на ${feature.years} год",
                    en = "· access for ${feature.years} year",
                ),
                color = DesktopTheme.onSurfaceColor,
                fontSize = 13.sp,
            )
        }
        // The `when` covers all three EntitlementStatus values, and each value shows its own line
        // in its own color.
        when (status) {
            EntitlementStatus.ACTIVE -> Text(
                localize(ru = "Активно до $activeUntil", en = "Active until $activeUntil"),
                color = DesktopTheme.primaryColor,
                fontSize = 12.sp,
            )
            EntitlementStatus.EXPIRED -> Text(
                localize(ru = "Срок доступа закончился $activeUntil", en = "Access expired $activeUntil"),
                color = DesktopTheme.borderColor,
                fontSize = 12.sp,
            )
            EntitlementStatus.UNAVAILABLE -> Text(
                localize(
                    ru = "Предпросмотр доступен · активация скоро",
                    en = "Preview available · activation coming soon",
                ),
                color = DesktopTheme.onSurfaceColor,
                fontSize = 12.sp,
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The button only flips the local preview flag, and its label shows the action that
            // the next click will take.
            OutlinedButton(onClick = { preview = !preview }) {
                Text(
                    if (preview) localize(ru = "Скрыть предпросмотр", en = "Hide preview")
                    else localize(ru = "Предпросмотр", en = "Preview"),
                )
            }
            // This button is created with enabled = false for every status. Only its label
            // changes: ACTIVE says access is active, while EXPIRED and UNAVAILABLE show the token
            // price as a renew or unlock label.
            Button(onClick = {}, enabled = false) {
                Text(
                    when (status) {
                        EntitlementStatus.ACTIVE -> localize(ru = "Доступ активен", en = "Access active")
                        EntitlementStatus.EXPIRED -> localize(ru = "Продлить · ${feature.tokens} токенов", en = "Renew · ${feature.tokens} tokens")
                        EntitlementStatus.UNAVAILABLE -> localize(ru = "Разблокировать · ${feature.tokens} токенов", en = "Unlock · ${feature.tokens} tokens")
                    },
                )
            }
        }
        Text(
            localize(
                ru = "Активация за токены будет добавлена в следующих версиях; предпросмотр уже работает.",
                en = "Activation for tokens will be added in later versions; the preview already works.",
            ),
            color = DesktopTheme.onSurfaceColor,
            fontSize = 11.sp,
        )
        // The divider appears for any feature with the preview open. The GraphBackgroundSettings
        // panel appears only for the feature with this one id, so other features show just the
        // divider.
        if (preview) {
            HorizontalDivider(color = DesktopTheme.dividerColor)
            if (feature.id == "custom_graph_background") {
                GraphBackgroundSettings()
            }
        }
    }
}

/**
 * Shows the token balance or the sign-in state in a row, with an optional account button at the
 * end. The middle column takes the remaining width through weight(1f).
 */
@Composable
private fun AccountBalanceCard(account: AccountState, onAccount: () -> Unit) {
    val identity = account.identity
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DesktopTheme.surfaceColor, RoundedCornerShape(14.dp))
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            AppIcons.tokensIcon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = DesktopTheme.borderColor,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The configured flag is checked first, so a build without account support shows its
            // message whatever the identity is. After that come signed in, loading, and finally
            // the signed-out prompt.
            if (!account.configured) {
                Text(
                    localize(ru = "Аккаунт недоступен в этой сборке", en = "Account unavailable in this build"),
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 13.sp,
                )
            } else if (identity is AccountIdentity.SignedIn) {
                val tokens = tokensText(account)
                Text(
                    localize(ru = "Доступно токенов: $tokens", en = "Tokens available: $tokens"),
                    color = DesktopTheme.primaryVariantColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A stale balance replaces the purchase text with a note that the last known value
                // is shown. The note is wrapped in AnnotatedString so both branches give Text the
                // same type.
                Text(
                    if (account.balanceStale) {
                        AnnotatedString(
                            localize(
                                ru = "Баланс не обновлён: показан последний известный",
                                en = "Balance not refreshed: the last known value is shown",
                            ),
                        )
                    } else {
                        buildPurchaseText()
                    },
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 11.sp,
                )
            } else if (identity == AccountIdentity.Loading) {
                Text(
                    localize(ru = "Проверяем вход…", en = "Checking sign-in…"),
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 13.sp,
                )
            } else {
                Text(
                    localize(
                        ru = "Войдите в аккаунт, чтобы видеть баланс токенов",
                        en = "Sign in to see your token balance",
                    ),
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 13.sp,
                )
            }
        }
        // The button is left out when accounts are not configured. It is disabled while the
        // identity is Loading, and its label is Account when signed in and Sign in otherwise.
        if (account.configured) {
            OutlinedButton(onClick = onAccount, enabled = identity != AccountIdentity.Loading) {
                Text(
                    if (identity is AccountIdentity.SignedIn)
                        localize(ru = "Аккаунт", en = "Account")
                    else localize(ru = "Войти", en = "Sign in"),
                )
            }
        }
    }
}

/** The balance as the cards show it; AccountHeader shows it the same way. */
internal fun tokensText(account: AccountState): String =
    when (val availability = account.effectiveTokens) {
        is Availability.Available -> availability.amount.toString()
        // Loading shows an ellipsis. Any other case that is not Available falls through to a dash,
        // so the balance text is never empty.
        Availability.Loading -> "…"
        else -> "—"
    }
