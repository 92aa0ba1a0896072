package com.talvitia.desktop.diagnostics

// BMW DME UDS catalog, loaded from the bundled TSV resource.
object BmwUdsProfile : UdsCatalog(
    profile = EnhancedProfile(
        id = "bmw-uds-dme",
        version = 1,
        manufacturer = Manufacturer.BMW,
        address = DiagnosticAddress(txCanId = 0x6F1, rxCanId = 0x612, txExtension = 0x12, rxExtension = 0xF1),
        supportedProtocols = emptySet(),
        attribution = "OBDb https://github.com/OBDb (tests/test_cases), CC BY-SA 4.0",
    ),
    resources = *arrayOf("obdb/bmw-uds.tsv"),
)
