package com.talvitia.desktop.diagnostics

import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Plausibility checks for decoded sensor readings.
 *
 * A reading is rejected when its payload is all FF, when the field does not
 * apply to the engine's fuel, when the value is outside the physical range of
 * its quantity, or when it contradicts the context (barometer, ambient
 * temperature). Across frames, readings far from the median of their group are
 * flagged as outliers.
 */
object ReadingValidator {

    /** One decoded indicator: did + sensor quantity + decoded value. */
    data class AcceptedReading(
        val did: Int,
        val quantity: SensorQuantity,
        val value: Double,
        val label: String = "",
    ) {
        override fun toString(): String = "Accepted(did=$did, quantity=$quantity, value=$value, id=$label)"
    }

    /** Plausible range for a sensor quantity depending on the mode. */
    fun rangeFor(q: SensorQuantity, ctx: BrandContext): ClosedFloatingPointRange<Double> = when (q) {
        SensorQuantity.TEMP_AIR -> -40.0..250.0
        SensorQuantity.TEMP_FLUID -> -40.0..160.0
        SensorQuantity.TEMP_EXHAUST -> -40.0..1200.0
        SensorQuantity.MISFIRE -> 0.0..1000.0
        SensorQuantity.LAMBDA -> if (ctx.isNotCranking) 0.5..20.0 else 0.0..40.0
        SensorQuantity.PRESSURE_INTAKE ->
            if (ctx.isNotCranking && ctx.fuel == FuelType.DIESEL) 60.0..450.0 else 20.0..450.0
        SensorQuantity.PRESSURE_RAIL -> when {
            !ctx.isNotCranking -> 0.0..2700.0
            ctx.fuel == FuelType.DIESEL -> 150.0..2700.0
            ctx.fuel == FuelType.PETROL -> 20.0..400.0
            else -> 20.0..2700.0
        }
        SensorQuantity.PRESSURE_FUEL_LOW -> if (ctx.isNotCranking) 100.0..1500.0 else 0.0..1500.0
        SensorQuantity.PERCENT -> -110.0..110.0
        SensorQuantity.LEVEL -> 0.0..100.0
        SensorQuantity.TORQUE -> -500.0..2000.0
        SensorQuantity.ANGLE -> -90.0..90.0
        SensorQuantity.INJ_QTY -> 0.0..150.0
        SensorQuantity.AIR_MASS -> 0.0..3000.0
        SensorQuantity.AIR_FLOW -> 0.0..2000.0
        SensorQuantity.SOOT_MASS -> 0.0..500.0
        SensorQuantity.VOLTAGE -> 0.0..32.0
        SensorQuantity.TURBO_RPM -> 0.0..300_000.0
        SensorQuantity.TIME_MS -> 0.0..100.0
        SensorQuantity.PRESSURE_OIL -> 0.0..10.0
    }

    /**
     * Whether the value lies in the plausible range of the field's quantity.
     * Fields without a quantity always pass.
     */
    fun isWithinRange(field: EnhancedField, value: Double, ctx: BrandContext): Boolean {
        val quantity = field.quantity ?: return true
        return value in rangeFor(quantity, ctx)
    }

    /**
     * Whether the applicability to the diagnostic procedure coincides with the engine of the car.
     * Guarantee: indicator for petrol is not output for diesel.
     */
    fun fuelMatches(required: FuelType, actualFuel: FuelType): Boolean =
        required == FuelType.ANY || actualFuel == FuelType.ANY || required == actualFuel

    /** Reason for rejecting one reading or null if accepted. */
    fun validateReading(
        quantity: SensorQuantity,
        required: FuelType,
        value: Double,
        bytes: ByteArray,
        ctx: BrandContext,
    ): String? {
        // 1) All payload bytes are FF ⇒ "no data" marker, not value 0.
        if (bytes.isNotEmpty() && bytes.all { it == 0xFF.toByte() }) return "нет значения (все FF)"

        // 2) Applicability by engine does not coincide with the car.
        if (!fuelMatches(required, ctx.fuel)) return "не для ${ctx.fuel.name.lowercase()}"

        // 3) Physically unreachable value.
        val allowed = rangeFor(quantity, ctx)
        // Steps run in order and the first failing check is the reason; the range already reflects
        // cranking state and fuel.
        if (value !in allowed) return "$quantity: %.4g вне %s".format(value, "${allowed.start}..${allowed.endInclusive}")

        // 4) Context checks: intake pressure far from the barometer while cranking, intake air colder than outside.
        ctx.baroKpa?.let { baro ->
            if (quantity == SensorQuantity.PRESSURE_INTAKE && ctx.isCranking && abs(value - baro) > 20.0) {
                // Example: barometer 100 kPa while cranking rejects an intake pressure of 125,
                // while 115 passes.
                return "$quantity: %.4g при барометре %.0f кПа".format(value, baro)
            }
        }
        // Example: ambient 20 °C rejects intake air of 4, while 5 passes because the limit itself
        // is allowed.
        ctx.ambientC?.let { ambient ->
            if (quantity == SensorQuantity.TEMP_AIR && value < ambient - 15.0) {
                return "$quantity: %.4g ниже наружной %.0f °C".format(value, ambient)
            }
        }
        return null
    }

    /**
     * Validates a whole frame: returns the id of the first rejected field with
     * the reason, or null if the frame is clean.
     */
    fun validateFrame(frame: EnhancedDid, payload: ByteArray, ctx: BrandContext): String? {
        // Fields without a quantity, or that fail to decode, are skipped, and the first rejection
        // ends the loop.
        for (f in frame.fields) {
            val q = f.quantity ?: continue
            val value = f.decode(payload) ?: continue
            // The whole payload is passed as the bytes, so the all-FF check applies to the frame,
            // not to the field.
            val reason = validateReading(q, f.engine, value, payload, ctx)
            if (reason != null) return "${f.id} $reason"
        }
        return null
    }

    /**
     * Outliers across frames: an exhaust temperature above 3× the median of all
     * exhaust readings and more than 100 over it is flagged. When the context
     * says the engine is not cranking, intake and rail pressures above twice or
     * below half the median of their group are flagged as well.
     */
    fun findOutliers(readings: List<AcceptedReading>, ctx: BrandContext): Map<AcceptedReading, String> {
        // mutableMapOf keeps insertion order, so exhaust outliers come before pressure ones.
        val out = mutableMapOf<AcceptedReading, String>()
        val exhaust = readings.filter { it.quantity == SensorQuantity.TEMP_EXHAUST }
        if (exhaust.size >= 3) {
            // For even sizes this takes the upper middle: values 100, 200, 300, 400 give index 2,
            // so 300.
            val median = exhaust.map { it.value }.sorted()[exhaust.size / 2]
            // A zero or negative median gives no usable multiple, so the group is skipped.
            if (median > 0) {
                for (r in exhaust) {
                    // Both conditions are needed. With median 20, a value of 70 is over 3× but
                    // only 50 above, so it is not flagged; with median 200, 650 is.
                    if (r.value > median * 3.0 && r.value - median > 100.0) {
                        out[r] = "${r.quantity}: %.4g при медиане %.4g".format(r.value, median)
                    }
                }
            }
        }
        // Pressures: more than twice or less than half the median of the group.
        if (ctx.isNotCranking) {
            for (q in listOf(SensorQuantity.PRESSURE_INTAKE, SensorQuantity.PRESSURE_RAIL)) {
                val group = readings.filter { it.quantity == q }
                if (group.size >= 3) {
                    val median = group.map { it.value }.sorted()[group.size / 2]
                    if (median <= 0) continue
                    for (r in group) {
                        // Example: median 100 flags 210 and 45, while 200 and 50 pass.
                        if (r.value > median * 2.0 || r.value < median / 2.0) {
                            out[r] = "$q: %.4g при медиане %.4g".format(r.value, median)
                        }
                    }
                }
            }
        }
        return out
    }

    /** Fuel type for an engine code; unknown or null codes give ANY. */
    fun fuelFromCode(code: Int?): FuelType = when (code) {
        0x01, 0x02, 0x03, 0x05, 0x06, 0x07, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x11, 0x12 -> FuelType.PETROL
        0x04, 0x13 -> FuelType.DIESEL
        else -> FuelType.ANY
    }

    /** Fuel by vote counts. */
    fun fuelByCount(diesel: Int, petrol: Int): FuelType = when {
        // A fuel wins only with at least 2 votes and at least twice the other plus 2. Diesel 4
        // against petrol 1 gives DIESEL, while 3 against 1 gives ANY.
        diesel >= 2 && diesel >= petrol * 2 + 2 -> FuelType.DIESEL
        petrol >= 2 && petrol >= diesel * 2 + 2 -> FuelType.PETROL
        else -> FuelType.ANY
    }

    /**
     * Parse the entire diagnostic snapshot: rejected frames go into descriptions,
     * the rest - in records. The fuel of the engine is defined by the votes of the frames,
     * if the context does not already fix it.
     */
    fun buildReport(
        probed: List<Pair<EnhancedDid, ByteArray>>,
        ctx: BrandContext,
    ): DiagnosisReport {
        // Here ctx.fuel is ANY, so fuelMatches never rejects during this vote pass, and only
        // frames passing the other checks vote.
        val fuel = if (ctx.fuel != FuelType.ANY) ctx.fuel else {
            var diesel = 0
            var petrol = 0
            for ((frame, payload) in probed) {
                if (validateFrame(frame, payload, ctx) == null) {
                    // A frame votes with its first non-ANY engine among fields that have a
                    // quantity, so frames with only ANY fields do not vote.
                    val engine = frame.fields.filter { it.quantity != null }.map { it.engine }.firstOrNull { it != FuelType.ANY }
                    // Any non-null engine other than DIESEL counts as petrol.
                    if (engine == FuelType.DIESEL) diesel++ else if (engine != null) petrol++
                }
            }
            fuelByCount(diesel, petrol)
        }
        // The second pass uses the resolved fuel, so fields for the other engine now reject their
        // frame.
        val resolvedCtx = ctx.copy(fuel = fuel)

        // Keyed by did in probe order, so a later frame with the same did replaces an earlier
        // reason.
        val descriptions = LinkedHashMap<Int, String>()
        val accepted = mutableListOf<AcceptedReading>()
        for ((frame, payload) in probed) {
            val reason = validateFrame(frame, payload, resolvedCtx)
            if (reason != null) {
                descriptions[frame.did] = reason
                continue
            }
            for (f in frame.fields) {
                val q = f.quantity ?: continue
                val value = f.decode(payload) ?: continue
                accepted += AcceptedReading(frame.did, q, value)
            }
        }
        for ((r, reason) in findOutliers(accepted, resolvedCtx)) {
            // putIfAbsent keeps a validation reason over an outlier one, and only the first
            // outlier per did is kept.
            descriptions.putIfAbsent(r.did, reason)
        }
        val records = LinkedHashMap<Int, EnhancedDid>()
        for ((frame, _) in probed) {
            // Any did with a description is left out of records, including other frames sharing
            // that did.
            if (!descriptions.containsKey(frame.did)) records[frame.did] = frame
        }
        return DiagnosisReport(records = records, descriptions = descriptions, fuel = fuel)
    }
}
