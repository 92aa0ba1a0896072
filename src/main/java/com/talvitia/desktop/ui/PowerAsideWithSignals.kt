/*
 * Draws the recording section of the power side panel inside a 320dp aside shell: two hint lines,
 * a Start or Stop button, the list of signal readings and any recording error. The panel keeps no
 * state of its own; recordingId alone chooses both the second hint and the button, live supplies
 * the readings, and clicks leave only through onStartRecording and onStopRecording. When live is
 * null, every reading taken from it is null too.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.session.PowerRunLive
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.RecordingStatus
import com.talvitia.desktop.log.SavedLog
import com.talvitia.desktop.theme.DesktopTheme
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The zone is attached so the pattern can format Instant values, which carry no zone of their own,
 * in the machine's local time.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())

/**
 * Side panel for power runs. A null recordingId means nothing is being recorded. Otherwise it is
 * the id of the run in progress, and that run is matched against the saved run ids.
 */
@Composable
internal fun PowerAside(
    runs: List<SavedLog>,
    logState: LogState,
    recordingId: String?,
    live: PowerRunLive?,
    recordingError: String?,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onRunSelected: (SavedLog) -> Unit,
    onAllLogs: () -> Unit,
    onOpenRequest: (Int) -> Unit,
    onBuildGraph: (SavedLog) -> Unit,
    modifier: Modifier = Modifier,
) = asideShell(width = 320.dp, modifier = modifier, contentSpacing = Arrangement.spacedBy(10.dp)) {
    PowerSection("Замер") {
        Text(localize("Запись на основе логов TXSD Exchange.", "Recording is based on TXSD Exchange logs."), color = Color.White.copy(alpha = 0.62f), fontSize = 11.sp, lineHeight = 15.sp)
        // The second hint is chosen by the same recordingId test as the button below, so the hint
        // and the button always switch together.
        Text(
            if (recordingId == null) localize("Старт ждёт подключения к Exchange.", "Start waits for Exchange connection.") else localize("Запись идёт без лимитов времени.", "Recording has no time limits."),
            color = Color.White.copy(alpha = 0.46f),
            fontSize = 10.sp,
            lineHeight = 14.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Start and Stop are mutually exclusive and keyed only on recordingId, so a recording
        // error does not bring back the Start button.
        if (recordingId == null) {
            // Resting elevation is 8dp, and the pressed, focused and hovered states drop it to 0.
            // The shadow modifier tints its glow with hintColor, the same colour as the fill.
            Button(onClick = onStartRecording, modifier = Modifier.fillMaxWidth().height(40.dp).shadow(8.dp, MaterialTheme.shapes.extraLarge, ambientColor = DesktopTheme.hintColor, spotColor = DesktopTheme.hintColor), shape = MaterialTheme.shapes.extraLarge, colors = ButtonDefaults.buttonColors(containerColor = DesktopTheme.hintColor, contentColor = MaterialTheme.colorScheme.onPrimary), elevation = ButtonDefaults.buttonElevation(8.dp, pressedElevation = 0.dp, focusedElevation = 0.dp, hoveredElevation = 0.dp)) { Text("Начать замер", fontWeight = DesktopTheme.EmphasisWeight, fontSize = 12.sp, letterSpacing = 0.7.sp) }
        } else {
            // Matches Start's size, shape and elevation, but the fill and shadow use borderColor
            // and the text is black, which tells the two states apart.
            Button(onClick = onStopRecording, modifier = Modifier.fillMaxWidth().height(40.dp).shadow(8.dp, MaterialTheme.shapes.extraLarge, ambientColor = DesktopTheme.borderColor, spotColor = DesktopTheme.borderColor), shape = MaterialTheme.shapes.extraLarge, colors = ButtonDefaults.buttonColors(containerColor = DesktopTheme.borderColor, contentColor = Color.Black), elevation = ButtonDefaults.buttonElevation(8.dp, pressedElevation = 0.dp, focusedElevation = 0.dp, hoveredElevation = 0.dp)) { Text("Остановить", fontWeight = DesktopTheme.EmphasisWeight, fontSize = 12.sp, letterSpacing = 0.7.sp) }
        }
        Spacer(Modifier.height(10.dp))
        Text("Данные для CSV", color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp)
        Spacer(Modifier.height(8.dp))
        Spacer(Modifier.height(5.dp))
        // Each reading goes through live?., so before the first live sample, or with no run, every
        // row here receives null. Units are passed as they stand, and DP1 AFR has an empty unit.
        powerSignalRow("TT lambda", live?.lambda, "λ")
        powerSignalRow("DP1 AFR", live?.afr1, "")
        powerSignalRow("DP2", live?.dp2Bar, "bar")
        powerSignalRow("BPS Pressure", live?.bpsBar, "bar")
        powerSignalRow("BPS Load Ref", live?.bpsTorqueNm, "N-m")
        powerSignalRow("Ignition Timing", live?.ignitionTimingDeg, "deg")
        powerSignalRow("Mass airflow", live?.airflowKgh, "kg/h")
        // These four rows always get a literal null, so they never show a live value, whatever
        // live holds.
        powerSignalRow("Engine speed", null, "rpm")
        powerSignalRow("Torque", null, "N-m")
        powerSignalRow("Actual gear", null, "gear")
        powerSignalRow("Min filling time", null, "ms")
        // isNullOrBlank lets the compiler smart-cast recordingError to non-null inside the branch.
        if (!recordingError.isNullOrBlank()) Text(recordingError, color = DesktopTheme.onErrorColor, fontSize = 10.sp, lineHeight = 14.sp)
    }
    // Sits outside PowerSection, so it adds space after the whole section inside the shell, not
    // inside the section.
    Spacer(Modifier.height(6.dp))
}
