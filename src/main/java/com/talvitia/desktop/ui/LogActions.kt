package com.talvitia.desktop.ui

import androidx.compose.b.f.aq
import androidx.compose.d.aA
import androidx.compose.d.bL
import androidx.compose.d.n
import androidx.compose.d.o
import androidx.compose.e.s_2
import com.talvitia.desktop.log.LogFolder
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.SavedLog
import kotlinx.coroutines.CoroutineScope

// Adapts a per-item function to an index-based one.
fun <T, V> IndexCallbackAction(
    transform: (T) -> V,
    list: List<T>
): (Int) -> V = { index -> transform(list[index]) }

// Adapts a per-item function to an index-based one.
fun <T, V> ListItemTransform(
    transform: (T) -> V,
    list: List<T>
): (Int) -> V = { index -> transform(list[index]) }

// Maps any item to null.
fun NullMapper(): (Any?) -> Nothing? = { null }

// Content of one folder row in the lazy list.
fun FolderItems(
    items: List<Any?>,
    scope: CoroutineScope,
    library: LogLibrary,
    moveTarget: LogMoveTarget,
    renameState: aA<Boolean>,
    moveState: aA<*>,
    errorState: aA<*>,
    messageState: aA<*>,
    targetState: aA<*>
): (androidx.compose.b.g.c, Int, n, Int) -> Unit {
    // The returned lambda takes the item scope, the index, the composer and the change flags, in
    // that order; each call draws one entry of items.
    return { itemScope, index, composer, changed ->
        o.a(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 hold the scope's change state; when the caller left them at 0, the composer
        // sets them to 4 or 2.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.b(itemScope)) 4 else 2
        }
        // The same applies to the index in bits 0x30, which become 32 or 16.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.d(index)) 32 else 16
        }
        // 0x93 is 147 and 146 is 0x92, so the body is skipped only when the result equals 146. For
        // example, dirty 0x12 gives 18 and the body runs.
        if (composer.a((dirty and 0x93) != 146, dirty and 1)) {
            if (o.b()) {
                o.a(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // The cast throws ClassCastException if an entry is not a LogFolder.
            val folder = items[index] as LogFolder
            // Only bits 0xe survive, so folderDirty and 0x70 is always 0. Then 0 xor 0x30 is 48,
            // which is greater than 32, so the check below always calls composer.c(folder).
            val folderDirty = 0xe and dirty
            composer.b(-876566696)
            o.a(composer, "CN(folder)*320@20262L160,320@20193L229:MyLogsTab.kt#q5jc3y")
            val folderName = folder.name
            val modifier = aq.a(s_2.b_3, 0.0f, 1, null)
            val flag = !isFlag(renameState)
            o.a(composer, 110273126, "CC(remember):MyLogsTab.kt#9igjgp")
            val invalid = composer.c(scope) or composer.c(library) or composer.b(moveTarget) or
                ((((folderDirty and 0x70) xor 0x30) > 32 && composer.c(folder)) || (folderDirty and 0x30) == 32)
            val cached = composer.s()
            // The cached handler is reused only when no key changed and it is not the n.a.a()
            // object. Otherwise a new MoveToFolderTask is built and stored.
            val onClick = (if (!invalid && cached !== n.a.a()) {
                cached
            } else {
                val action = MoveToFolderTask(library, moveTarget, folder, scope, renameState, moveState, errorState, messageState, targetState)
                composer.a(action)
                action
            }) as () -> Unit
            o.a(composer)
            renderFolderRow(folderName, modifier, flag, false, onClick, composer, 48, 8)
            composer.h()
            if (o.b()) {
                o.c()
            }
        } else {
            // This branch is taken when the check above is false, and no row is drawn.
            composer.n()
        }
    }
}

// Content of one saved log row in the lazy list.
fun LogsTabItems(
    items: List<Any?>,
    callbacks: LogCallbacks?,
    onName: (SavedLog) -> Unit,
    scope: CoroutineScope,
    library: LogLibrary,
    foldersState: bL<*>,
    expandedState: aA<Boolean>,
    renameState: aA<*>,
    moveState: aA<*>,
    deleteState: aA<*>,
    copyState: aA<*>,
    errorState: aA<*>,
    messageState: aA<*>
): (androidx.compose.b.g.c, Int, n, Int) -> Unit {
    return { itemScope, index, composer, changed ->
        o.a(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.b(itemScope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.d(index)) 32 else 16
        }
        if (composer.a((dirty and 0x93) != 146, dirty and 1)) {
            if (o.b()) {
                o.a(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val log = items[index] as SavedLog
            val logDirty = 0xe and dirty
            composer.b(-653248960)
            o.a(composer, "CN(log)*272@15884L34,272@15932L32,273@15999L21,274@16057L102,275@16194L79,276@16310L81,277@16426L99,278@16560L152,271@15733L980:MyLogsTab.kt#q5jc3y")
            // name is null when no folder has log.folderId.
            val name = collectState(foldersState).folders.firstOrNull { it.id == log.folderId }?.name
            val phase = !isFlag(expandedState)
            // mark is null when callbacks or powerMark is null.
            val mark = callbacks?.powerMark?.invoke(log)

            o.a(composer, -1960731311, "CC(remember):MyLogsTab.kt#9igjgp")
            val renameInvalid = composer.b(callbacks) or
                ((((logDirty and 0x70) xor 0x30) > 32 && composer.c(log)) || (logDirty and 0x30) == 32)
            val renameCached = composer.s()
            val renameAction = (if (!renameInvalid && renameCached !== n.a.a()) {
                renameCached
            } else {
                val action = RenameCallbackAction(callbacks, log)
                composer.a(action)
                action
            }) as () -> Unit
            o.a(composer)

            o.a(composer, -1960729777, "CC(remember):MyLogsTab.kt#9igjgp")
            // This handler gets the log when it is called, so callbacks is its only key.
            val explorerInvalid = composer.b(callbacks)
            val explorerCached = composer.s()
            val explorerAction = (if (!explorerInvalid && explorerCached !== n.a.a()) {
                explorerCached
            } else {
                val action = ShowInExplorerAction(callbacks)
                composer.a(action)
                action
            }) as (SavedLog) -> Unit
            o.a(composer)

            o.a(composer, -1960727644, "CC(remember):MyLogsTab.kt#9igjgp")
            val nameInvalid = composer.b(onName) or
                ((((logDirty and 0x70) xor 0x30) > 32 && composer.c(log)) || (logDirty and 0x30) == 32)
            val nameCached = composer.s()
            val nameAction = (if (!nameInvalid && nameCached !== n.a.a()) {
                nameCached
            } else {
                val action = NameCallbackAction(onName, log)
                composer.a(action)
                action
            }) as () -> Unit
            o.a(composer)

            o.a(composer, -1960725707, "CC(remember):MyLogsTab.kt#9igjgp")
            // The move, delete and copy handlers are keyed only on log. A change to the state
            // objects alone keeps the handlers built earlier and the states they captured.
            val moveInvalid = (((logDirty and 0x70) xor 0x30) > 32 && composer.c(log)) || (logDirty and 0x30) == 32
            val moveCached = composer.s()
            val moveAction = (if (!moveInvalid && moveCached !== n.a.a()) {
                moveCached
            } else {
                val action = MoveLogAction(log, renameState, moveState, deleteState, copyState)
                composer.a(action)
                action
            }) as () -> Unit
            o.a(composer)

            o.a(composer, -1960721346, "CC(remember):MyLogsTab.kt#9igjgp")
            val deleteInvalid = (((logDirty and 0x70) xor 0x30) > 32 && composer.c(log)) || (logDirty and 0x30) == 32
            val deleteCached = composer.s()
            val deleteAction = (if (!deleteInvalid && deleteCached !== n.a.a()) {
                deleteCached
            } else {
                val action = DeleteLogAction(log, renameState, moveState, deleteState, copyState)
                composer.a(action)
                action
            }) as () -> Unit
            o.a(composer)

            o.a(composer, -1960717632, "CC(remember):MyLogsTab.kt#9igjgp")
            val copyInvalid = (((logDirty and 0x70) xor 0x30) > 32 && composer.c(log)) || (logDirty and 0x30) == 32
            val copyCached = composer.s()
            val copyAction = (if (!copyInvalid && copyCached !== n.a.a()) {
                copyCached
            } else {
                val action = CopyLogAction(log, renameState, moveState, deleteState, copyState)
                composer.a(action)
                action
            }) as () -> Unit
            o.a(composer)

            o.a(composer, -1960713902, "CC(remember):MyLogsTab.kt#9igjgp")
            // The copy-file and move-task handlers launch on scope with library, so a change to
            // either of them rebuilds the handler.
            val copyFileInvalid = composer.c(scope) or composer.c(library) or
                ((((logDirty and 0x70) xor 0x30) > 32 && composer.c(log)) || (logDirty and 0x30) == 32)
            val copyFileCached = composer.s()
            val copyFileAction = (if (!copyFileInvalid && copyFileCached !== n.a.a()) {
                copyFileCached
            } else {
                val action = CopyFileAction(library, log, scope, expandedState, deleteState, errorState, messageState, renameState)
                composer.a(action)
                action
            }) as () -> Unit
            o.a(composer)

            o.a(composer, -1960709561, "CC(remember):MyLogsTab.kt#9igjgp")
            val moveTaskInvalid = composer.c(scope) or composer.c(library) or
                ((((logDirty and 0x70) xor 0x30) > 32 && composer.c(log)) || (logDirty and 0x30) == 32)
            val moveTaskCached = composer.s()
            val moveTask = (if (!moveTaskInvalid && moveTaskCached !== n.a.a()) {
                moveTaskCached
            } else {
                val action = MoveLogTask(library, log, scope, expandedState, deleteState, errorState, messageState, renameState)
                composer.a(action)
                action
            }) as () -> Unit
            o.a(composer)

            // logDirty is at most 14, and 14 shr 3 is 1. Since 1 and 0xe is 0, the flags passed
            // equal SavedLog.$stable.
            renderLogRow(
                log, name, phase, mark, renameAction, explorerAction, nameAction, moveAction,
                deleteAction, copyAction, copyFileAction, moveTask, composer,
                SavedLog.`$stable` or (0xe and (logDirty shr 3)), 0, 0
            )
            composer.h()
            if (o.b()) {
                o.c()
            }
        } else {
            composer.n()
        }
    }
}
