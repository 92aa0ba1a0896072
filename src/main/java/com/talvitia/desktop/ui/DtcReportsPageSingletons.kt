/*
 * Defines parameterless composable lambdas for the DTC reports page as object properties, so the
 * page reuses one instance of each. The two badges differ only in the glyph and theme colour they
 * pass to StatusDisc.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.theme.DesktopTheme

/** Shared composable content of the DTC reports page. */
object DtcReportsPageSingletons {
    val pdfLabel: @Composable () -> Unit = {
        Text(
            "PDF",
            color = DesktopTheme.onErrorColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    val successBadge: @Composable () -> Unit = {
        StatusDisc("\u2713", DesktopTheme.hintColor)
    }

    val warningBadge: @Composable () -> Unit = {
        StatusDisc("!", DesktopTheme.borderColor)
    }

    /**
     * Has no progress value, so it is indeterminate. At 22dp it is slightly larger than the
     * dialog's 20dp spinner.
     */
    val progressSpinner: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = DesktopTheme.successColor,
            strokeWidth = 2.dp
        )
    }
}
