/*
 * Holds the log tab's fixed labels and icons as composable lambdas kept in vals of one object.
 * Each lambda is created once, when the object is first used, so every call site reuses the same
 * instance. The ones with a RowScope receiver fit row-content slots such as Material3 button
 * content.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/** Неизменяемые composable-лямбды вкладки логов. */
object MyLogsTabComposables {

    /**
     * Fixed English hint at 14 sp that does not go through localize.
     */
    val searchHintLambda: @Composable () -> Unit = {
        Text(
            text = "Search by name or VIN",
            fontSize = 14.sp
        )
    }

    /**
     * The DesktopTheme color is read each time the lambda runs during composition, not when the
     * object is created.
     */
    val dismissButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = "Dismiss",
            color = DesktopTheme.onErrorColor,
            fontSize = 12.sp
        )
    }

    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = DesktopTheme.onErrorColor,
        )
    }

    val csvSuffixLambda: @Composable () -> Unit = {
        Text(
            text = ".csv",
            color = DesktopTheme.onErrorColor,
        )
    }

    /**
     * Uses the same icon as logActionsLambda, but at 18 dp instead of 22 dp.
     */
    val folderActionsLambda: @Composable () -> Unit = {
        Icon(
            imageVector = AppIcons.moreActionsIcon,
            contentDescription = "Folder actions",
            modifier = Modifier.size(18.dp),
            tint = DesktopTheme.onErrorColor
        )
    }

    val renameFolderLambda: @Composable () -> Unit = {
        Text(
            text = "Rename Folder",
        )
    }

    val deleteFolderLambda: @Composable () -> Unit = {
        Text(
            text = "Delete Folder",
            color = DesktopTheme.onPrimaryColor,
        )
    }

    /**
     * Unlike the fixed English labels, this and openLambda pass a Russian and an English string to
     * localize, which chooses the text.
     */
    val buildGraphLambda: @Composable RowScope.() -> Unit = {
        Text(localize("Построить график", "Build graph"))
    }

    val openLambda: @Composable RowScope.() -> Unit = {
        Text(localize("Открыть", "Open"))
    }

    val logActionsLambda: @Composable () -> Unit = {
        Icon(
            imageVector = AppIcons.moreActionsIcon,
            contentDescription = "Log actions",
            modifier = Modifier.size(22.dp),
            tint = DesktopTheme.onErrorColor
        )
    }

    /**
     * Shows only a label and takes no action.
     */
    val recordingInProgressLambda: @Composable () -> Unit = {
        Text(
            text = "Recording in progress",
            color = DesktopTheme.onErrorColor,
        )
    }

    val renameLambda: @Composable () -> Unit = {
        Text(
            text = "Rename",
        )
    }

    val moveToFolderLambda: @Composable () -> Unit = {
        Text(
            text = "Move to Folder",
        )
    }

    val showInExplorerLambda: @Composable () -> Unit = {
        Text(
            text = "Show in Explorer",
        )
    }

    /**
     * Like the other menu labels here, it uses no color, so Text's default applies.
     */
    val copyFileLambda: @Composable () -> Unit = {
        Text(
            text = "Copy File",
        )
    }
}
