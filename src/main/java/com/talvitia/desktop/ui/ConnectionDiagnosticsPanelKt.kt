/*
 * Renders a Compose panel where the user toggles three diagnostic connection options or resets
 * them to defaults. The panel observes the controller's settings and connection state, so it
 * recomposes whenever either changes. Each edit copies the current settings, changes one field and
 * hands the whole object to setDiagnosticMode. Every control is enabled only while the state is
 * Disconnected or Failed.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.ConnectionDiagnostics
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.theme.DesktopTheme

@Composable
fun ConnectionDiagnosticsPanel(session: DiagnosticController) {
    // Reading these State objects during composition makes the panel recompose when the controller
    // publishes new settings or a new connection state.
    val settings = session.diagnosticSettings.collectAsState()
    val connectionState = session.connectionState.collectAsState()
    // The diagnostic mode can only be changed while no connection is active
    val disconnected = getConnectionState(connectionState) == ConnectionState.Disconnected || getConnectionState(connectionState) == ConnectionState.Failed
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(localize("Для сравнения причин обрыва связи. Настройки действуют при следующем подключении и сбрасываются после перезапуска приложения.", "For comparing causes of connection loss. Settings apply on the next connection and reset after the app restarts."), color = DesktopTheme.onErrorColor, fontSize = 12.sp)
        // The copy keeps the other fields as they are: with enhancedSearch true, turning
        // standardSearch off sends an object where enhancedSearch is still true.
        DiagnosticSwitch(localize("Фоновый поиск стандартных PID", "Background search for standard PIDs"), getSettings(settings).standardSearch, disconnected) { checked ->
            applySettings(session, getSettings(settings).copy(standardSearch = checked))
        }
        DiagnosticSwitch(localize("Фоновый поиск марочных параметров", "Background search for manufacturer parameters"), getSettings(settings).enhancedSearch, disconnected) { checked ->
            applySettings(session, getSettings(settings).copy(enhancedSearch = checked))
        }
        DiagnosticSwitch(localize("Раздельные процессы адаптеров", "Separate adapter processes"), getSettings(settings).isolatedBridge, disconnected) { checked ->
            applySettings(session, getSettings(settings).copy(isolatedBridge = checked))
        }
        Text(localize("Раздельный режим запускает каждый 32-битный драйвер в собственном процессе. Основной переключатель поиска расширенных параметров также учитывается.", "Separate mode runs each 32-bit driver in its own process. The main switch for the extended parameter search is also respected."), color = DesktopTheme.onErrorColor, fontSize = 12.sp)
        // This hint appears in every state other than Disconnected and Failed, which includes any
        // in-progress connection.
        if (!disconnected) {
            Text(localize("Чтобы изменить режим, завершите подключение.", "End the connection to change the mode."), color = DesktopTheme.borderColor, fontSize = 12.sp)
        }
        // Restores the default diagnostic settings
        Button(onClick = { applySettings(session, ConnectionDiagnostics()) }, enabled = disconnected) {
            Text(localize("Сбросить", "Reset"))
        }
    }
}

/**
 * The switch keeps no state of its own, so its position only moves when the settings State
 * delivers a new value.
 */
@Composable
private fun DiagnosticSwitch(label: String, checked: Boolean, enabled: Boolean, change: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the width the switch leaves, which pushes the switch to
        // the right edge.
        Text(label, modifier = Modifier.weight(1f), color = DesktopTheme.onSurfaceColor, fontSize = 13.sp)
        Switch(checked = checked, onCheckedChange = change, enabled = enabled)
    }
}

/**
 * Inside composition this read subscribes the panel to changes; inside a click handler it returns
 * the value current at click time.
 */
private fun getSettings(state: State<ConnectionDiagnostics>): ConnectionDiagnostics {
    return state.value
}

private fun getConnectionState(state: State<ConnectionState>): ConnectionState {
    return state.value
}

/**
 * Every settings change in this panel goes through this single call.
 */
private fun applySettings(session: DiagnosticController, settings: ConnectionDiagnostics) {
    session.setDiagnosticMode(settings)
}
