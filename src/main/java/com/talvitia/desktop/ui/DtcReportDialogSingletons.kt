/*
 * Defines two parameterless composable lambdas for the DTC report dialog as object properties, so
 * every caller reuses the same lambda instances and none of them holds state. The header emits its
 * texts with no container of its own, while the progress row builds its own layout. All strings
 * come from AnalysisMessages and all colours from DesktopTheme, so wording and theme changes need
 * no edits here.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.dtc.AnalysisMessages
import com.talvitia.desktop.theme.DesktopTheme

/** Shared composable content of the DTC report dialog. */
object DtcReportDialogSingletons {
    /**
     * Emits two Text calls with no wrapping layout, so they stack only when invoked inside a
     * Column and sit side by side inside a Row. The 16sp semibold title over the 13sp subtitle
     * gives the size hierarchy.
     */
    val dialogHeader: @Composable () -> Unit = {
        Text(
            AnalysisMessages.dialogTitle,
            color = DesktopTheme.onSurfaceColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            AnalysisMessages.dialogSubtitle,
            color = DesktopTheme.onErrorColor,
            fontSize = 13.sp
        )
    }

    // Spinner next to a title and a hint, shown while the report is being produced.
    val progressRow: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Passing no progress value makes this Material3 indicator indeterminate, so it keeps
            // spinning until the caller stops composing the row.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = DesktopTheme.successColor,
                strokeWidth = 2.dp
            )
            // Groups title and hint into one block, so the Row's vertical centring aligns the 20dp
            // spinner with the middle of both lines together.
            Column {
                Text(
                    AnalysisMessages.progressTitle,
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // At 12sp against the title's 14sp, the hint reads as secondary text.
                Text(
                    AnalysisMessages.progressHint,
                    color = DesktopTheme.onErrorColor,
                    fontSize = 12.sp
                )
            }
        }
    }
}
