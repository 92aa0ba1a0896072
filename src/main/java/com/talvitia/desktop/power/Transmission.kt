package com.talvitia.desktop.power

import com.talvitia.desktop.locale.localize

/** Transmission type with localized names and its wire code. */
enum class Transmission(private val ruName: String, private val enName: String, val wireCode: String) {
    MANUAL("МКПП", "Manual", "MT"),
    AUTOMATIC("АКПП", "Automatic", "AT"),
    /**
     * ROBOT shares the AT wire code with AUTOMATIC, so a wire code cannot identify one constant.
     */
    ROBOT("Робот (DSG, S tronic)", "Robotized (DSG, S tronic)", "AT"),
    CVT("Вариатор", "CVT", "CVT");

    val localizedName: String get() = localize(ruName, enName)
}
