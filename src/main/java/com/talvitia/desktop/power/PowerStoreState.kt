package com.talvitia.desktop.power

/** Persisted state of [PowerStore]: the saved cars, the active car id and the run records. */
public data class PowerStoreState(
    val cars: List<PowerCar> = emptyList(),
    val activeCarId: String? = null,
    val runs: Map<String, PowerRunRecord> = emptyMap(),
) {
    /**
     * Falls back to the first car when no id is set or it matches none; null only with no cars.
     */
    public val activeCar: PowerCar?
        get() = cars.find { it.id == activeCarId } ?: cars.firstOrNull()

    /**
     * The last saved car whose non-empty VIN equals [vin], ignoring case; null when [vin] is empty
     * or no saved car matches.
     */
    internal fun findCarByVin(vin: String): PowerCar? {
        if (vin.isEmpty()) return null
        // With duplicate VINs the car later in the list wins.
        return cars.lastOrNull { it.vin.isNotEmpty() && it.vin.equals(vin, ignoreCase = true) }
    }
}
