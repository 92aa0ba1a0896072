package com.talvitia.desktop.diagnostics

/** The two addressing styles a request can use: physical requests to one ECU,
 *  or one functional request answered by every ECU on the bus. */
enum class Addressing { PHYSICAL, FUNCTIONAL }
