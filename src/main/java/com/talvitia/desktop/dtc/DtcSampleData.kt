/*
 * Provides fixed demo inputs: four codes, two stored and two pending, one vehicle, and a symptom
 * text.
 */
package com.talvitia.desktop.dtc

import com.talvitia.desktop.locale.localize

object DtcSampleData {
    val codes: List<DtcCodeItem> = listOf(
        DtcCodeItem("P0171", DtcCodeItem.CodeStatus.STORED),
        DtcCodeItem("P2187", DtcCodeItem.CodeStatus.STORED),
        DtcCodeItem("P0300", DtcCodeItem.CodeStatus.PENDING),
        DtcCodeItem("P0507", DtcCodeItem.CodeStatus.PENDING),
    )

    /**
     * Power and year are kept as strings, matching the string fields of DtcAnalysisRequest.
     */
    val sampleVehicle: DtcCar = DtcCar(
        model = "Skoda Octavia A5",
        engine = "1.8 TSI CDAB",
        power = "152",
        fuel = FuelType.GASOLINE,
        gearbox = TransmissionType.MANUAL,
        year = "2011",
    )

    /**
     * Passes Russian and English versions of the same symptom to localize and returns whichever it
     * gives back.
     */
    fun getSymptomDescription(): String = localize(
        "Неровный холостой ход, иногда дёргается, свист под капотом",
        "Rough idle, occasional jerking, whistling under the hood",
    )
}
