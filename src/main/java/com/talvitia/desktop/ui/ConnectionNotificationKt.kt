/*
 * Shows the connection notice held in a DiagnosticController's state flow: a null notice shows
 * nothing, a Restored notice shows an inline banner that clears itself, and any other kind shows a
 * modal dialog. ConnectionNotification reads the current notice on each recomposition and picks
 * one of the two views, passing the same controller and notice to ConnectionLostDialog. The
 * buttons only call controller methods, and the only state write in this file is the timed
 * compareAndSet that clears a Restored notice.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.ConnectionNotice
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.NoticeKind
import com.talvitia.desktop.theme.DesktopTheme
import kotlinx.coroutines.delay

/**
 * Draws nothing, the banner or the dialog, depending on the notice currently held by the
 * controller.
 */
@Composable
fun ConnectionNotification(
    session: DiagnosticController,
) {
    // collectAsState recomposes this function whenever the controller publishes a new notice; a
    // null notice returns before anything is emitted, so the banner takes no space.
    val notice = session.state.collectAsState().value ?: return
    // Failed and Reconnecting notices go to the modal dialog and return, so code below runs only
    // for Restored; for example, a Reconnecting notice followed by a Restored one closes the
    // dialog and shows the banner in its place.
    if (notice.kind != NoticeKind.Restored) {
        ConnectionLostDialog(
            session = session,
            notice = notice,
        )
        return
    }
    // Clears the restored notice after ten seconds unless a newer one replaced it.
    LaunchedEffect(notice) {
        if (notice.kind == NoticeKind.Restored) {
            // The effect is keyed on the notice, so a new notice cancels this delay and starts a
            // new one, and leaving composition cancels it too.
            delay(10_000)
            // The comparison is made against the notice captured when the effect started, not
            // against whatever the state holds at recomposition.
            session.state.compareAndSet(notice, null)
        }
    }

    // This when has no else branch, so adding a NoticeKind value stops compilation until it gets
    // an accent colour here.
    val accent = when (notice.kind) {
        NoticeKind.Failed -> DesktopTheme.errorColor
        NoticeKind.Restored -> DesktopTheme.successColor
        NoticeKind.Reconnecting -> DesktopTheme.borderColor
    }

    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 26.dp, vertical = 6.dp),
        shape = RoundedCornerShape(10.dp),
        color = DesktopTheme.surfaceColor,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                StatusDot(color = accent)
                // weight(1f) gives the message the row width left after the dot, so long messages
                // wrap instead of pushing the dot aside.
                Text(
                    text = notice.message,
                    modifier = Modifier.weight(1f),
                    color = accent,
                    fontSize = 14.sp,
                )
            }
            // The detail line appears only when the notice carries one, in smaller text below the
            // message.
            notice.detail?.let { detail ->
                Text(
                    text = detail,
                    color = DesktopTheme.onErrorColor,
                    fontSize = 12.sp,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The action buttons depend on the kind; Hide calls dismissNotice so the user need
                // not wait ten seconds for the timer.
                when (notice.kind) {
                    NoticeKind.Reconnecting -> {
                        TextButton(onClick = { session.disconnect() }) {
                            Text(localize("Отключиться", "Disconnect"))
                        }
                    }
                    NoticeKind.Failed -> {
                        TextButton(onClick = { session.reconnect() }) {
                            Text(localize("Повторить", "Retry"))
                        }
                        TextButton(onClick = { session.disconnect() }) {
                            Text(localize("Отключиться", "Disconnect"))
                        }
                    }
                    NoticeKind.Restored -> {
                        TextButton(onClick = { session.dismissNotice() }) {
                            Text(localize("Скрыть", "Hide"))
                        }
                    }
                }
                // Log is added after the kind-specific buttons, whatever the kind.
                TextButton(onClick = { session.openJournal() }) {
                    Text(localize("Журнал", "Log"))
                }
            }
        }
    }
}

/**
 * Modal for non-Restored notices; failed switches both the colours and the button layout. Failed
 * gets Retry as confirm with Log and Disconnect beside it; otherwise Disconnect is the confirm
 * button and only Log sits beside it.
 */
@Composable
private fun ConnectionLostDialog(
    session: DiagnosticController,
    notice: ConnectionNotice,
) {
    val failed = notice.kind == NoticeKind.Failed

    // The dialog goes away only when the controller's state turns Restored or null and
    // ConnectionNotification stops calling this function.
    AlertDialog(
        // The dialog cannot be dismissed from outside.
        onDismissRequest = {},
        confirmButton = {
            if (failed) {
                TextButton(onClick = { session.reconnect() }) {
                    Text(localize("Повторить", "Retry"))
                }
            } else {
                TextButton(onClick = { session.disconnect() }) {
                    Text(localize("Отключиться", "Disconnect"))
                }
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { session.openJournal() }) {
                    Text(localize("Журнал", "Log"))
                }
                // Disconnect shows here only for Failed, because otherwise it is already the
                // confirm button, so it never appears twice.
                if (failed) {
                    TextButton(onClick = { session.disconnect() }) {
                        Text(localize("Отключиться", "Disconnect"))
                    }
                }
            }
        },
        title = {
            Text(localize("Нет соединения", "Connection lost"))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Dot and message share one colour: the error colour for Failed, the border
                    // colour for any other kind that reaches the dialog.
                    StatusDot(
                        color =
                            if (failed) {
                                DesktopTheme.errorColor
                            } else {
                                DesktopTheme.borderColor
                            },
                    )
                    Text(
                        text = notice.message,
                        color = if (failed) DesktopTheme.errorColor else DesktopTheme.borderColor,
                        fontSize = 14.sp,
                    )
                }
                notice.detail?.let { detail ->
                    Text(
                        text = detail,
                        color = DesktopTheme.onErrorColor,
                        fontSize = 12.sp,
                    )
                }
                // The automatic-reconnect note is shown only for notices that are not Failed; a
                // Failed notice offers Retry instead.
                if (!failed) {
                    Text(
                        text = localize(
                            "\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438. \u041e\u043a\u043d\u043e \u0437\u0430\u043a\u0440\u043e\u0435\u0442\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0441\u0432\u044f\u0437\u044c \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0441\u044f.",
                            "Reconnecting automatically. This window closes when the connection is restored.",
                        ),
                        color = DesktopTheme.onErrorColor,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        containerColor = DesktopTheme.surfaceColor,
    )
}
