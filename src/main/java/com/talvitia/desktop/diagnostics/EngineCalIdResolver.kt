package com.talvitia.desktop.diagnostics

object EngineCalIdResolver {
    data class Result(val ecu: Int?, val value: String, val reason: String)

    // OBD2 codes that, together with RPM (0C), mark an ECU as the engine.
    private val SUPPORTED_CODES: Set<String> = setOf("0E", "10", "1F", "22", "23", "51", "59", "5D", "5E", "6D")

    fun resolve(
        supportedByEcu: Map<Int, Set<String>>,
        calidsByEcu: Map<Int, List<String>>,
    ): Result {
        // ECUs that advertise OBD2 RPM and at least one of the engine codes.
        val rpmAndCodeEcus = supportedByEcu
            .filterValues { supported ->
                "0C" in supported && supported.any { it in SUPPORTED_CODES }
            }
            .keys
        // The standard engine addresses win whenever they advertise OBD2 RPM.
        val preferred = listOf(0x0000_07E8, 0x18DA_F110)
        /**
         * Preferred addresses need only RPM (0C), not an engine code; list order decides, so 0x7E8
         * beats 0x18DAF110 when both qualify.
         */
        val configuredFallback: Int? = preferred.firstOrNull { configId ->
            val supported = supportedByEcu[configId] ?: return@firstOrNull false
            "0C" in supported
        }

        val chosen = when {
            configuredFallback != null -> configuredFallback
            // Without a preferred address, exactly one RPM-and-code ECU is required; none or
            // several give ENGINE_NOT_CONFIRMED.
            rpmAndCodeEcus.size == 1 -> rpmAndCodeEcus.single()
            else -> return Result(
                null,
                "",
                "ENGINE_NOT_CONFIRMED",
            )
        }

        // Calibration IDs of the chosen ECU only, cleaned and deduplicated.
        val calids = (calidsByEcu[chosen] ?: emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .filter { calid ->
                // Entries starting with another module's prefix are not engine calibration IDs.
                !MODULE_PREFIX_REGEX.containsMatchIn(calid)
            }

        /**
         * Only a single surviving ID is confirmed; two distinct IDs give an empty value, never a
         * pick.
         */
        return when (calids.size) {
            0 -> Result(chosen, "", "ENGINE_CALID_UNAVAILABLE")
            1 -> Result(chosen, calids.single(), "CONFIRMED")
            else -> Result(chosen, "", "AMBIGUOUS_ENGINE_CALIDS")
        }
    }

    /**
     * Anchored and case-insensitive: "nox123" is dropped, but "A SCR" is kept.
     */
    private val MODULE_PREFIX_REGEX: Regex = Regex(
        "^(?:SCR|NOX|PMS|DPF|TCM|TRANSMIS|GEARBOX)",
        RegexOption.IGNORE_CASE,
    )
}
