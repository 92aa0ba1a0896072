package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.ParameterCatalog
import com.talvitia.desktop.theme.DesktopTheme

private val ItemSpacing = 50.dp

/**
 * Removing always works, even at the limit; adding works only below the limit, and otherwise the
 * list comes back unchanged. With limit 3 and three picks, a fourth key is ignored.
 */
fun toggleItem(current: List<String>, key: String, limit: Int): List<String> = when {
    key in current -> current - key
    current.size < limit -> current + key
    else -> current
}

/**
 * Groups with nothing selected have no entry in the map, rather than a count of zero.
 */
fun countByGroup(items: List<BuilderItem>, selectedKeys: List<String>): Map<String, Int> =
    items.filter { it.key in selectedKeys.toSet() }.groupingBy { it.group }.eachCount()

// The tab is either a group key or one of the pseudo-tabs "\u0000all" (every group) and
// "\u0000selected" (the selection in pick order).
fun groupItems(
    items: List<BuilderItem>,
    groups: List<BuilderGroup>,
    selectedKeys: List<String>,
    tab: String,
    allowed: Set<String>?,
): List<Pair<String?, List<BuilderItem>>> {
    // A null allowed set means every item is visible.
    val visible = items.filter { allowed == null || it.key in allowed }
    return when (tab) {
        "\u0000all" -> groups.mapNotNull { group ->
            val inGroup = visible.filter { it.group == group.key }
            // Empty groups are skipped. Items whose group is not listed in groups never appear
            // under the "all" tab.
            if (inGroup.isEmpty()) null else group.title to inGroup
        }
        "\u0000selected" -> listOf(null to selectedKeys.mapNotNull { key -> visible.find { it.key == key } })
        else -> listOf(null to visible.filter { it.group == tab })
    }
}

fun filterPresets(available: Set<String>): List<Pair<String, List<String>>> = listOf(
    localize("Основные", "Main") to ParameterCatalog.primaryCodes,
    localize("Наддув", "Boost") to listOf("0C", "0B", "10", "70", "6F", "11", "49", "8E"),
    localize("Топливо", "Fuel") to listOf("0C", "06", "07", "0A", "5E", "23", "24"),
)
    .map { (title, codes) -> title to codes.filter { it in available } }
    .filter { it.second.size >= 2 }

@Composable
internal fun ParameterBuilderDialog(
    heading: String,
    searchHint: String,
    items: List<BuilderItem>,
    groups: List<BuilderGroup>,
    initial: List<String>,
    limit: Int,
    liveText: (String) -> String,
    presets: List<Pair<String, List<String>>>,
    matches: (BuilderItem, String) -> Boolean,
    onApply: (List<String>) -> Unit,
    onClose: () -> Unit,
    dense: Boolean = false,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = DesktopTheme.surfaceColor,
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(if (dense) 0.84f else 0.92f)
                .widthIn(max = if (dense) 700.dp else 1000.dp),
        ) {
            Column(modifier = Modifier.padding(if (dense) 16.dp else 24.dp)) {
                BuilderHeader(heading, liveText(heading), onClose, dense)
                Spacer(Modifier.height(if (dense) 10.dp else 14.dp))
                ParameterBuilder(
                    items = items,
                    groups = groups,
                    initial = initial,
                    limit = limit,
                    onApply = onApply,
                    searchHint = searchHint,
                    presets = presets,
                    matches = matches,
                    modifier = Modifier.fillMaxSize(),
                    applyLabel = localize("Применить", "Apply"),
                    dense = dense,
                )
            }
        }
    }
}
