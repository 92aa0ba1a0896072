package com.talvitia.desktop.ui

import androidx.compose.b.f.am
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Compose lambda singletons used by the DTC tab: button labels and
 * dialog titles / texts.
 */
object DtcTabComposables {

    /**
     * Each property wraps one Text label in composableLambdaInstance with a fixed integer key. The
     * same key is passed to traceEventStart, so trace entries match the lambda. The Function3
     * variants take a row or column scope receiver (am) that the body never reads.
     */
    val scanButton: Function3<am, Composer, Int, Unit> =
        composableLambdaInstance(-561319597, false) {
            // shouldExecute receives `changed and 0x11 != 16`. The mask 0x11 keeps bits 0 and 4
            // and leaves out bits 1..3, which belong to the scope argument, so a changed scope
            // alone never forces the body to run. Bit 0, `changed and 1`, is passed separately as
            // the force flag.
            onRowScope: am,
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                // traceEventStart and traceEventEnd must pair up. Both are guarded by the same
                // isTraceInProgress check, so nothing is recorded when tracing is off.
                if (isTraceInProgress()) {
                    traceEventStart(-561319597, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$-561319597.<anonymous> (DtcTab.kt:157)")
                }

                // In 262142 (binary 11_1111_1111_1111_1110) bits 1..17 are set, so only the first
                // argument, the localized text, is used. Every later argument takes its default,
                // which is why the placeholders 0L and null are never read.
                Text(localize("Сканировать", "Scan"), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // When the body is skipped, skipToGroupEnd moves the composer past this group's
                // slots. Without it, the groups that follow would read the wrong slots.
                composer.skipToGroupEnd()
            }
        } as Function3<am, Composer, Int, Unit>

    val resetButton: Function3<am, Composer, Int, Unit> =
        composableLambdaInstance(139131850, false) {
            onRowScope: am,
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(139131850, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$139131850.<anonymous> (DtcTab.kt:165)")
                }

                // The English "Clear" is the same as in clearButton, but the Russian text and the
                // colour differ, so the two stay separate lambdas.
                Text(localize("Сбросить", "Clear"), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<am, Composer, Int, Unit>

    val myReportsButton: Function3<am, Composer, Int, Unit> =
        composableLambdaInstance(585980768, false) {
            onRowScope: am,
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(585980768, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$585980768.<anonymous> (DtcTab.kt:198)")
                }

                // 262138 is 262142 minus 4, which clears bit 2. The third argument,
                // DesktopTheme.onErrorColor, is therefore used instead of the default. Any change
                // to which positional argument is supplied needs the mask changed to match.
                Text(localize("Мои отчёты", "My reports"), null, DesktopTheme.onErrorColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<am, Composer, Int, Unit>

    val savePdfButton: Function3<am, Composer, Int, Unit> =
        composableLambdaInstance(1787702555, false) {
            onColumnScope: am,
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(1787702555, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$1787702555.<anonymous> (DtcTab.kt:229)")
                }

                Text(localize("Сохранить PDF", "Save PDF"), null, DesktopTheme.successColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<am, Composer, Int, Unit>

    val copyTextButton: Function3<am, Composer, Int, Unit> =
        composableLambdaInstance(-104982055, false) {
            onColumnScope: am,
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-104982055, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$-104982055.<anonymous> (DtcTab.kt:237)")
                }

                Text(localize("Копировать текст", "Copy text"), null, DesktopTheme.onSurfaceColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<am, Composer, Int, Unit>

    val saveReportButton: Function2<Composer, Int, Unit> =
        composableLambdaInstance(887762228, false) {
            // With no scope argument the mask is 3. The body may be skipped only when `changed and
            // 3` equals 2, and bit 0 is again passed on as the force flag.
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(887762228, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$887762228.<anonymous> (DtcTab.kt:210)")
                }

                Text(localize("Сохранить отчёт", "Save report"), null, DesktopTheme.onSurfaceColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    val chooseFormatText: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2088903571, false) {
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(2088903571, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$2088903571.<anonymous> (DtcTab.kt:211)")
                }

                // Two localize results are joined with +. The first sentence in each language ends
                // with a space so the two sentences don't run together.
                Text((localize("Выберите формат: фирменный PDF или текст для пересылки. ", "Choose a format: branded PDF or text for sharing. ") + localize("Оба содержат данные автомобиля, коды с расшифровками, считанные стоп-кадры и версию приложения.", "Both contain the vehicle data, codes with descriptions, the freeze frames read and the app version.")), null, DesktopTheme.onErrorColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    val clearButton: Function3<am, Composer, Int, Unit> =
        composableLambdaInstance(1176007991, false) {
            onRowScope: am,
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(1176007991, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$1176007991.<anonymous> (DtcTab.kt:251)")
                }

                // Same English label as resetButton, drawn in DesktopTheme.borderColor instead of
                // the default colour.
                Text(localize("Очистить", "Clear"), null, DesktopTheme.borderColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<am, Composer, Int, Unit>

    val cancelButton: Function3<am, Composer, Int, Unit> =
        composableLambdaInstance(-1316823435, false) {
            onRowScope: am,
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1316823435, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$-1316823435.<anonymous> (DtcTab.kt:254)")
                }

                // cancelButton and cancelDialogButton both read "Cancel" in English, but their
                // Russian texts and colours differ.
                Text(localize("Отмена", "Cancel"), null, DesktopTheme.onErrorColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<am, Composer, Int, Unit>

    val clearCodesPrompt: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1608730896, false) {
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(1608730896, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$1608730896.<anonymous> (DtcTab.kt:245)")
                }

                Text(localize("Очистить ошибки?", "Clear codes?"), null, DesktopTheme.onSurfaceColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    val deleteDtcWarning: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1785168465, false) {
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1785168465, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$-1785168465.<anonymous> (DtcTab.kt:246)")
                }

                // The Russian text is two literals joined inside the first argument, and the first
                // literal ends with a space. The English text is a single literal.
                Text(localize(("Команда 04 удалит сохранённые DTC из блока управления. " + "Это действие нельзя отменить."), "Command 04 deletes the stored DTCs from the control unit. This cannot be undone."), null, DesktopTheme.onErrorColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function2<Composer, Int, Unit>

    val cancelDialogButton: Function3<am, Composer, Int, Unit> =
        composableLambdaInstance(1682667162, false) {
            onRowScope: am,
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(1682667162, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$1682667162.<anonymous> (DtcTab.kt:296)")
                }

                Text(localize("Отменить", "Cancel"), null, DesktopTheme.borderColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<am, Composer, Int, Unit>

    val refreshFreezeFramesButton: Function3<am, Composer, Int, Unit> =
        composableLambdaInstance(675500195, false) {
            onRowScope: am,
            composer: Composer,
            changed: Int,
        ->
            if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(675500195, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$DtcTabKt.lambda\$675500195.<anonymous> (DtcTab.kt:297)")
                }

                Text(localize("Обновить стоп-кадры", "Refresh freeze frames"), null, DesktopTheme.successColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)

                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as Function3<am, Composer, Int, Unit>
}
