package com.talvitia.desktop.diagnostics

/**
 * Uses the same 0x07E0..0x07E8 address range as EcuCompatibility.defaultRange.
 */
object VagUdsCatalog : UdsCatalog(
    profile = EnhancedProfile(
        id = "vag-uds-engine",
        revision = 1,
        manufacturer = Manufacturer.VAG,
        diagnosticAddresses = DiagnosticAddress(0x07E0, 0x07E8),
        profileScopedIdentities = emptySet(),
        provenance = "txsd-core VagUdsCatalog (OBDb https://github.com/OBDb, CC BY-SA 4.0)",
    ),
    resources = arrayOf("obdb/vag-uds.tsv", "obdb/vag-uds-desktop.tsv"),
)
