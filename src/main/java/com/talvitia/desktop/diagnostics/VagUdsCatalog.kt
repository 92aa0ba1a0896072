/*
 * Defines the VAG engine UDS catalog, which transmits on 0x7E0 and receives on 0x7E8, with its
 * signals loaded from two TSV resources.
 */
package com.talvitia.desktop.diagnostics

object VagUdsCatalog : UdsCatalog(
    protocol = EnhancedProfile(
        id = "vag-uds-engine",
        version = 1,
        family = Manufacturer.VAG,
        address = DiagnosticAddress(0x07E0, 0x07E8),
        dids = emptySet(),
        source = "txsd-core VagUdsCatalog (OBDb https://github.com/OBDb, CC BY-SA 4.0)",
    ),
    resourcePaths = *arrayOf("obdb/vag-uds.tsv", "obdb/vag-uds-desktop.tsv"),
)
