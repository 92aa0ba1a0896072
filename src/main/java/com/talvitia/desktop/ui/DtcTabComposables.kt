/*
 * Holds each DTC tab button label and dialog text as a composable lambda stored in a val of a
 * singleton object, so every read returns the same instance. Each lambda emits one Text whose
 * string comes from localize, given a Russian and an English variant; most also set a color from
 * DesktopTheme. The values with a RowScope receiver fit button content slots, and the plain () ->
 * Unit values fit slots with no receiver, such as dialog titles and texts.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Compose lambda singletons used by the DTC tab: button labels and
 * dialog titles / texts.
 */
object DtcTabComposables {

    /**
     * Each property holds one Text label. The RowScope variants go into button content; their
     * bodies never read the scope.
     */
    val scanButton: @Composable RowScope.() -> Unit = {
        Text(localize("Сканировать", "Scan"))
    }

    /**
     * Both resetButton and clearButton show "Clear" in English, but they differ in the Russian
     * word and in color: this one passes no color and so keeps Text's default.
     */
    val resetButton: @Composable RowScope.() -> Unit = {
        Text(localize("Сбросить", "Clear"))
    }

    val myReportsButton: @Composable RowScope.() -> Unit = {
        Text(localize("Мои отчёты", "My reports"), color = DesktopTheme.onErrorColor)
    }

    val savePdfButton: @Composable RowScope.() -> Unit = {
        Text(localize("Сохранить PDF", "Save PDF"), color = DesktopTheme.successColor)
    }

    val copyTextButton: @Composable RowScope.() -> Unit = {
        Text(localize("Копировать текст", "Copy text"), color = DesktopTheme.onSurfaceColor)
    }

    /**
     * This is the only button label without a RowScope receiver, so it fits a slot typed () ->
     * Unit rather than a row content slot.
     */
    val saveReportButton: @Composable () -> Unit = {
        Text(localize("Сохранить отчёт", "Save report"), color = DesktopTheme.onSurfaceColor)
    }

    /**
     * The two localize results are joined with plus; the first string in each language ends with a
     * space so the sentences stay apart.
     */
    val chooseFormatText: @Composable () -> Unit = {
        Text(
            localize("Выберите формат: фирменный PDF или текст для пересылки. ", "Choose a format: branded PDF or text for sharing. ") +
                localize("Оба содержат данные автомобиля, коды с расшифровками, считанные стоп-кадры и версию приложения.", "Both contain the vehicle data, codes with descriptions, the freeze frames read and the app version."),
            color = DesktopTheme.onErrorColor,
        )
    }

    val clearButton: @Composable RowScope.() -> Unit = {
        Text(localize("Очистить", "Clear"), color = DesktopTheme.borderColor)
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(localize("Отмена", "Cancel"), color = DesktopTheme.onErrorColor)
    }

    val clearCodesPrompt: @Composable () -> Unit = {
        Text(localize("Очистить ошибки?", "Clear codes?"), color = DesktopTheme.onSurfaceColor)
    }

    /**
     * The Russian text is built from two concatenated literals before it reaches localize, while
     * the English text is a single literal.
     */
    val deleteDtcWarning: @Composable () -> Unit = {
        Text(
            localize(("Команда 04 удалит сохранённые DTC из блока управления. " + "Это действие нельзя отменить."), "Command 04 deletes the stored DTCs from the control unit. This cannot be undone."),
            color = DesktopTheme.onErrorColor,
        )
    }

    /**
     * Like cancelButton this reads "Cancel" in English, but it uses a different Russian word and
     * borderColor instead of onErrorColor.
     */
    val cancelDialogButton: @Composable RowScope.() -> Unit = {
        Text(localize("Отменить", "Cancel"), color = DesktopTheme.borderColor)
    }

    val refreshFreezeFramesButton: @Composable RowScope.() -> Unit = {
        Text(localize("Обновить стоп-кадры", "Refresh freeze frames"), color = DesktopTheme.successColor)
    }
}
