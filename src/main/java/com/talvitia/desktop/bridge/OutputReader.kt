package com.talvitia.desktop.bridge

/**
 * Forwards each line of a process's stdout to [output] on a daemon thread and, once the stream
 * ends, reports the process's exit code as BRIDGE-EXIT (preceded by BRIDGE-ERROR when nonzero).
 */
internal class OutputReader(private val process: Process, private val output: (String) -> Unit) {

    /**
     * Written only on the pump thread; volatile so the stored exception is visible to other
     * threads.
     */
    @Volatile private var error: Exception? = null

    /**
     * Declared after every field the pump touches, so the thread starts only once they are
     * initialized. Daemon, so it never keeps the JVM alive.
     */
    private val thread: Thread = Thread({ pumpOutput(this) }, "txsd-bridge-output-${process.pid()}").apply {
        isDaemon = true
        start()
    }

    /** A listener exception is stored instead of propagated, so the pump keeps running. */
    private fun emitLine(line: String) {
        try {
            output(line)
        } catch (e: Exception) {
            error = e
        }
    }

    fun awaitExit(timeoutMs: Long): Boolean {
        // A timeout of zero or less does not wait and only reports whether the pump, exit report
        // included, has finished.
        if (timeoutMs > 0) thread.join(timeoutMs)
        return !thread.isAlive
    }

    /** Closes the process's stdout from our side and interrupts the pump thread. */
    fun closeStream() {
        // Closing the stream ends a blocked line read; the interrupt only reaches waitFor.
        runCatching { process.inputStream.close() }
        thread.interrupt()
    }

    private fun pumpOutput(outputReader: OutputReader) {
        try {
            outputReader.process.inputStream.bufferedReader().forEachLine { outputReader.emitLine(it) }
        } catch (e: Exception) {
            outputReader.error = e
            // Sent through emitLine so a listener failure here is also stored rather than thrown.
            outputReader.emitLine("$BRIDGE_OUTPUT_ERROR type=${e.javaClass.simpleName}")
        } finally {
            try {
                // The exit report is sent whether the stream ended normally or failed
                val exitCode = outputReader.process.waitFor()
                if (exitCode != 0) outputReader.emitLine("$BRIDGE_ERROR exit_code=$exitCode")
                outputReader.emitLine("$BRIDGE_EXIT exit_code=$exitCode")
            } catch (_: InterruptedException) {
                // The interrupt flag is restored and no exit report is sent.
                Thread.currentThread().interrupt()
            }
        }
    }

    private companion object {

        /** Reported with the process's exit code once its output has ended. */
        const val BRIDGE_EXIT = "BRIDGE-EXIT"

        /** Reported before [BRIDGE_EXIT] when the exit code is nonzero. */
        const val BRIDGE_ERROR = "BRIDGE-ERROR"

        /** Reported when reading the process's stdout failed. */
        const val BRIDGE_OUTPUT_ERROR = "BRIDGE-OUTPUT-ERROR"
    }
}
