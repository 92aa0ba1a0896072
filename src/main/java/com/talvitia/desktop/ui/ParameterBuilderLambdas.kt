/*
 * Forwards UI arguments to builder rows, lists, chips, dividers and cards, and supplies the
 * localized labels and the vertical offset they show. Each private wrapper takes its own arguments
 * plus a composer and flag ints. It passes them on with the composer placed ahead of the flags and
 * the first flag run through aX.a with its lowest bit set. The public helpers read or write aA
 * holders and unwrap a bL handler by delegating to shared helpers.
 */
package com.talvitia.desktop.ui

import androidx.compose.d.aA
import androidx.compose.d.bL
import androidx.compose.e.s_2
import com.talvitia.desktop.locale.localize
import kotlin.math.roundToInt

private val selectionWidth: Float = 0f

private fun SelectionItemRow(
    title: String,
    subtitle: String,
    items: List<String>,
    selected: List<String>,
    groups: List<String>,
    count: Int,
    onSelect: Function1<String, Unit>,
    filters: List<String>,
    onChange: Function2<String, Int, Unit>,
    onRemove: Function1<String, Unit>,
    onDone: Function0<Unit>,
    modifier: s_2,
    enabled: Boolean,
    changed: Int,
    changed1: Int,
    flags: Int,
    composer: androidx.compose.d.n,
    identity: Int
) {
    // Arguments keep their order, and only changed gets its lowest bit set. changed1 goes through
    // aX.a unchanged and flags is passed as is.
    parameterBuilder(title, subtitle, items, selected, groups, count, onSelect, filters, onChange, onRemove, onDone, modifier, enabled, composer, androidx.compose.d.aX.a(changed or 1), androidx.compose.d.aX.a(changed1), flags)
}

private fun PreviewHeader(changed: Int, composer: androidx.compose.d.n, identity: Int) {
    // divider here and verticalDivider below receive only the composer and the adjusted flag, so
    // these previews take no other data.
    divider(composer, androidx.compose.d.aX.a(changed or 1))
}

private fun PreviewFooter(changed: Int, composer: androidx.compose.d.n, identity: Int) {
    verticalDivider(composer, androidx.compose.d.aX.a(changed or 1))
}

private fun ActionButton(label: String, onClick: Function0<Unit>, changed: Int, composer: androidx.compose.d.n, identity: Int) {
    chip(label, onClick, composer, androidx.compose.d.aX.a(changed or 1))
}

private fun LabeledCheckbox(
    title: String,
    subtitle: String,
    modifier: androidx.compose.e.h.o,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: Function0<Unit>,
    changed: Int,
    composer: androidx.compose.d.n,
    identity: Int
) {
    GroupEntry(title, subtitle, modifier, checked, enabled, onCheckedChange, composer, androidx.compose.d.aX.a(changed or 1))
}

private fun SelectionStateLabel(selected: Boolean, scope: androidx.compose.e.t.x) {
    // Picks one of two labels from selected, and each localize call gets the Russian text first
    // and the English text second.
    androidx.compose.e.t.v.b(scope,
            if (selected) localize("Выбран", "Selected")
            else localize("Не выбран", "Not selected"))
}

private fun SelectableItemCard(
    modifier: s_2,
    item: BuilderItem,
    selected: Boolean,
    enabled: Boolean,
    label: String,
    draggable: Boolean,
    onClick: Function0<Unit>,
    changed: Int,
    composer: androidx.compose.d.n,
    identity: Int
) {
    itemRow(modifier, item, selected, enabled, label, draggable, onClick, composer, androidx.compose.d.aX.a(changed or 1))
}

// Packs x (always 0) and the rounded vertical offset into a single offset value
private fun computeOffset(hasOffset: Boolean, width: aA<Float>, density: androidx.compose.e.y.c): androidx.compose.e.y.m {
    val x = 0
    // Without hasOffset the width state is never read and y stays 0, while a width of 12.6 gives y
    // = 13.
    val y = if (hasOffset) readFloat(width).roundToInt() else 0
    val pad = 0
    val packedX = x
    val packedY = y
    val pad2 = 0
    // The mask keeps only y's low 32 bits, so y = -3 becomes 0xFFFFFFFD instead of sign-extending
    // over the high half, which holds x shifted left 32 and is always zero here.
    return androidx.compose.e.y.m.f(androidx.compose.e.y.m.e((packedX.toLong() shl 32) or (packedY.toLong() and 0xffffffffL)))
}

private fun DragHandleLabel(scope: androidx.compose.e.t.x) {
    androidx.compose.e.t.v.a(scope,
            localize("Перетащить", "Drag"))
}

private fun invokeWithText(onText: Function1<String, Unit>, text: String) {
    // Calls onText exactly once with text.
    onText.invoke(text)
}

private fun RemoveFromSetLabel(scope: androidx.compose.e.t.x) {
    androidx.compose.e.t.v.a(scope,
            localize("Убрать из набора", "Remove from the set"))
}

private fun SelectionSummaryList(
    items: List<String>,
    counts: Map<String, Int>,
    onChange: Function2<String, Int, Unit>,
    onRemove: Function1<String, Unit>,
    changed: Int,
    composer: androidx.compose.d.n,
    identity: Int
) {
    // Same forwarding as the other wrappers: SelectedList gets the lists and callbacks first, then
    // the composer, then changed with its lowest bit set.
    SelectedList(items, counts, onChange, onRemove, composer, androidx.compose.d.aX.a(changed or 1))
}

fun setSelectionLabel(state: aA<String>, value: String) {
    writeSelection(state, value)
}

fun setSelectionWidth(width: aA<Float>, value: Float) {
    writeFloat(width, value)
}

fun getSelectionWidth(width: aA<Float>): Float {
    // Reads through readFloat, the same accessor computeOffset uses for its vertical offset.
    return readFloat(width)
}

fun getSelectionHandler(handler: bL<out Function2<String, Int, Unit>>): Function2<String, Int, Unit> {
    // Returns the function that unwrapFunction2 takes from the holder without invoking it.
    return unwrapFunction2(handler)
}

fun setSelectionItem(index: Int, selection: aA<List<String>>, item: String) {
    // Delegates with the arguments in the same order and adds no check on index or on duplicate
    // items.
    toggleListItem(index, selection, item)
}
