/*
 * Resolves a signal name against PidCatalog2 first and SensorCatalog second. It gives the signal's
 * kind, its translated state labels and a status label.
 */
package com.talvitia.desktop.diagnostics

/**
 * Unified signal resolver for status/value parameters.
 */
object SignalLookup {

    fun isKnownSignal(signal: String): Boolean {
        return PidCatalog2.hasPid(signal) || SensorCatalog.findByKey(signal) != null
    }

    fun getSignalType(signal: String): ValueKind {
        val pid = PidCatalog2.getPid(signal)
        if (pid?.kind != null) return pid.kind

        val sensor = SensorCatalog.findByKey(signal)
        if (sensor?.field != null) return sensor.field.valueType

        // Unknown signals, and signals whose entries have no kind, default to NUMBER.
        return ValueKind.NUMBER
    }

    fun getValueLabels(signal: String): Map<Int, String> {
        val pid = PidCatalog2.getPid(signal)
        val rawLabels = pid?.states ?: SensorCatalog.findByKey(signal)?.field?.states ?: emptyMap()
        return rawLabels.mapValues { ParameterTranslator.translateIfEnabled(it.value) }
    }

    fun getStatusLabel(signal: String, value: Double?): String? {
        if (getSignalType(signal) != ValueKind.STATUS) return null

        if (value != null && value.isFinite()) {
            // toInt truncates toward zero, so 2.9 looks up label 2 and -0.5 looks up label 0.
            val rounded = value.toInt()
            getValueLabels(signal)[rounded]?.let { return it }
        }

        // A null, non-finite or unlabelled value gives a dash.
        return "—"
    }
}
