/*
 * Builds the form that sends one power log to the operator, and the suspend send path behind it.
 * PowerBuildForm keeps the car, temperature, errors, message and a sending flag as state keyed on
 * log.id. The send button validates the car, saves it in reportStore, builds a PowerRequestForm
 * and launches sendRun. sendRun uploads the file, turns the outcome into a ChargeResult and
 * resolves a request id, directly or through liveReports. With an id it records the request,
 * refreshes the list and calls onSent; otherwise it returns chargeMessage text, which the form
 * shows. CarField and CarSelect are the inputs.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.account.AccountIdentity
import com.talvitia.desktop.account.AccountState
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.SavedLog
import com.talvitia.desktop.power.ChargeResult
import com.talvitia.desktop.power.DriveType
import com.talvitia.desktop.power.FileUploader
import com.talvitia.desktop.power.PowerCar
import com.talvitia.desktop.power.PowerRequestForm
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.power.Transmission
import com.talvitia.desktop.power.TuningStage
import com.talvitia.desktop.theme.DesktopTheme
import java.nio.file.Path
import kotlinx.coroutines.launch

/**
 * The request to the operator for a graph of one power log: the car (kept in the power store), the
 * temperature, the checklist and the paid sending. A simulation log is refused with the notice; a
 * guest is sent to sign in first.
 */
@Composable
fun PowerBuildForm(
    log: SavedLog,
    services: StageSession,
    account: AccountState,
    logFile: () -> Path,
    onSent: (Int) -> Unit,
    onAccount: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val store by services.reportStore.state.collectAsState()
    // Starts from the store's active car, or a blank PowerCar, and applies the log's normalized
    // VIN through withVin. Because remember is keyed on log.id, the block reruns only when another
    // log is opened. That discards unsent edits, and later store changes do not reach this car.
    var car by remember(log.id) { mutableStateOf((store.activeCar ?: PowerCar()).withVin(PowerCar.normalize(log.vin))) }
    var temperature by remember(log.id) { mutableStateOf("") }
    var errors by remember(log.id) { mutableStateOf(emptyMap<String, String>()) }
    var message by remember(log.id) { mutableStateOf<String?>(null) }
    // While true, the send button is disabled and relabelled. Only the launched coroutine sets it
    // back, after sendRun returns.
    var sending by remember(log.id) { mutableStateOf(false) }
    // The scope is cancelled when the form leaves composition. A send still in flight then stops,
    // and the lines after sendRun never run.
    val scope = rememberCoroutineScope()

    SubtleScrollColumn(modifier, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        PowerLink(localize("← К замеру", "← Back to the run"), onClick = onClose)
        PowerHeading(localize("ГРАФИК ПО ЗАМЕРУ", "GRAPH OF THE RUN"))
        Text(log.fileName, color = DesktopTheme.onErrorColor, fontSize = 13.sp)
        // A simulated log gets the notice, then an early return from the column lambda. The car
        // card, checklist, cost and send button are never composed for it.
        if (log.simulation) {
            ComposableSingletonsApp.simulationSendNotice()
            return@SubtleScrollColumn
        }
        PowerCard {
            // Each edit replaces car with a copy. The error under a field is looked up in errors
            // by its key, and errors is filled only by the last validate call on send.
            CarField(localize("Марка", "Make"), car.make, errors["make"]) { car = car.copy(make = it) }
            CarField(localize("Модель", "Model"), car.model, errors["model"]) { car = car.copy(model = it) }
            CarField(localize("Год", "Year"), car.year, errors["year"]) { car = car.copy(year = it) }
            CarField(localize("Двигатель и мощность", "Engine and power"), car.engine, errors["engine"]) { car = car.copy(engine = it) }
            // The picked index is mapped back through TuningStage.entries, the same list in the
            // same order that built the options, so index and choice stay aligned.
            CarSelect(localize("Доработки", "Modifications"), car.stage?.title, TuningStage.entries.map { "${it.title} — ${it.note}" },
                errors["stage"]) { car = car.copy(stage = TuningStage.entries[it]) }
            CarSelect(localize("КПП", "Gearbox"), car.transmission?.localizedName, Transmission.entries.map { it.localizedName },
                errors["transmission"]) { car = car.copy(transmission = Transmission.entries[it]) }
            CarSelect(localize("Привод", "Drivetrain"), car.drivetrain?.label, DriveType.entries.map { it.label },
                errors["drivetrain"]) { car = car.copy(drivetrain = DriveType.entries[it]) }
            CarField(localize("Шины", "Tyres"), car.tires, errors["tires"]) { car = car.copy(tires = it) }
            CarField(localize("Масса, кг", "Weight, kg"), car.weight, errors["weight"]) { car = car.copy(weight = it) }
            // VIN and temperature always pass a null error, so no validation text ever appears
            // under them.
            CarField("VIN", car.vin, null) { car = car.copy(vin = it) }
            CarField(localize("Температура воздуха, °C", "Air temperature, °C"), temperature, null) { temperature = it }
        }
        PowerCard(content = PowerBuildFormComposables.checklistContent)
        // The cost row shows only when both entitlement and powerCost are non-null.
        account.entitlement?.powerCost?.let { KeyValue(localize("Стоимость", "Cost"), tokensLabel(it)) }
        message?.let { WarningNote(it) }
        // A guest sees only the sign-in button, so sendRun is reached only from the signed-in
        // branch.
        if (account.identity !is AccountIdentity.SignedIn) {
            PowerButton(localize("Войти, чтобы отправить", "Sign in to send"), primary = true, onClick = onAccount)
        } else {
            PowerButton(
                if (sending) localize("Отправляем…", "Sending…") else localize("Отправить оператору", "Send to the operator"),
                primary = true, enabled = !sending,
            ) {
                // Validation runs on every click and replaces the previous errors. An empty map
                // means the car is valid; any error stops the send with nothing saved.
                errors = car.validate()
                if (errors.isEmpty()) {
                    // The car is saved before the upload, so it stays in the store even if the
                    // send then fails.
                    services.reportStore.saveCar(car)
                    val form = PowerRequestForm.build(car, temperature)
                    // Both are set before the launch, so the button disables and the old message
                    // clears at once, not after the upload.
                    sending = true
                    message = null
                    scope.launch {
                        // runCatching(logFile) catches a failure to resolve the log path, and that
                        // exception's message is shown. Otherwise sendRun's return is shown: null
                        // on success, else the text to read.
                        message = runCatching(logFile).fold(
                            { file -> sendRun(services, log.id, form, file, onSent) },
                            { problem -> problem.message },
                        )
                        // Reached on both branches of the fold, so the button always comes back
                        // once the send finishes.
                        sending = false
                    }
                }
            }
        }
    }
}

@Composable
private fun CarField(label: String, value: String, error: String?, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(label) }, isError = error != null,
        supportingText = error?.let { { Text(it) } }, colors = accountTextFieldColors(),
    )
}

/** A choice among [options]; the placeholder shows until one is picked. */
@Composable
private fun CarSelect(label: String, value: String?, options: List<String>, error: String?, onPick: (Int) -> Unit) {
    // Not keyed, so each CarSelect keeps its own open flag across recompositions.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = DesktopTheme.onPrimaryColor, fontSize = 12.sp)
        Box(Modifier.fillMaxWidth().clickable(role = Role.DropdownList) { open = true }.padding(vertical = 6.dp)) {
            if (value == null) PowerBuildFormComposables.selectLabelContent()
            else Text(value, color = DesktopTheme.onSurfaceColor, fontSize = 14.sp)
            DropdownMenu(open, onDismissRequest = { open = false }) {
                // onPick gets the position in options, so callers must index the same list that
                // built the options.
                options.forEachIndexed { index, option ->
                    DropdownMenuItem(text = { Text(option) }, onClick = { open = false; onPick(index) })
                }
            }
        }
        // Shown under the choice, and only after a failed validation has set a message for this
        // key.
        error?.let { Text(it, color = DesktopTheme.dividerColor, fontSize = 12.sp) }
    }
}

/**
 * Sends the log and files the answer in the power store. Returns null once the request is known
 * (then [onSent] has its id), else the text to show.
 */
private suspend fun sendRun(
    services: StageSession,
    logId: String,
    form: PowerRequestForm,
    file: Path,
    onSent: (Int) -> Unit,
): String? {
    val store = services.reportStore
    // The upload is tied to the store's current run id for this log; resetRun on an expired hold
    // moves the log to the next retry id.
    val result = when (val upload = services.channel.upload(store.runFor(logId).runId, form, file)) {
        is FileUploader.UploadResult.Done -> upload.result
        // SignedOut is mapped to AuthRequired, so it takes the same path below: onUnauthorized,
        // then the sign-in message.
        FileUploader.UploadResult.SignedOut -> ChargeResult.AuthRequired
        // Returns at once, before the store is touched, so nothing is recorded for this log.
        FileUploader.UploadResult.AccountUnavailable -> return localize(
            "Нет связи с сервером аккаунтов. Попробуйте позже.",
            "No connection to the account server. Try again later.",
        )
    }
    // store.requestIds() lists the ids that runs already hold, so the lookup cannot hand back a
    // request that belongs to another run. Any other non-Ok result gives null.
    val requestId = when (result) {
        is ChargeResult.Ok -> result.requestId
        // The request may exist already: it is the newest one for this car that no run holds yet.
        ChargeResult.DuplicateRun, ChargeResult.Unanswered ->
            services.liveReports.findRequestId(form.carLabel, store.requestIds())
        else -> null
    }
    // Every result without an id ends here. A DuplicateRun or Unanswered whose lookup found
    // nothing also ends here and shows its own message.
    if (requestId == null) {
        // An expired hold is sent again under the run's next retry id.
        if (result == ChargeResult.HoldExpired) store.resetRun(logId)
        if (result == ChargeResult.AuthRequired) services.onUnauthorized()
        return chargeMessage(result)
    }
    // The id is stored before the list refresh. PowerAsideContent reads it from the store to show
    // the request tag and the Open request link for this log.
    store.setRequest(logId, requestId, form.carLabel)
    services.liveReports.loadRequests()
    // A request found through the lookup also takes this path, so a duplicate or unanswered send
    // that already arrived counts as success.
    onSent(requestId)
    return null
}

/** What the user reads for each answer to a sent run. */
internal fun chargeMessage(result: ChargeResult): String = when (result) {
    is ChargeResult.Ok -> localize("Заявка №${result.requestId} отправлена.", "Request #${result.requestId} sent.")
    // The when has no else branch, so it compiles only while it covers every ChargeResult case,
    // and any new case must get its text here.
    ChargeResult.InsufficientTokens -> localize(
        "Не хватает токенов, чтобы построить график.",
        "Not enough tokens to build the graph.",
    )
    ChargeResult.DailyCap -> localize("Дневной лимит исчерпан. Попробуйте завтра.", "Daily limit reached. Try again tomorrow.")
    is ChargeResult.RateLimited -> localize(
        "Сервер сейчас перегружен. Попробуйте через минуту.",
        "The server is busy right now. Try again in a minute.",
    )
    // sendRun shows this only when the lookup for an existing request found none.
    ChargeResult.DuplicateRun -> localize(
        "Этот замер уже отправлен: его заявка — в списке заявок.",
        "This run has already been sent: its request is in the request list.",
    )
    ChargeResult.HoldExpired -> localize("Время на отправку истекло. Отправьте замер ещё раз.", "The time to send ran out. Send the run again.")
    ChargeResult.AuthRequired -> localize("Войдите в аккаунт, чтобы отправить замер.", "Sign in to send the run.")
    // Like DuplicateRun, sendRun shows this only when no matching request was found.
    ChargeResult.Unanswered -> localize(
        "Сервер не ответил вовремя. Возможно, заявка уже дошла: проверьте список заявок или отправьте ещё раз.",
        "The server did not answer in time. The request may have arrived: check the request list or send again.",
    )
    is ChargeResult.BillingUnavailable -> localize(
        "Оплата сейчас недоступна. Ничего не списано — попробуйте позже.",
        "Payments are unavailable right now. Nothing was charged — try again later.",
    )
    ChargeResult.Network -> localize("Нет связи с сервером графиков. Проверьте интернет.", "No connection to the graph server. Check the internet.")
    is ChargeResult.Failed -> localize("Заявка не отправлена: ${result.code}", "The request was not sent: ${result.code}")
}
