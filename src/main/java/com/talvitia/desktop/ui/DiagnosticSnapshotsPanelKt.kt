/*
 * Builds the Compose desktop panels that read and show diagnostic snapshots: ECU information,
 * freeze frames and self-test results. Each panel collects controller state flows with
 * collectAsState, so it recomposes whenever the controller publishes new data. Read buttons call
 * DiagnosticController methods, and snapshotReadControls shows the shared read progress under each
 * panel. The freeze-frame and self-test panels fill a lazy column through builder functions that
 * add header, value and placeholder items. The private helpers at the end wrap state reads and
 * writes and filter the typed frame number.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.diagnostics.DiagnosticInfoType
import com.talvitia.desktop.diagnostics.DiagnosticReadProgress
import com.talvitia.desktop.diagnostics.FreezeEcuSnapshot
import com.talvitia.desktop.diagnostics.FreezeFrameSnapshot
import com.talvitia.desktop.diagnostics.SelfTestSnapshot
import com.talvitia.desktop.diagnostics.TestStatus
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Shared read row: a read button, a cancel button and a checked/total counter, plus a status line.
 * Every panel feeds it from the same session.diagnosticReader progress.
 */
@Composable
private fun snapshotReadControls(
  session: DiagnosticController,
  kind: DiagnosticInfoType,
  connected: Boolean,
  onRead: () -> Unit,
  label: String,
) {
  // A null reader value is replaced by a fresh DiagnosticReadProgress, so the reads below never
  // need null checks.
  val progress = session.diagnosticReader.collectAsState().value ?: DiagnosticReadProgress()

  Column(
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The button checks progress.running without looking at the kind, so a read of any kind
      // disables the read buttons on every panel until it ends.
      Button(
        onClick = onRead,
        enabled = connected && !progress.running,
        colors = ButtonDefaults.buttonColors(
          containerColor = DesktopTheme.errorColor,
          contentColor = Color.White,
        ),
      ) {
        Text(label)
      }
      if (progress.running) {
        // remember(session) keeps one function reference across recompositions and only makes a
        // new one when the session changes.
        val onCancel = remember(session) { session::cancelDiagnosticRead }
        TextButton(
          onClick = onCancel,
          content = DiagnosticSnapshotsComposables.cancelButtonContent,
        )
      }
      // The counter appears only when a total is known. For example, checked 3 and total 10 show
      // "3 / 10", while a total of 0 hides the counter instead of showing "0 / 0".
      if (progress.running && progress.total > 0) {
        Text(
          text = "${progress.checked} / ${progress.total}",
          color = DesktopTheme.onErrorColor,
          fontSize = 12.sp,
        )
      }
    }
    // The status message appears only under the panel whose kind matches the running or last read,
    // so one panel's text does not show up under another.
    if (progress.kind == kind) {
      progress.message?.let { m ->
        Text(
          text = m,
          color = DesktopTheme.onErrorColor,
          fontSize = 12.sp,
        )
      }
    }
  }
}

// ------------------------------------------------------------------
// Паспорт ТС / ECU
// ------------------------------------------------------------------

@Composable
fun vehicleInfoPanel(
  session: DiagnosticController,
  connected: Boolean,
) {
  // vehicleInfo gives the ECU list and notices. ecuAddresses maps an ECU number to its CALID
  // strings and is looked up per ECU below.
  val vehicle by session.vehicleInfo.collectAsState()
  val calIds by session.ecuAddresses.collectAsState()

  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(DesktopTheme.primaryVariantColor, RoundedCornerShape(14.dp))
      .padding(18.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(
      text = localize("Паспорт ECU", "ECU information"),
      color = DesktopTheme.onSurfaceColor,
      fontSize = 18.sp,
      fontWeight = FontWeight.SemiBold,
    )
    Text(
      text = localize(
        "Идентификаторы ПО, имя блока и счётчики IUPR",
        "Software IDs, ECU name and IUPR counters",
      ),
      color = DesktopTheme.onErrorColor,
      fontSize = 12.sp,
    )
    val onRead = remember(session) { session::readVehicleInfo }
    snapshotReadControls(session, DiagnosticInfoType.VEHICLE_INFO, connected, onRead,
      localize("Прочитать паспорт", "Read information"))

    vehicle.notice?.let { n ->
      Text(
        text = n,
        color = DesktopTheme.borderColor,
        fontSize = 12.sp,
      )
    }
    // ECU numbers are printed in hex, so 2024 shows as "ECU 7E8". An ECU with no entry in calIds
    // shows no CALID lines.
    vehicle.ecus.forEach { ecu ->
      Text(
        text = String.format("ECU %X", ecu.ecu),
        color = DesktopTheme.primaryColor,
        fontWeight = FontWeight.Medium,
      )
      (calIds[ecu.ecu] ?: emptyList()).forEach { calid ->
        Text(
          text = "CALID: $calid",
          color = DesktopTheme.onSurfaceColor,
          fontSize = 12.sp,
        )
      }
      if (ecu.items.isEmpty()) {
        Text(
          text = localize("Дополнительные сведения не объявлены", "No additional information declared"),
          color = DesktopTheme.onErrorColor,
          fontSize = 12.sp,
        )
      }
      ecu.items.forEach { item ->
        val expanded = remember(ecu.ecu, item.id) { mutableStateOf(false) }
        Text(text = item.label, color = DesktopTheme.onErrorColor, fontSize = 12.sp)
        // Collapsed items show only their first four values. An item with 6 values shows 4, plus a
        // "Show all (6)" button that toggles the flag.
        val shown = if (getFlag(expanded)) item.values else item.values.take(4)
        shown.forEach { value ->
          Text(text = value, color = DesktopTheme.onSurfaceColor, fontSize = 13.sp)
        }
        if (item.values.size > 4) {
          TextButton(onClick = { toggleFlag(expanded) }) {
            Text(
              text = if (getFlag(expanded))
                localize("Свернуть", "Collapse") else localize("Показать все (${item.values.size})", "Show all (${item.values.size})"),
              color = DesktopTheme.primaryColor,
            )
          }
        }
        item.notice?.let { n ->
          Text(
            text = n,
            color = DesktopTheme.borderColor,
            fontSize = 12.sp,
          )
        }
        // The "No records" placeholder appears only when the item has neither values nor a notice
        // to explain their absence.
        if (item.values.isEmpty() && item.notice == null) {
          Text(
            text = localize("Нет записей", "No records"),
            color = DesktopTheme.disabledColor,
            fontSize = 12.sp,
          )
        }
      }
    }
  }
}

// ------------------------------------------------------------------
// Стоп-кадр / самотесты
// ------------------------------------------------------------------

@Composable
fun diagnosticSnapshotsPanel(
  modifier: Modifier,
  session: DiagnosticController,
  kind: DiagnosticInfoType,
  connected: Boolean,
) {
  val freezeFrame = session.freezeSnapshot.collectAsState()
  val selfTest = session.monitorTests.collectAsState()
  // The typed frame number is held as text that starts at "0". setNumericText filters every edit
  // before it is stored.
  val frameRequest = remember { mutableStateOf("0") }

  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(
      text = if (kind == DiagnosticInfoType.FREEZE_FRAME)
        localize("Стоп-кадр неисправности", "Freeze frame") else
        localize("Результаты самотестов", "Self-test results"),
      color = DesktopTheme.onSurfaceColor,
      fontSize = 24.sp,
      fontWeight = FontWeight.SemiBold,
    )
    Text(
      text = if (kind == DiagnosticInfoType.FREEZE_FRAME)
        localize("Сохранённые ECU условия возникновения ошибки", "Conditions stored by the ECU when the fault occurred") else
        localize(
          "Результат измерения и границы, сообщённые ECU · Mode 06 / CAN",
          "Measured result and limits reported by the ECU · Mode 06 / CAN",
        ),
      color = DesktopTheme.onErrorColor,
      fontSize = 12.sp,
    )

    // The freeze-frame kind gets a frame-number field and a frame list. Any other kind gets the
    // self-test controls, a summary and a results list.
    if (kind == DiagnosticInfoType.FREEZE_FRAME) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        val reqText = getText(frameRequest)
        TextField(
          value = reqText,
          onValueChange = { setNumericText(frameRequest, it) },
          modifier = Modifier.width(100.dp),
          label = DiagnosticSnapshotsComposables.frameLabelContent,
          singleLine = true,
          colors = TextFieldDefaults.colors(
            focusedTextColor = DesktopTheme.onSurfaceColor,
            unfocusedTextColor = DesktopTheme.onSurfaceColor,
          ),
        )
        // The lambda reads frameRequest when it is clicked, not when it is created, so remembering
        // it by session alone still sends the current text.
        val onRead = remember(session) { { readFrame(session, frameRequest) } }
        // An empty field gives null, and null in 0..255 is false, so the button stays disabled.
        // The digit filter allows up to 999, and this range check also blocks 256 to 999.
        val frameEnabled = connected && getText(frameRequest).toIntOrNull() in 0..255
        snapshotReadControls(session, kind, frameEnabled, onRead,
          localize("Прочитать кадр", "Read frame"))
      }
      getFreezeFrameState(freezeFrame).notice?.let { n ->
        Text(
          text = n,
          color = DesktopTheme.borderColor,
          fontSize = 12.sp,
        )
      }
      // weight(1f) lets the list take whatever height the Column has left below the controls.
      SubtleLazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = { freezeFrameList(freezeFrame, this) },
      )
    } else {
      val onRead = remember(session) { session::readSelfTests }
      snapshotReadControls(session, kind, connected, onRead,
        localize("Прочитать самотесты", "Read self-tests"))
      getSelfTestState(selfTest).notice?.let { n ->
        Text(
          text = n,
          color = DesktopTheme.borderColor,
          fontSize = 12.sp,
        )
      }
      val tests = getSelfTestState(selfTest).tests
      if (tests.isNotEmpty()) {
        // Statuses other than PASSED and FAILED count only toward the total. Five tests with 3
        // passed and 1 failed show "Results: 5 · within limits: 3 · out of limits: 1".
        val pass = tests.count { it.status == TestStatus.PASSED }
        val fail = tests.count { it.status == TestStatus.FAILED }
        Text(
          text = localize("Результатов: ${tests.size} · в пределах: $pass · ", "Results: ${tests.size} · within limits: $pass · ") + localize("вне пределов: $fail", "out of limits: $fail"),
          color = DesktopTheme.onErrorColor,
          fontSize = 12.sp,
        )
      }
      SubtleLazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = { selfTestResultList(selfTest, this) },
      )
    }
  }
}

/**
 * Draws one value card: name and detail stacked in a column that takes the free width, with the
 * value on the right.
 */
@Composable
internal fun drawSnapshotValue(name: String, value: String, detail: String) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(DesktopTheme.primaryVariantColor, RoundedCornerShape(10.dp))
      .padding(12.dp),
    horizontalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text = name,
        color = DesktopTheme.onSurfaceColor,
        fontSize = 13.sp,
      )
      Text(
        text = detail,
        color = DesktopTheme.disabledColor,
        fontSize = 11.sp,
      )
    }
    Text(
      text = value,
      color = DesktopTheme.onSurfaceColor,
      fontSize = 13.sp,
      fontWeight = FontWeight.Medium,
    )
  }
}

/**
 * The frame number comes from the whole snapshot, so every ECU header shows the same frame. A null
 * DTC is printed as a dash.
 */
@Composable
private fun freezeFrameHeader(
  ecu: FreezeEcuSnapshot,
  state: State<FreezeFrameSnapshot?>,
  scope: LazyItemScope,
) {
  Text(
    text = String.format(
      localize("ECU %X · кадр %d · DTC %s", "ECU %X · frame %d · DTC %s"),
      ecu.ecu,
      getFreezeFrameState(state).frame,
      ecu.dtc ?: "—",
    ),
    color = DesktopTheme.primaryColor,
    fontWeight = FontWeight.Medium,
  )
  ecu.notice?.let { n ->
    Text(
      text = n,
      color = DesktopTheme.borderColor,
      fontSize = 12.sp,
    )
  }
}

/**
 * Adds a placeholder item when there are no ECUs. For each ECU it adds a header item, then one
 * item per value, with DiagnosticSnapshotItem called with the item scope and the value's index.
 */
private fun freezeFrameList(state: State<FreezeFrameSnapshot?>, scope: LazyListScope) {
  val ecus = getFreezeFrameState(state).ecus
  if (ecus.isEmpty()) {
    scope.item(content = DiagnosticSnapshotsComposables.noSnapshotContent)
  }
  ecus.forEach { ecu ->
    scope.item { freezeFrameHeader(ecu, state, this) }
    val row = DiagnosticSnapshotItem(ecu.values)
    scope.items(ecu.values.size) { row(this, it) }
  }
}

/**
 * When there are no tests, the placeholder item is added and items(0) adds nothing after it.
 */
private fun selfTestResultList(state: State<SelfTestSnapshot>, scope: LazyListScope) {
  val tests = getSelfTestState(state).tests
  if (tests.isEmpty()) {
    scope.item(content = DiagnosticSnapshotsComposables.noResultsContent)
  }
  val row = DiagnosticTestItem(tests)
  scope.items(tests.size) { row(this, it) }
}

// ------------------------------------------------------------------
// Утилиты
// ------------------------------------------------------------------

private fun getFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}
/**
 * Flips the flag by reading it and writing its negation. Compose then recomposes every reader of
 * that state.
 */
private fun toggleFlag(state: MutableState<Boolean>) = setFlag(state, !getFlag(state))
/**
 * A null freeze-frame value becomes a default FreezeFrameSnapshot, so the header, notice and list
 * code never check for null.
 */
private fun getFreezeFrameState(state: State<FreezeFrameSnapshot?>): FreezeFrameSnapshot = state.value ?: FreezeFrameSnapshot()
private fun getSelfTestState(state: State<SelfTestSnapshot>): SelfTestSnapshot = state.value
private fun getText(state: MutableState<String>): String = state.value
private fun setText(state: MutableState<String>, text: String) {
  state.value = text
}
private fun setNumericText(state: MutableState<String>, text: String) {
  // Only edits of up to three digits are stored, and any other edit is dropped. Typing "12a" keeps
  // "12". The empty string passes the check, so the field can be cleared.
  if (text.length <= 3 && text.all { it.isDigit() }) setText(state, text)
}
/**
 * If the text does not parse as a number, for example when it is empty, the function returns
 * without sending a freeze-frame request.
 */
private fun readFrame(session: DiagnosticController, state: MutableState<String>): Unit =
  session.requestFreezeFrame(getText(state).toIntOrNull() ?: return)
