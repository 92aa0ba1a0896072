/*
 * Collects the car, mileage and symptom for a scan's codes, then runs the paid analysis in two
 * steps. Clicking Run snapshots the form into pendingReport, which opens the cost dialog;
 * confirming clears it, sets busy and launches submitAnalysis on the form's coroutine scope.
 * Success stores a notice in analysis, which an effect hands to onSubmitted; failure stores the
 * message in analysisError. runId is shared across sends of one draft, and only submitAnalysis
 * moves it on. The car is read from the VIN cache when a scan opens and written back when Run is
 * clicked.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.BuildInfo
import com.talvitia.desktop.account.AccountIdentity
import com.talvitia.desktop.account.AccountState
import com.talvitia.desktop.dtc.AnalysisMessages
import com.talvitia.desktop.dtc.CarCache
import com.talvitia.desktop.dtc.DtcAnalysisRepository
import com.talvitia.desktop.dtc.DtcAnalysisRequest
import com.talvitia.desktop.dtc.DtcCar
import com.talvitia.desktop.dtc.DtcSampleData
import com.talvitia.desktop.dtc.DtcScan
import com.talvitia.desktop.dtc.FuelType
import com.talvitia.desktop.dtc.RunResult
import com.talvitia.desktop.dtc.SyncConfig
import com.talvitia.desktop.dtc.TransmissionType
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.power.PowerRunId
import com.talvitia.desktop.theme.DesktopTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The request form of the paid AI analysis: the scan's codes, the car (from the VIN cache, then
 * the VIN decode) and the symptom. Running it needs a signed-in account and the cost confirmed;
 * the server decides the payment and every refusal shows its message. Demo mode sends nothing.
 */
@Composable
fun DtcReportForm(
    modifier: Modifier,
    draft: DtcScan,
    demo: Boolean,
    account: AccountState,
    config: SyncConfig,
    onBack: () -> Unit,
    onAccount: () -> Unit,
    onSubmitted: (String) -> Unit,
    onReports: () -> Unit,
) {
    // DemoAnalyses answers every submit with its fixed id and sends nothing, so the rest of the
    // flow runs unchanged in demo mode.
    val repository = if (demo) DemoAnalyses else config.repository
    // Keyed on draft and demo, so a new scan or a switch of mode drops the edited car; demo starts
    // from the sample vehicle, otherwise from a blank car that the effect below fills.
    val car = remember(draft, demo) { mutableStateOf(if (demo) DtcSampleData.sampleVehicle else DtcCar()) }
    // Keyed on draft only, so switching demo mode keeps typed mileage.
    var mileage by remember(draft) { mutableStateOf("") }
    var problem by remember(draft, demo) { mutableStateOf(if (demo) DtcSampleData.getSymptomDescription() else "") }
    // The idempotency key of this analysis: every send from this form carries it.
    val runId = remember(draft) { mutableStateOf(PowerRunId()) }
    // Non-null while the confirm dialog is open; it holds the request exactly as it was when Run
    // was clicked.
    val pendingReport = remember { mutableStateOf<DtcAnalysisRequest?>(null) }
    val busy = remember { mutableStateOf(false) }
    // These four are not keyed on draft, so they outlive a change of scan while the form stays
    // composed.
    val analysis = remember { mutableStateOf<String?>(null) }
    val analysisError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Without an entitlement the dialog quotes 2 tokens; the value only feeds the confirm text and
    // never goes into the request.
    val cost = account.entitlement?.dtcCost ?: 2L

    // Restarts, cancelling the previous run, whenever the scan or the mode changes.
    LaunchedEffect(draft, demo) {
        // Demo keeps the sample vehicle and touches neither the cache nor the VIN decode.
        if (demo) return@LaunchedEffect
        // The cached car first; the VIN decode only fills what is still blank.
        car.value = car.value.fromRecord(withContext(Dispatchers.IO) { loadCar(config, draft) })
        // The decode is only fetched when the cached car still misses something; a null result
        // leaves the car as loaded.
        if (!car.value.isComplete()) {
            config.repository.fetchResult(draft.vin)?.let { car.value = car.value.mergeWith(DtcCar.fromCarInfo(it)) }
        }
    }
    // Keyed on the notice text, so onSubmitted runs once per new notice and not on every
    // recomposition.
    analysis.value?.let { notice -> LaunchedEffect(notice) { onSubmitted(notice) } }

    // Reads the state at call time and trims every typed field; a null gearbox is sent as an empty
    // string and enum choices as lower-case names.
    fun request() = DtcAnalysisRequest(
        runId = runId.value,
        codes = draft.codes,
        vin = draft.vin,
        calid = draft.calid,
        cvn = draft.cvn,
        appVersion = BuildInfo.appVersion,
        adapterInfo = draft.adapterInfo,
        model = car.value.model.trim(),
        engine = car.value.engine.trim(),
        power = car.value.power.trim(),
        fuel = car.value.fuel.name.lowercase(),
        transmission = car.value.gearbox?.name?.lowercase().orEmpty(),
        year = car.value.year.trim(),
        mileage = mileage.trim(),
        problem = problem.trim(),
        freezeFrame = draft.freezeFrame,
        lang = LanguageManager.languageCode,
    )

    SubtleScrollColumn(modifier, Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PowerLink("← DTC", onClick = onBack)
        DtcReportDialogSingletons.dialogHeader()
        Text(AnalysisMessages.scanCodeCount(draft.codes.size), color = DesktopTheme.onSurfaceColor, fontSize = 14.sp)
        // Each code is followed by its status's wire form in parentheses, codes separated by three
        // spaces.
        Text(
            draft.codes.joinToString("   ") { "${it.code} (${it.status.wire})" },
            color = DesktopTheme.onSurfaceColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The VIN line is left out entirely when the scan has none.
        if (draft.vin.isNotBlank()) Text("VIN ${draft.vin}", color = DesktopTheme.onErrorColor, fontSize = 12.sp)
        Column(Modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // DtcCar is replaced by a copy with one field changed, so the MutableState sees a new
            // value and recomposes.
            FormField(localize("Марка и модель", "Make and model"), car.value.model) { car.value = car.value.copy(model = it) }
            FormField(localize("Двигатель", "Engine"), car.value.engine) { car.value = car.value.copy(engine = it) }
            FormField(localize("Мощность, л. с.", "Power, hp"), car.value.power) { car.value = car.value.copy(power = it) }
            FormField(localize("Год выпуска", "Year"), car.value.year) { car.value = car.value.copy(year = it) }
            FormField(localize("Пробег, км", "Mileage, km"), mileage) { mileage = it }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The fuel list holds no null, and a null pick would keep the current fuel, since
                // the car's fuel cannot be empty.
                Picker(localize("Топливо", "Fuel"), car.value.fuel, FuelType.entries, { it?.displayName() }) {
                    car.value = car.value.copy(fuel = it ?: car.value.fuel)
                }
                // A leading null lets the gearbox be cleared back to not specified.
                Picker(localize("Коробка передач", "Gearbox"), car.value.gearbox, listOf(null) + TransmissionType.entries, { it?.displayName() }) {
                    car.value = car.value.copy(gearbox = it)
                }
            }
            OutlinedTextField(
                problem,
                { problem = it },
                Modifier.fillMaxWidth(),
                label = { Text(localize("Что происходит с машиной", "What the car does")) },
                placeholder = DtcAnalysisFormComposables.notesHintContent,
                minLines = 3,
                colors = accountTextFieldColors(),
            )
        }
        // Stays until the next Run click clears it.
        analysisError.value?.let { Text(it, color = DesktopTheme.dividerColor, fontSize = 13.sp) }
        if (busy.value) DtcReportDialogSingletons.progressRow()
        // Demo mode skips sign-in; otherwise only a signed-in identity gets the Run button.
        if (!demo && account.identity !is AccountIdentity.SignedIn) {
            // The sign-in step: the analysis is run only from an account.
            Text(AnalysisMessages.signInToRunAnalysis(), color = DesktopTheme.onSurfaceColor, fontSize = 14.sp)
            PowerButton(localize("Войти", "Sign in"), primary = true, onClick = onAccount)
        } else {
            // Needs an idle form, a complete car and at least one code; mileage and symptom may be
            // empty.
            PowerButton(
                localize("Запустить анализ", "Run the analysis"),
                primary = true,
                enabled = !busy.value && car.value.isComplete() && draft.codes.isNotEmpty(),
                onClick = {
                    analysisError.value = null
                    // The car the analysis is run for is kept for this VIN's next report.
                    if (!demo) scope.launch { withContext(Dispatchers.IO) { saveStateCar(config, draft, car) } }
                    pendingReport.value = request()
                },
            )
        }
        PowerLink(localize("Мои отчёты", "My reports"), onClick = onReports)
    }

    // Dismissing or cancelling only clears pendingReport, so nothing is sent and runId stays as it
    // was.
    pendingReport.value?.let { report ->
        AlertDialog(
            onDismissRequest = { pendingReport.value = null },
            title = { Text(AnalysisMessages.dialogTitle) },
            text = {
                Text(
                    if (demo) {
                        localize("Демо-режим: будет показан пример отчёта, токены не списываются.", "Demo mode: a sample report is shown and no tokens are charged.")
                    } else {
                        localize("Анализ стоит ${tokensLabel(cost)}. Запустить?", "The analysis costs ${tokensLabel(cost)}. Run it?")
                    },
                )
            },
            confirmButton = {
                AnalysisConfirmButton(scope, repository, report, pendingReport, busy, analysis, analysisError, runId)
            },
            dismissButton = {
                TextButton(onClick = { pendingReport.value = null }) { Text(localize("Отмена", "Cancel")) }
            },
        )
    }
}

// Confirms the paid analysis and runs it in the background.
@Composable
private fun AnalysisConfirmButton(
    scope: CoroutineScope,
    repository: DtcAnalysisRepository,
    report: DtcAnalysisRequest,
    pendingReport: MutableState<DtcAnalysisRequest?>,
    busy: MutableState<Boolean>,
    analysis: MutableState<String?>,
    analysisError: MutableState<String?>,
    runId: MutableState<PowerRunId>,
) {
    // The click handler is rebuilt for a new report, scope or repository; the MutableState holders
    // it also uses are the same objects across recompositions.
    TextButton(onClick = remember(scope, repository, report) {
        {
            // Closing the dialog first means one dialog can start only one send.
            pendingReport.value = null
            // Keeps Run disabled and the progress row visible until the finally block below.
            busy.value = true
            scope.launch {
                try {
                    // Setting the notice triggers the effect that calls onSubmitted.
                    analysis.value = submitAnalysis(repository, report, runId)
                } catch (e: CancellationException) {
                    // Cancellation, for example when the form leaves composition and its scope
                    // ends, is passed on instead of being shown as an error.
                    throw e
                } catch (e: Exception) {
                    // A failure whose exception has no message shows a general error instead.
                    analysisError.value = e.message
                        ?: localize("Не удалось запустить анализ.", "The analysis could not be started.")
                } finally {
                    // Runs on success, failure and cancellation alike.
                    busy.value = false
                }
            }
        }
    }) {
        Text(localize("Запустить", "Start"))
    }
}

/**
 * Sends [request] and returns the notice for the reports page, where the analysis is then
 * followed. The request carries the form's run id, the idempotency key, so a resend after no
 * answer is not charged twice; a refusal that asks for a new run moves the form to the next retry
 * id. A refusal throws with its message.
 */
private suspend fun submitAnalysis(
    repository: DtcAnalysisRepository,
    request: DtcAnalysisRequest,
    runId: MutableState<PowerRunId>,
): String {
    // Demo mode reaches this with DemoAnalyses, which returns Ok without sending.
    val result = repository.submitAnalysis(request)
    if (result is RunResult.Ok) {
        // For request id 5 the notice begins "Analysis #5 sent. " and continues with the
        // ready-time text.
        return localize("Анализ №${result.requestId} отправлен. ", "Analysis #${result.requestId} sent. ") +
            AnalysisMessages.readyWithinTwoMinutes()
    }
    // Only these two refusals advance the key; any other refusal keeps the same id, so a later
    // confirm resends under it.
    if (result == RunResult.RunIdConflict || result == RunResult.HoldExpired) runId.value = runId.value.nextRetry()
    // error throws an IllegalStateException carrying the mapped message, which the confirm
    // button's catch puts in analysisError.
    error(AnalysisMessages.messageFor(result).orEmpty())
}

@Composable
private fun FormField(label: String, value: String, onChange: (String) -> Unit) {
    // One-line field filling the form's width, edited through onChange only.
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        colors = accountTextFieldColors(),
    )
}

/** A labelled drop-down; a null choice reads "Not specified". */
@Composable
private fun <T> Picker(label: String, current: T?, options: List<T?>, title: (T?) -> String?, onPick: (T?) -> Unit) {
    // Each picker keeps its own open flag.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = DesktopTheme.onErrorColor, fontSize = 12.sp)
        Box {
            // A fixed-width clickable box showing the current choice opens the menu.
            Box(
                Modifier
                    .width(240.dp)
                    .background(DesktopTheme.primaryVariantColor, RoundedCornerShape(6.dp))
                    .clickable { open = true }
                    .padding(12.dp),
            ) {
                // A choice whose title is null, including a null choice, shows the not-specified
                // content.
                title(current)?.let { Text(it, color = DesktopTheme.onSurfaceColor, fontSize = 14.sp) }
                    ?: DtcAnalysisFormComposables.notSpecifiedContent()
            }
            DropdownMenu(open, onDismissRequest = { open = false }) {
                // Picking any option, null included, reports it and closes the menu.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { title(option)?.let { Text(it) } ?: DtcAnalysisFormComposables.notSpecifiedContent() },
                        onClick = {
                            onPick(option)
                            open = false
                        },
                    )
                }
            }
        }
    }
}

/** Looks up the car stored for the scan's VIN. */
private suspend fun loadCar(config: SyncConfig, scan: DtcScan): CarCache.Car = config.policy.getCar(scan.vin)

/** Persists the car held in the state. */
private suspend fun saveStateCar(config: SyncConfig, scan: DtcScan, car: MutableState<DtcCar>) {
    // Called from the Run click in its own IO coroutine, separately from the submit launched on
    // confirm, so the two are not ordered against each other.
    config.policy.putCar(scan.vin, car.value.toRecord())
}
