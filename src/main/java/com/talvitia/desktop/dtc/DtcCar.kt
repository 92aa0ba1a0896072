package com.talvitia.desktop.dtc

data class DtcCar(
    val model: String = "",
    val engine: String = "",
    val power: String = "",
    val fuel: FuelType = FuelType.GASOLINE,
    val gearbox: TransmissionType? = null,
    val year: String = ""
) {

    companion object {

        fun fromCarInfo(carInfo: DtcCarInfo): DtcCar {
            // Blank parts are dropped so no stray spaces remain, e.g. make "" and model "Golf"
            // give "Golf".
            val brand = listOf(carInfo.make, carInfo.model)
                .filter { it.isNotBlank() }
                .joinToString(" ")

            // Keeps only the first four digits, e.g. "2015-2018" gives "2015" and "'15" gives
            // "15".
            val year = carInfo.year
                .filter { it.isDigit() }
                .take(4)

            // Power and fuel are not in DtcCarInfo, so they stay at their defaults ("" and
            // GASOLINE).
            return DtcCar(
                model = brand,
                engine = carInfo.engine,
                year = year,
                gearbox = TransmissionType.parse(carInfo.transmission)
            )
        }
    }

    /**
     * Returns true if model, engine, power and year are all filled in.
     */
    fun isComplete(): Boolean = listOf(model, engine, power, year).all { it.isNotBlank() }

    /**
     * Merges [other] into this car: for each field uses the value from [other]
     * only when this car's field is blank (or, for the gearbox, null). The fuel is kept.
     */
    fun mergeWith(other: DtcCar): DtcCar = copy(
        model = model.ifBlank { other.model },
        engine = engine.ifBlank { other.engine },
        power = power.ifBlank { other.power },
        gearbox = gearbox ?: other.gearbox,
        year = year.ifBlank { other.year }
    )

    /**
     * Fills in blank fields from [record] while keeping non-blank fields of this car.
     * The fuel is taken from the record whenever it can be parsed.
     */
    fun fromRecord(record: CarCache.Car): DtcCar {
        // Keeps digits only, e.g. "150 hp" gives "150".
        val normalizedPower = record.power.filter { it.isDigit() }
        // The record's name must equal an enum name, ignoring case; an unknown name gives null, so
        // the merge keeps this car's gearbox.
        val gearbox = TransmissionType.entries.firstOrNull {
            it.name.equals(record.transmission.trim(), ignoreCase = true)
        }
        val fromCacheRecord = DtcCar(
            model = record.model,
            engine = record.engine,
            power = normalizedPower,
            gearbox = gearbox,
            year = record.year
        )
        // Fields of this car that are not blank win over the record.
        val result = mergeWith(fromCacheRecord)
        val parsedFuel = FuelType.parse(record.fuel)
        // Unlike the other fields, a parsable record fuel overrides this car's fuel.
        return if (parsedFuel != null) result.copy(fuel = parsedFuel) else result
    }

    /**
     * Converts this car to a [CarCache.Car] suitable for storing in the VIN cache.
     */
    fun toRecord(): CarCache.Car = CarCache.Car(
        model = model,
        engine = engine,
        power = power,
        year = year,
        transmission = gearbox?.name ?: "",
        fuel = fuel.name
    )
}
