package com.talvitia.desktop.diagnostics

// BMW DME UDS catalog, loaded from the bundled TSV resource.
object BmwUdsProfile : UdsCatalog(
    protocol = EnhancedProfile(
        id = "bmw-uds-dme",
        version = 1,
        family = Manufacturer.BMW,
        address = DiagnosticAddress(txId = 0x6F1, rxId = 0x612, txExtension = 0x12, rxExtension = 0xF1),
        dids = emptySet(),
        source = "OBDb https://github.com/OBDb (tests/test_cases), CC BY-SA 4.0",
    ),
    resourcePaths = *arrayOf("obdb/bmw-uds.tsv"),
)
