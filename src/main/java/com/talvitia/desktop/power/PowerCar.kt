package com.talvitia.desktop.power

import com.talvitia.desktop.locale.localize
import java.time.Year
import java.util.UUID

/**
 * A car built without an id gets a fresh random UUID, while copy() keeps the existing id.
 */
data class PowerCar(
    val id: String = UUID.randomUUID().toString(),
    val make: String = "",
    val model: String = "",
    val year: String = "",
    val engine: String = "",
    val stage: TuningStage? = null,
    val transmission: Transmission? = null,
    val drivetrain: DriveType? = null,
    val tires: String = "",
    val weight: String = "",
    /** Vehicle identification number. */
    val vin: String = ""
) {
    /** Make, model and year joined by spaces, skipping empty parts. */
    val fullTitle: String
        get() = listOf(make, model, year)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .joinToString(" ")

    /** Caption without the year; a placeholder when make and model are both empty. */
    val title: String
        get() = listOf(make, model)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .joinToString(" ")
            .ifEmpty { localize("Новый автомобиль", "New vehicle") }

    /** Fills an empty VIN and does not overwrite an entered one. */
    fun withVin(vin: String): PowerCar =
        if (this.vin.isBlank() && vin.isNotEmpty()) copy(vin = vin) else this

    /** Error text for each incorrect field. */
    fun validate(): Map<String, String> =
        buildMap {
            // Keys are the property names. An empty map means every field passed.
            if (make.isBlank()) put("make", localize("Укажите марку", "Enter the make"))
            if (model.isBlank()) put("model", localize("Укажите модель", "Enter the model"))
            // Blank or non-numeric text gives null and so produces the year error.
            val yearValue = year.trim().toIntOrNull()
            // The upper bound is read at each call, so in year N the accepted range is 1950..N+1,
            // both ends included.
            if (yearValue == null || yearValue !in 1950..(Year.now().value + 1)) {
                put("year", localize("Год — четыре цифры, например 2010", "Year — four digits, e.g. 2010"))
            }
            if (engine.isBlank()) {
                put("engine", localize("Укажите двигатель и мощность", "Enter the engine and power"))
            }
            if (stage == null) put("stage", localize("Выберите степень доработок", "Select the modification level"))
            if (transmission == null) put("transmission", localize("Выберите КПП", "Select the gearbox"))
            if (drivetrain == null) put("drivetrain", localize("Выберите привод", "Select the drivetrain"))
            if (tires.isBlank()) put("tires", localize("Укажите шины", "Enter the tyres"))
            // Only whole numbers pass, so "1450.5" is reported like an empty weight. The accepted
            // range is 500..5000 inclusive.
            val weightValue = weight.trim().toIntOrNull()
            if (weightValue == null || weightValue !in 500..5000) {
                put("weight", localize("Укажите массу — без неё график не построить", "Enter the weight — the graph cannot be built without it"))
            }
        }

    companion object {
        /** Trimmed upper-case VIN, or an empty string when it is missing, empty or "unknown". */
        fun normalize(vin: String?): String {
            val value = (vin ?: "").trim().uppercase()
            // value is already upper-case, so the comparison must ignore case to match "unknown".
            return if (value.isEmpty() || value.equals("unknown", ignoreCase = true)) "" else value
        }
    }
}
