package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.bridge.ProtocolType
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.Tp20Snapshot
import com.talvitia.desktop.theme.DesktopTheme

@Composable
fun SimulatedVagProtocolChoice(
    session: DiagnosticController,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // retryCount is collected only to act as the remember key below, so a change to it recomposes
    // this row and re-reads the protocol from config.
    val retryCount by session.retryCount.collectAsState()
    // Re-read the configured protocol whenever the observed value changes
    val protocol = remember(retryCount) { session.simContext.protocol }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            localize("Протокол VAG", "VAG protocol"),
            color = DesktopTheme.onErrorColor,
            fontSize = 11.sp,
        )
        ProtocolType.entries.forEach { option ->
            val chosen = option == protocol
            // The Int overload is a percentage, so 50 gives fully rounded pill ends.
            val shape = RoundedCornerShape(50)
            // Any entry other than UDS is labelled TP2.0, including entries added to ProtocolType
            // later.
            val mark = if (option == ProtocolType.UDS) "UDS" else "TP2.0"
            Text(
                mark,
                modifier = Modifier
                    .background(
                        if (chosen) DesktopTheme.successColor.copy(alpha = 0.18f) else Color.White,
                        shape,
                    )
                    .border(
                        1.dp,
                        if (chosen) DesktopTheme.successColor else DesktopTheme.borderColor,
                        shape,
                    )
                    .clickable(enabled = enabled && !chosen, role = Role.RadioButton) { session.updateSession { it.protocol = option } }
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = if (chosen) DesktopTheme.onSurfaceColor else DesktopTheme.onErrorColor,
                fontSize = 11.sp,
                fontWeight = if (chosen) FontWeight.Medium else FontWeight.Light,
            )
        }
    }
}

@Composable
fun Tp20LiveStrip(
    snapshot: Tp20Snapshot,
    polling: Boolean,
    adapterCan: Boolean,
    modifier: Modifier = Modifier,
) {
    // With no data the strip draws nothing at all, not even an empty column.
    val report = snapshot.data ?: return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val groups = report.groups.size
        // A blank ECU part yields an empty suffix, so the headline ends at the group count.
        val ecuPart = report.ecuPart.takeIf { it.isNotBlank() }?.let {
            localize(" · блок $it", " · ECU $it")
        } ?: ""
        Text(
            localize("VAG TP2.0 · KWP2000 · групп найдено $groups", "VAG TP2.0 · KWP2000 · groups found $groups") + ecuPart,
            color = DesktopTheme.onSurfaceColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        val rate = snapshot.rate
        val adapter = if (adapterCan) {
            localize("адаптер: CAN (TP2.0)", "adapter: CAN (TP2.0)")
        } else {
            localize("адаптер: ISO15765 (OBD-II)", "adapter: ISO15765 (OBD-II)")
        }
        // Polling without a rate yet falls back to the static hint text.
        val rateLine = if (polling && rate != null) {
            // format uses the default locale, so 12.34 shows as "12.3" or "12,3"; msPerGroup 41.6
            // rounds to "42".
            val hz = "%.1f".format(rate.cyclesPerSecond)
            val perCycle = rate.readsPerCycle
            val ms = "%.0f".format(rate.msPerGroup)
            localize(
                "$hz циклов/с · $perCycle чтений за цикл · $ms мс на группу · $adapter",
                "$hz cycles/s · $perCycle reads per cycle · $ms ms per group · $adapter",
            )
        } else {
            localize(
                "До 6 групп одновременно; на время мониторинга адаптер переходит в режим CAN, после остановки — обратно в OBD-II. $adapter",
                "Up to 6 groups at once; while monitoring the adapter works in CAN mode, after stopping it returns to OBD-II. $adapter",
            )
        }
        Text(
            rateLine,
            color = DesktopTheme.onErrorColor,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}
