/*
 * Wraps blocks in named operations, labelling nested calls as parent > child and sending begin,
 * end and error lines with elapsed milliseconds to trace. currentOperation holds the active label
 * and is restored afterwards, while lastCompletion and lastError keep the most recent outcome of
 * each kind.
 */
package com.talvitia.desktop.diagnostics

/** Tracks nested operations and reports their begin, end and error lines to [trace]. */
class OperationTracer(private val trace: (String) -> Unit = {}) {
    var currentOperation: String = "idle"
        private set
    var lastCompletion: String = "none"
        private set
    var lastError: String = "none"
        private set
    private var operationId: Long = 0

    fun <T> runOperation(name: String, block: () -> T): T {
        val parent = currentOperation
        val id = ++operationId
        // A call named "read" made inside "scan" is labelled "scan > read".
        val label = if (parent == "idle") name else "$parent > $name"
        currentOperation = label
        val started = System.nanoTime()
        trace("OP-BEGIN id=$id operation=$label")
        try {
            val result = block()
            lastCompletion = "id=$id operation=$label at_ms=${System.currentTimeMillis()}"
            trace("OP-END $lastCompletion elapsed_ms=${(System.nanoTime() - started) / 1_000_000} result=COMPLETED")
            return result
        } catch (error: Throwable) {
            lastError = "id=$id operation=$label at_ms=${System.currentTimeMillis()} error=$error"
            trace("OP-ERROR $lastError elapsed_ms=${(System.nanoTime() - started) / 1_000_000}")
            // Rethrows after recording, so callers still see the original failure.
            throw error
        } finally {
            currentOperation = parent
        }
    }
}
