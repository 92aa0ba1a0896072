/*
 * Holds a fixed catalogue of enhanced diagnostic profiles and picks the ones that apply to a
 * vehicle from its VIN. identify first calls detectBrand, which checks the VIN format and maps its
 * three-character prefix to a Manufacturer. It then keeps every profile of that family and wraps
 * the outcome, with a status, in a ProfileResolution. Nothing is narrowed by address or DID set,
 * so all profiles of the same family come back together. The object keeps no mutable state, and
 * profiles is a read-only list.
 */
package com.talvitia.desktop.diagnostics

/**
 * As a Kotlin object, the profile list is built once on first access and shared by every caller.
 */
object ProfileRegistry {
    /**
     * Eleven profiles split five, three and three across the three families; identify returns them
     * in this declaration order. Entries with the same family and address, such as those at
     * 0x07E0/0x07E8, stay separate, each with its own DID set.
     */
    val profiles = listOf(
        EnhancedProfile(
            id = "vag-simos-research",
            version = 3,
            family = Manufacturer.VAG,
            address = DiagnosticAddress(0x07E0, 0x07E8),
            dids = setOf(
                0x200A, 0x200B, 0x200C, 0x200D, 0x201A, 0x201E, 0x13A0, 0x13AC,
                0x2027, 0x293B, 0x2025, 0x2932, 0x39C0, 0x39C1, 0x202F, 0x437C,
                0x4380, 0x39A2, 0x2904, 0x2004, 0x2029, 0x202A, 0x39A3, 0x10C0,
                0x2028, 0x209A, 0x1040, 0x1041, 0x2032, 0x2033, 0x1070, 0x20BA,
                0x210F, 0x11CD, 0x1001, 0x13CA, 0x1004, 0x14A6, 0x101E, 0x203C,
            ),
            source = "https://github.com/example-author/VW_Flash/blob/293f46d782bae2ced930497889b71eb782f122cb/logs/csv/parameters_22.csv",
        ),
        EnhancedProfile(
            id = "vag-golf-bms-research",
            version = 1,
            family = Manufacturer.VAG,
            address = DiagnosticAddress(0x0710, 0x077A),
            dids = setOf(0x2A07, 0x2A09, 0x2A0B, 0x2A0C, 0x2A10),
            source = "https://github.com/OBDb/Volkswagen-Golf/blob/0d29286e439d685adabfeef5903833629019f5b2/signalsets/v3/default.json",
        ),
        EnhancedProfile(
            id = "vag-t6-cxeb-dpf-research",
            version = 1,
            family = Manufacturer.VAG,
            address = DiagnosticAddress(0x07E0, 0x07E8),
            dids = setOf(0x208B, 0x208C, 0x208D, 0x2089, 0x20D8, 0x406C),
            source = "https://www.t6forum.com/threads/vw-t6-custom-pid-codes-for-dpf.33964/",
        ),
        EnhancedProfile(
            id = "vag-pq35-mqb-engine-research",
            version = 1,
            family = Manufacturer.VAG,
            address = DiagnosticAddress(0x07E0, 0x07E8),
            dids = setOf(
                0x100D, 0x1044, 0x1047, 0x105C, 0x106B, 0x10C2, 0x10E4,
                0x10F9, 0x10FB, 0x1114, 0x1116, 0x112C, 0x1135, 0x113D,
                0x1146, 0x1148, 0x117E, 0x11B2, 0x11BE, 0x11BF, 0x11CC,
                0x11F2, 0x1282, 0x1301, 0x14CB, 0x14CF, 0x14D0, 0x14F7,
                0x155A, 0x15AA, 0x1628, 0x162D, 0x166D, 0x179C, 0x2061,
                0x2062, 0x29D4,
            ),
            source = "https://github.com/OBDb/Audi-A3/blob/e4d9f206beb66f34c83d88be60179c9d46794d71/signalsets/v3/default.json",
        ),
        EnhancedProfile(
            id = "vag-pq35-mqb-gearbox-research",
            version = 1,
            family = Manufacturer.VAG,
            address = DiagnosticAddress(0x07E1, 0x07E9),
            dids = setOf(
                0x0327, 0x100B, 0x100C, 0x100E, 0x100F, 0x1010, 0x1021,
                0x102A, 0x102B, 0x102C, 0x1061, 0x106A, 0x1191, 0x2104,
                0x2110, 0x211A, 0x380C, 0x380D, 0x380E, 0x380F, 0x3816,
                0x3820, 0x3821, 0x3823, 0x3824, 0x382E, 0x3838, 0x3839,
                0x38EA, 0x38EB, 0x70D1,
            ),
            source = "https://github.com/OBDb/Audi-A3/blob/e4d9f206beb66f34c83d88be60179c9d46794d71/signalsets/v3/default.json",
        ),
        EnhancedProfile(
            id = "bmw-dme-research",
            version = 1,
            family = Manufacturer.BMW,
            address = DiagnosticAddress(0x06F1, 0x0612, false, 0x12, 0xF1),
            dids = setOf(0x4205, 0x4AB0, 0x586F, 0x4408, 0x402B, 0x582C, 0x58BA, 0x4AB1),
            source = "https://github.com/OBDb/BMW-5-Series/blob/8679c2491ea1cfddefadf2e1e0d3e93f303e5f4e/signalsets/v3/default.json",
        ),
        EnhancedProfile(
            id = "bmw-egs-research",
            version = 1,
            family = Manufacturer.BMW,
            address = DiagnosticAddress(0x06F1, 0x0618, false, 0x18, 0xF1),
            dids = setOf(0xDA12, 0xDA2A, 0xDA22, 0xDA25),
            source = "https://github.com/OBDb/BMW-5-Series/blob/8679c2491ea1cfddefadf2e1e0d3e93f303e5f4e/signalsets/v3/default.json",
        ),
        EnhancedProfile(
            id = "bmw-xdrive-research",
            version = 1,
            family = Manufacturer.BMW,
            address = DiagnosticAddress(0x06F1, 0x0619, false, 0x19, 0xF1),
            dids = setOf(0xDB32),
            source = "https://github.com/OBDb/BMW-3-Series/blob/95de2d4ca0759bd05c2a8f42f0576b8db2f35f3f/signalsets/v3/default.json",
        ),
        EnhancedProfile(
            id = "mercedes-engine-research",
            version = 1,
            family = Manufacturer.MERCEDES,
            address = DiagnosticAddress(0x07E0, 0x07E8),
            dids = setOf(0x2095, 0x2030, 0x0163, 0x016F, 0x2017, 0x2071),
            source = "https://github.com/OBDb/Mercedes-Benz-E-Class/blob/599203302424095a13c0e2b74687f115f74974e5/signalsets/v3/default.json",
        ),
        EnhancedProfile(
            id = "mercedes-transmission-research",
            version = 1,
            family = Manufacturer.MERCEDES,
            address = DiagnosticAddress(0x07E1, 0x07E9),
            dids = setOf(0x0230, 0x0234),
            source = "https://github.com/OBDb/Mercedes-Benz-E-Class/blob/599203302424095a13c0e2b74687f115f74974e5/signalsets/v3/default.json",
        ),
        EnhancedProfile(
            id = "mercedes-esp-research",
            version = 1,
            family = Manufacturer.MERCEDES,
            address = DiagnosticAddress(0x07E2, 0x07EA),
            dids = setOf(0x2001, 0x2002),
            source = "https://github.com/OBDb/Mercedes-Benz-C-Class/blob/986ef2248be95ff8695e2619d6a748277e99a597/signalsets/v3/default.json",
        ),
    )

    /**
     * Returns the manufacturer family for a VIN, or null when the VIN is absent, malformed or has
     * an unlisted prefix.
     */
    fun detectBrand(vin: String?): Manufacturer? {
        // Requires exactly 17 upper-case letters or digits and leaves out I, O and Q, as the VIN
        // alphabet does. matches() tests the whole string, so lower case or surrounding whitespace
        // fails.
        if (vin == null || !vin.matches(Regex("[A-HJ-NPR-Z0-9]{17}"))) return null
        // The first three characters form the world manufacturer identifier. For example, a VIN
        // starting with WVW maps to Manufacturer.VAG, and any prefix not listed returns null.
        return when (vin.take(3)) {
            "3MW", "4US", "5UX", "5YM", "WBA", "WBS", "WBX", "WBY" -> Manufacturer.BMW
            "4JG", "55S", "W1A", "W1K", "W1N", "WDB", "WDC", "WDD", "WDF" ->
                Manufacturer.MERCEDES
            "1V2", "1VW", "3VW", "LFV", "LSV", "TMB", "TRU", "VSS", "WA1",
            "WAU", "WV1", "WV2", "WVG", "WVW" -> Manufacturer.VAG
            else -> null
        }
    }

    /**
     * Callers may pass a different profile list. An empty list gives NO_PROFILE for every
     * recognised VIN.
     */
    fun identify(
        vin: String?,
        profiles: List<EnhancedProfile> = this.profiles,
    ): ProfileResolution {
        // A null VIN reports NO_IDENTITY. A VIN that is present but malformed or has an unknown
        // prefix reports NO_PROFILE, and the family is null in both cases.
        val family = detectBrand(vin) ?: return ProfileResolution(
            null,
            if (vin == null) ResolutionStatus.NO_IDENTITY else ResolutionStatus.NO_PROFILE,
        )
        // The filter keeps list order and ignores address and DIDs, so a VIN mapped to
        // Manufacturer.VAG activates all five matching profiles from the default list.
        val matches = profiles.filter { it.family == family }
        return if (matches.isEmpty()) {
            // A recognised family with no profile in the given list still reports that family
            // alongside NO_PROFILE.
            ProfileResolution(family, ResolutionStatus.NO_PROFILE)
        } else {
            // active and candidates hold the same profiles in the same order; candidates keeps
            // only their ids.
            ProfileResolution(family, ResolutionStatus.READY, active = matches, candidates = matches.map { it.id })
        }
    }
}
