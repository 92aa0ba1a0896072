package com.talvitia.desktop.diagnostics

/**
 * Physical quantity reported by a sensor field. The plausible ranges in
 * ReadingValidator are keyed on the quantity.
 */
enum class SensorQuantity {
    /**
     * Each constant needs a branch in ReadingValidator.rangeFor, whose when has no else, so a new
     * constant must get a range.
     */
    TEMP_AIR,
    TEMP_FLUID,
    TEMP_EXHAUST,
    MISFIRE,
    LAMBDA,
    PRESSURE_INTAKE,
    PRESSURE_RAIL,
    PRESSURE_FUEL_LOW,
    PERCENT,
    LEVEL,
    TORQUE,
    ANGLE,
    INJ_QTY,           // injection quantity
    AIR_MASS,
    AIR_FLOW,
    SOOT_MASS,
    VOLTAGE,
    TURBO_RPM,         // turbocharger speed
    TIME_MS,           // time, ms
    PRESSURE_OIL;
}
