/*
 * Maps OBD-II PID codes to display names, units, expected byte counts and decoders, and turns the
 * raw data bytes of an ECU reply into a number. The pidInfos table starts as a literal map. Init
 * blocks then run in source order to add or replace entries for multi-sensor, DPF, EGT and
 * wideband O2 PIDs, and finally hand the finished map to StandardPidFields. Every lookup goes
 * through findInfo, which uppercases the code. decode checks the decoder, the byte count and any
 * support bitmap before calling the formula. sortPids splits a set of codes into an ordered
 * live-table list and a hidden list.
 */
package com.talvitia.desktop.diagnostics

/**
 * OBD-II PID catalog: Russian and English display names, units, byte counts
 * and a decoder for each supported PID.
 */
object PidCatalog {

    /**
     * Description of a single PID + a decoder function.
     * [responseBytes] = number of PID-specific data bytes expected after the
     * mode+PID header (e.g. PID 01 returns A B C D → 4).
     */
    data class PidInfo(
        val pid: String,
        val nameRu: String,
        val nameEn: String,
        val unit: String,
        val bytesNeeded: Int,
        val liveDisplay: Boolean = true,
        val responseBytes: Int = bytesNeeded,
        val formula: ((List<Int>) -> Double)?
    )

    /** Result of [sortPids]: PIDs for the live table and the hidden rest. */
    data class SortedPids(
        val main: List<String>,
        val hidden: List<String>
    )

    /** PIDs that are never shown in the live table. */
    private val notLivePids = setOf("01", "02", "03", "12", "13", "1C", "1E", "20", "40", "41", "51", "5F")

    /** Language provider; defaults to English. */
    private var languageProvider: () -> String = { defaultLanguage() }

    /**
     * Supplies the initial value of languageProvider.
     */
    private fun defaultLanguage(): String = "en"

    /** Short identifiers for the standard PIDs. */
    private val shortNames: Map<String, String> = mapOf(
        "01" to "MON_STATUS",
        "02" to "FRZ_DTC",
        "03" to "FUEL_SYS",
        "04" to "LOAD",
        "05" to "ECT",
        "06" to "STFT_B1",
        "07" to "LTFT_B1",
        "08" to "STFT_B2",
        "09" to "LTFT_B2",
        "0A" to "FUEL_P",
        "0B" to "MAP",
        "0C" to "RPM",
        "0D" to "SPD",
        "0E" to "ADV",
        "0F" to "IAT",
        "10" to "MAF",
        "11" to "TPS",
        "12" to "SEC_AIR",
        "13" to "O2_PRES",
        "14" to "O2_B1S1",
        "15" to "O2_B1S2",
        "16" to "O2_B1S3",
        "17" to "O2_B1S4",
        "18" to "O2_B2S1",
        "19" to "O2_B2S2",
        "1A" to "O2_B2S3",
        "1B" to "O2_B2S4",
        "1C" to "OBD_STD",
        "1E" to "AUX_IN",
        "1F" to "RUN_T",
        "20" to "SUPP_PIDS_21_40",
        "21" to "DIST_MIL",
        "22" to "FRP_REL",
        "23" to "FRP_DSL",
        "24" to "WO2_B1S1_V",
        "2C" to "EGR_CMD",
        "2D" to "EGR_ERR",
        "2E" to "EVAP_CMD",
        "2F" to "FUEL_LVL",
        "30" to "WARM_UPS",
        "31" to "DIST_CLR",
        "32" to "EVAP_P",
        "33" to "BARO",
        "34" to "WO2_B1S1_L",
        "38" to "WO2_B2S1_L",
        "3C" to "CAT_B1S1",
        "3D" to "CAT_B2S1",
        "3E" to "CAT_B1S2",
        "3F" to "CAT_B2S2",
        "40" to "SUPP_PIDS_41_60",
        "41" to "MON_CYC",
        "42" to "VBAT",
        "43" to "ABS_LOAD",
        "44" to "EQ_RATIO",
        "45" to "TPS_R",
        "46" to "AMB_T",
        "47" to "TPS_B",
        "48" to "TPS_C",
        "49" to "APP_D",
        "4A" to "APP_E",
        "4B" to "APP_F",
        "4C" to "CMDTHRT",
        "4D" to "MIL_TIME",
        "4E" to "CLR_TIME",
        "50" to "MAF_MAX",
        "51" to "FUEL_TYPE",
        "52" to "ETHANOL",
        "53" to "EVAP_P_ABS",
        "54" to "EVAP_P_SIGN",
        "55" to "SO2_TRIM_B1",
        "56" to "LO2_TRIM_B1",
        "57" to "SO2_TRIM_B2",
        "58" to "LO2_TRIM_B2",
        "59" to "FRP_ABS",
        "5A" to "APP_REL",
        "5B" to "HV_LIFE",
        "5C" to "OIL_T",
        "5D" to "INJ_T",
        "5E" to "FUEL_RT",
        "5F" to "EMIS_REQ",
        "61" to "TRQ_D",
        "62" to "TRQ_A",
        "63" to "TRQ_R",
        "64" to "TRQ_IDLE",
        "67" to "ECT_S1S2",
        "68" to "IAT_S1S2",
        "70" to "BOOST",
        "78" to "EGT_B1",
        "87" to "MAP_A",
        "8E" to "TRQ_F",
        "9D" to "FUEL_MASS_RT",
        "9E" to "EXH_FLOW",
        "A6" to "ODO"
    )

    /**
     * Keyed by uppercase two-digit hex codes, the same form findInfo produces. The map is mutable
     * because the init blocks below add or overwrite entries after this literal is built. For
     * example, the "6B" and "7A" placeholders here (no decoder, liveDisplay false) are replaced
     * with decodable entries. The property must stay above those init blocks, because an object
     * runs property initializers and init blocks in textual order. Iteration over the keys follows
     * insertion order, so codes added in init blocks come after the literal ones.
     */
    private val pidInfos: MutableMap<String, PidInfo> = mutableMapOf(
        "01" to PidInfo("01", "Статус мониторинга", "Monitor Status", "", 4, formula = ::decodeMonitorStatus),
        "02" to PidInfo("02", "DTC стоп-кадра", "Freeze DTC", "", 2, formula = ::decodeFreezeDtc),
        "03" to PidInfo("03", "Статус топливной системы", "Fuel System Status", "", 2, formula = ::decodeFuelSystemStatus),
        "04" to PidInfo("04", "Нагрузка двигателя", "Engine Load", "%", 1, formula = ::decodeEngineLoad),
        "05" to PidInfo("05", "Температура ОЖ", "Coolant Temperature", "°C", 1, formula = ::decodeCoolantTemp),
        "06" to PidInfo("06", "Краткосрочная коррекция топлива (банк 1)", "Short Term Fuel Trim Bank 1", "%", 1, formula = ::decodeShortTermFuelTrimB1),
        "07" to PidInfo("07", "Долгосрочная коррекция топлива (банк 1)", "Long Term Fuel Trim Bank 1", "%", 1, formula = ::decodeLongTermFuelTrimB1),
        "08" to PidInfo("08", "Краткосрочная коррекция топлива (банк 2)", "Short Term Fuel Trim Bank 2", "%", 1, formula = ::decodeShortTermFuelTrimB2),
        "09" to PidInfo("09", "Долгосрочная коррекция топлива (банк 2)", "Long Term Fuel Trim Bank 2", "%", 1, formula = ::decodeLongTermFuelTrimB2),
        "0A" to PidInfo("0A", "Давление в топливной рампе", "Fuel Pressure", "kPa", 1, formula = ::decodeFuelPressure),
        "0B" to PidInfo("0B", "Давление во впускном коллекторе", "Intake Manifold Pressure", "kPa", 1, formula = ::decodeIntakeManifoldPressure),
        "0C" to PidInfo("0C", "Обороты двигателя", "Engine RPM", "rpm", 2, formula = ::decodeEngineRpm),
        "0D" to PidInfo("0D", "Скорость", "Vehicle Speed", "km/h", 1, formula = ::decodeVehicleSpeed),
        "0E" to PidInfo("0E", "Угол опережения зажигания", "Timing Advance", "°", 1, formula = ::decodeTimingAdvance),
        "0F" to PidInfo("0F", "Температура впуска", "Intake Air Temp", "°C", 1, formula = ::decodeIntakeAirTemp),
        "10" to PidInfo("10", "Расход воздуха MAF", "MAF Air Flow Rate", "g/s", 2, formula = ::decodeMafAirFlow),
        "11" to PidInfo("11", "Положение дросселя", "Throttle Position", "%", 1, formula = ::decodeThrottlePosition),
        "12" to PidInfo("12", "Статус вторичного воздуха", "Commanded Secondary Air Status", "", 1, formula = ::decodeSecondaryAirStatus),
        "13" to PidInfo("13", "Датчики кислорода присутствуют", "Oxygen Sensors Present", "", 1, formula = ::decodeOxygenSensorsPresent),
        "14" to PidInfo("14", "O2 B1S1 напряжение", "O2 Sensor B1S1 Voltage", "V", 2, formula = ::decodeO2B1S1Voltage),
        "15" to PidInfo("15", "O2 B1S2 напряжение", "O2 Sensor B1S2 Voltage", "V", 2, formula = ::decodeO2B1S2Voltage),
        "16" to PidInfo("16", "O2 B1S3 напряжение", "O2 Sensor B1S3 Voltage", "V", 2, formula = ::decodeO2B1S3Voltage),
        "17" to PidInfo("17", "O2 B1S4 напряжение", "O2 Sensor B1S4 Voltage", "V", 2, formula = ::decodeO2B1S4Voltage),
        "18" to PidInfo("18", "O2 B2S1 напряжение", "O2 Sensor B2S1 Voltage", "V", 2, formula = ::decodeO2B2S1Voltage),
        "19" to PidInfo("19", "O2 B2S2 напряжение", "O2 Sensor B2S2 Voltage", "V", 2, formula = ::decodeO2B2S2Voltage),
        "1A" to PidInfo("1A", "O2 B2S3 напряжение", "O2 Sensor B2S3 Voltage", "V", 2, formula = ::decodeO2B2S3Voltage),
        "1B" to PidInfo("1B", "O2 B2S4 напряжение", "O2 Sensor B2S4 Voltage", "V", 2, formula = ::decodeO2B2S4Voltage),
        "1C" to PidInfo("1C", "Стандарт OBD", "OBD Standards", "", 1, formula = ::decodeObdStandard),
        "1E" to PidInfo("1E", "Статус доп. входа", "Auxiliary Input Status", "", 1, formula = ::decodeAuxInputStatus),
        "1F" to PidInfo("1F", "Время работы двигателя", "Engine Run Time", "s", 2, formula = ::decodeEngineRunTime),
        "20" to PidInfo("20", "Маска поддерживаемых PID (21-40)", "Supported PIDs (21-40)", "", 4, formula = ::decodeSupportedPids21to40),
        "4F" to PidInfo("4F", "Максимальные значения датчиков", "Maximum values for sensors", "", 4, liveDisplay = false, formula = null),
        "65" to PidInfo("65", "Поддержка вспомогательных входов/выходов", "Auxiliary input/output supported", "", 1, liveDisplay = false, formula = null),
        "69" to PidInfo("69", "Параметры EGR", "Commanded EGR and EGR error", "", 0, liveDisplay = false, formula = null),
        "6B" to PidInfo("6B", "Температура системы EGR", "Exhaust gas recirculation temperature", "°C", 0, liveDisplay = false, formula = null),
        "6D" to PidInfo("6D", "Параметры управления давлением топлива", "Fuel pressure control system", "", 0, liveDisplay = false, formula = null),
        "71" to PidInfo("71", "Управление турбиной с изменяемой геометрией", "Variable geometry turbo control", "", 6, liveDisplay = false, formula = null),
        "7A" to PidInfo("7A", "Перепад давления сажевого фильтра", "Diesel particulate filter differential pressure", "", 0, liveDisplay = false, formula = null),
        "83" to PidInfo("83", "Данные датчиков NOx", "NOx sensor", "", 0, liveDisplay = false, formula = null),
        "85" to PidInfo("85", "Система реагента NOx", "NOx reagent system", "", 0, liveDisplay = false, formula = null),
        "88" to PidInfo("88", "Состояние системы SCR", "SCR inducement system state", "", 0, liveDisplay = false, formula = null),
        "8B" to PidInfo("8B", "Система доочистки дизельного выхлопа", "Diesel aftertreatment system", "", 0, liveDisplay = false, formula = null),
        "8F" to PidInfo("8F", "Датчик твёрдых частиц", "Particulate matter sensor output", "", 0, liveDisplay = false, formula = null),
        "21" to PidInfo("21", "Пробег с включенным MIL", "Distance Traveled with MIL On", "km", 2, formula = ::decodeDistanceWithMil),
        "22" to PidInfo("22", "Давление в рампе (отн. вакуума)", "Fuel Rail Pressure (relative)", "kPa", 2, formula = ::decodeFuelRailPressureRelative),
        "23" to PidInfo("23", "Давление в рампе (дизель/GDI)", "Fuel Rail Pressure (diesel/GDI)", "kPa", 2, formula = ::decodeFuelRailPressureDiesel),
        "24" to PidInfo("24", "Широкополосный O2 B1S1 (напряжение)", "Wideband O2 B1S1 (Voltage)", "V", 4, formula = ::decodeWidebandO2Voltage),
        "2C" to PidInfo("2C", "Команда EGR", "Commanded EGR", "%", 1, formula = ::decodeCommandedEgr),
        "2D" to PidInfo("2D", "Ошибка EGR", "EGR Error", "%", 1, formula = ::decodeEgrError),
        "2E" to PidInfo("2E", "Продувка адсорбера (команда)", "Commanded Evaporative Purge", "%", 1, formula = ::decodeCommandedEvapPurge),
        "30" to PidInfo("30", "Прогревов после очистки DTC", "Warm-ups Since Codes Cleared", "", 1, formula = ::decodeWarmupsSinceClear),
        "2F" to PidInfo("2F", "Уровень топлива", "Fuel Level", "%", 1, formula = ::decodeFuelLevel),
        "31" to PidInfo("31", "Пробег с очисткой DTC", "Distance Traveled Since Codes Cleared", "km", 2, formula = ::decodeDistanceSinceClear),
        "32" to PidInfo("32", "Давление паров EVAP", "Evap System Vapor Pressure", "Pa", 2, formula = ::decodeEvapVaporPressure),
        "33" to PidInfo("33", "Атмосферное давление", "Barometric Pressure", "kPa", 1, formula = ::decodeBarometricPressure),
        "34" to PidInfo("34", "Широкополосный O2 B1S1 (лямбда)", "Wideband O2 B1S1 (Lambda)", "λ", 4, formula = ::decodeWidebandO2B1Lambda),
        "38" to PidInfo("38", "Широкополосный O2 B2S1 (лямбда)", "Wideband O2 B2S1 (Lambda)", "λ", 4, formula = ::decodeWidebandO2B2Lambda),
        "40" to PidInfo("40", "Маска поддерживаемых PID (41-60)", "Supported PIDs (41-60)", "", 4, formula = ::decodeSupportedPids41to60),
        "3C" to PidInfo("3C", "Температура катализатора B1S1", "Catalyst Temperature B1S1", "°C", 2, formula = ::decodeCatalystTempB1S1),
        "3D" to PidInfo("3D", "Температура катализатора B2S1", "Catalyst Temperature B2S1", "°C", 2, formula = ::decodeCatalystTempB2S1),
        "3E" to PidInfo("3E", "Температура катализатора B1S2", "Catalyst Temperature B1S2", "°C", 2, formula = ::decodeCatalystTempB1S2),
        "3F" to PidInfo("3F", "Температура катализатора B2S2", "Catalyst Temperature B2S2", "°C", 2, formula = ::decodeCatalystTempB2S2),
        "41" to PidInfo("41", "Статус мониторинга (цикл)", "Monitor Status This Drive Cycle", "", 4, formula = ::decodeMonitorStatusDriveCycle),
        "42" to PidInfo("42", "Напряжение управления", "Control Module Voltage", "V", 2, formula = ::decodeControlModuleVoltage),
        "43" to PidInfo("43", "Абсолютная нагрузка двигателя", "Absolute Engine Load", "%", 2, formula = ::decodeAbsoluteEngineLoad),
        "44" to PidInfo("44", "Эквивалентное соотношение топливо/воздух", "Fuel/Air Equivalence Ratio", "λ", 2, formula = ::decodeFuelAirEquivalence),
        "45" to PidInfo("45", "Относительное положение дросселя", "Relative Throttle Position", "%", 1, formula = ::decodeRelativeThrottle),
        "46" to PidInfo("46", "Температура окружающего воздуха", "Ambient Air Temperature", "°C", 1, formula = ::decodeAmbientAirTemp),
        "47" to PidInfo("47", "Абсолютное положение дросселя B", "Absolute Throttle Position B", "%", 1, formula = ::decodeAbsoluteThrottleB),
        "48" to PidInfo("48", "Абсолютное положение дросселя C", "Absolute Throttle Position C", "%", 1, formula = ::decodeAbsoluteThrottleC),
        "49" to PidInfo("49", "Положение педали акселератора D", "Accelerator Pedal Position D", "%", 1, formula = ::decodeAcceleratorPedalD),
        "4A" to PidInfo("4A", "Положение педали акселератора E", "Accelerator Pedal Position E", "%", 1, formula = ::decodeAcceleratorPedalE),
        "4B" to PidInfo("4B", "Положение педали акселератора F", "Accelerator Pedal Position F", "%", 1, formula = ::decodeAcceleratorPedalF),
        "4C" to PidInfo("4C", "Положение дросселя (команда)", "Commanded Throttle Actuator", "%", 1, formula = ::decodeCommandedThrottle),
        "4D" to PidInfo("4D", "Время работы с MIL", "Time Run with MIL On", "min", 2, formula = ::decodeTimeWithMilOn),
        "4E" to PidInfo("4E", "Время после очистки DTC", "Time Since Codes Cleared", "min", 2, formula = ::decodeTimeSinceClear),
        "50" to PidInfo("50", "Макс. расход воздуха MAF", "Maximum MAF Air Flow", "g/s", 1, responseBytes = 4, formula = ::decodeMaxMafAirFlow),
        "51" to PidInfo("51", "Тип топлива", "Fuel Type", "", 1, formula = ::decodeFuelType),
        "52" to PidInfo("52", "Этанол в топливе", "Ethanol Fuel %", "%", 1, formula = ::decodeEthanolPercent),
        "53" to PidInfo("53", "Давление паров EVAP (abs)", "Evap System Vapor Pressure (abs)", "kPa", 2, formula = ::decodeEvapVaporPressureAbs),
        "54" to PidInfo("54", "Давление паров EVAP", "Evap System Vapor Pressure", "Pa", 2, formula = ::decodeEvapVaporPressureGauge),
        "55" to PidInfo("55", "Кратк. коррекция 2-го O2 (банк 1)", "Short Secondary O2 Trim Bank 1", "%", 2, formula = ::decodeShortSecondaryO2Trim),
        "56" to PidInfo("56", "Долг. коррекция 2-го O2 (банк 1)", "Long Secondary O2 Trim Bank 1", "%", 2, formula = ::decodeLongSecondaryO2Trim),
        "57" to PidInfo("57", "Кратк. коррекция 2-го O2 (банк 2)", "Short Secondary O2 Trim Bank 2", "%", 2, formula = ::decodeShortSecondaryO2TrimB2),
        "58" to PidInfo("58", "Долг. коррекция 2-го O2 (банк 2)", "Long Secondary O2 Trim Bank 2", "%", 2, formula = ::decodeLongSecondaryO2TrimB2),
        "5A" to PidInfo("5A", "Педаль акселератора (отн.)", "Relative Accelerator Pedal Position", "%", 1, formula = ::decodeRelativeAcceleratorPedal),
        "5B" to PidInfo("5B", "Остаток ресурса HV батареи", "Hybrid Battery Pack Remaining Life", "%", 1, formula = ::decodeHybridBatteryLife),
        "59" to PidInfo("59", "Давление в рампе (абс.)", "Fuel Rail Pressure (absolute)", "kPa", 2, formula = ::decodeFuelRailPressureAbs),
        "5C" to PidInfo("5C", "Температура масла", "Engine Oil Temperature", "°C", 1, formula = ::decodeEngineOilTemp),
        "5D" to PidInfo("5D", "Угол впрыска топлива", "Fuel Injection Timing", "°", 2, formula = ::decodeFuelInjectionTiming),
        "5E" to PidInfo("5E", "Расход топлива", "Engine Fuel Rate", "L/h", 2, formula = ::decodeEngineFuelRate),
        "5F" to PidInfo("5F", "Требования к выбросам", "Emission Requirements", "", 1, formula = ::decodeEmissionRequirements),
        "61" to PidInfo("61", "Требуемый момент двигателя", "Driver's Demand Engine Torque", "%", 1, formula = ::decodeDriverDemandTorque),
        "62" to PidInfo("62", "Фактический момент двигателя", "Actual Engine Torque", "%", 1, formula = ::decodeActualEngineTorque),
        "63" to PidInfo("63", "Ссылочный момент двигателя", "Engine Reference Torque", "Nm", 2, formula = ::decodeReferenceTorque),
        "64" to PidInfo("64", "Опорный момент двигателя (холостой)", "Engine Percent Torque Data (Idle)", "%", 1, responseBytes = 5, formula = ::decodePercentTorqueIdle),
        "67" to PidInfo("67", "Температура ОЖ: датчик 1", "Engine Coolant Temperature Sensor 1", "°C", 3, formula = ::decodeCoolantTempSensor1),
        "68" to PidInfo("68", "Температура впуска B1S1", "Intake Air Temperature B1S1", "°C", 7, formula = ::decodeIntakeAirTempB1S1),
        "70" to PidInfo("70", "Наддув A: фактическое давление", "Boost A Actual Pressure", "kPa", 10, formula = ::decodeBoostActualPressure),
        "78" to PidInfo("78", "Температура выхлопа B1S1", "EGT B1S1", "°C", 9, formula = ::decodeEgtB1S1),
        "87" to PidInfo("87", "Давление во впуске MAP A", "Intake Manifold Absolute Pressure A", "kPa", 5, formula = ::decodeMapAbsoluteA),
        "8E" to PidInfo("8E", "Момент трения двигателя", "Engine Friction Percent Torque", "%", 1, formula = ::decodeFrictionTorque),
        "9D" to PidInfo("9D", "Массовый расход топлива двигателя", "Engine Fuel Mass Rate", "g/s", 4, formula = ::decodeFuelMassRate),
        "9E" to PidInfo("9E", "Массовый расход выхлопа", "Engine Exhaust Flow Rate", "kg/h", 2, formula = ::decodeExhaustFlowRate),
        "A6" to PidInfo("A6", "Одометр (пробег)", "Odometer", "km", 4, formula = ::decodeOdometer)
    )

    // ----- Multi-sensor blocks -----

    private fun decodeMafSensorA(b: List<Int>) = ((b[1] * 256 + b[2]) / 32.0)

    /**
     * Byte 0 holds flags and byte 1 holds the temperature. checkResponse requires bit 0x01 or 0x10
     * of byte 0 before this runs.
     */
    private fun decodeEgrTempB1S1(b: List<Int>): Double {
        // The scale depends on one flag bit. For example, [0x11, 100] gives 100 * 4 - 40 = 360,
        // while [0x01, 100] gives 100 * 1 - 40 = 60.
        val multiplier = if ((b[0] and 0x10) != 0) 4.0 else 1.0
        return b[1] * multiplier - 40.0
    }

    /**
     * Adds "66" and overwrites the "6B" entry from the literal map, so "6B" becomes displayable
     * and decodable.
     */
    init {
        // Declares 5 bytes. The decoder reads bytes 1–2 divided by 32, so [0x01, 0x01, 0x00] gives
        // 256 / 32 = 8.0 g/s. Byte 0 must have bit 0x01 set or decode returns null.
        pidInfos["66"] = PidInfo("66", "Расход воздуха MAF A", "MAF Sensor A", "g/s", 5, formula = ::decodeMafSensorA)
        // The "6B" entry from the literal map is discarded here, together with its liveDisplay =
        // false. The default true now applies.
        pidInfos["6B"] = PidInfo("6B", "Температура EGR B1S1", "EGR Temperature B1S1", "°C", 5, formula = ::decodeEgrTempB1S1)
    }

    /**
     * "7A" already exists in the literal map as a placeholder and is overwritten here. "7B" is
     * new. Both share one decoder and a 7-byte response.
     */
    init {
        // DPF differential pressure: bank 1/2 carry a signed 16-bit value in kPa, divided by 100.
        listOf("7A" to 1, "7B" to 2).forEach { (code, bank) ->
            pidInfos[code] = PidInfo(code, "Перепад давления DPF: банк $bank", "DPF Differential Pressure Bank $bank", "kPa", 7, formula = ::decodeDpfDifferentialPressure)
        }
    }
    /**
     * Combines bytes 1–2 and reinterprets them as signed 16-bit through toShort. For example,
     * [0x01, 0xFF, 0x38] gives 65336, then -200, then -2.0 kPa. Byte 0 is the support bitmap that
     * checkResponse tests.
     */
    private fun decodeDpfDifferentialPressure(b: List<Int>) = ((b[1] * 256 + b[2]).toShort() / 100.0)

    /**
     * Registers bank 2 exhaust temperature with a 9-byte response. checkResponse requires bit 0x01
     * in byte 0.
     */
    init {
        pidInfos["79"] = PidInfo("79", "Температура выхлопа B2S1", "EGT B2S1", "°C", 9, formula = ::decodeEgtB2S1)
    }
    /**
     * Reads bytes 1–2 in tenths of a degree with a -40 offset. For example, bytes 1–2 of 0x0FA0
     * (4000) give 4000 / 10 - 40 = 360.0 °C.
     */
    private fun decodeEgtB2S1(b: List<Int>) = ((b[1] * 256 + b[2]) / 10.0 - 40.0)

    /**
     * Registers DPF inlet temperature for bank 1 with a 9-byte response, gated by bit 0x01 of byte
     * 0.
     */
    init {
        pidInfos["7C"] = PidInfo("7C", "Температура DPF: вход банка 1", "DPF Bank 1 Inlet Temperature", "°C", 9, formula = ::decodeDpfInletTempBank1)
    }
    /**
     * Uses the same scaling as decodeEgtB2S1: bytes 1–2 divided by 10, minus 40.
     */
    private fun decodeDpfInletTempBank1(b: List<Int>) = ((b[1] * 256 + b[2]) / 10.0 - 40.0)

    /**
     * This entry has no decoder, so decode returns null and isDisplayable returns false. It still
     * appears in getPidCodes and yields 41 from getResponseBytes.
     */
    init {
        // The 41-byte count is reported by getResponseBytes, which is nonzero, so callers can size
        // the reply even though nothing decodes it.
        pidInfos["81"] = PidInfo("81", "Таймеры AECD 1–5", "AECD 1–5 Run Time Data", "s", 41, liveDisplay = false, formula = null)
    }

    // ----- Wideband O2 sensors 1–8: voltage (24–2B) + lambda (34–3B) -----

    private fun decodeWidebandSensorVoltage(b: List<Int>) = ((b[2] * 256 + b[3]) / 8192.0)

    /**
     * Unsigned bytes 0–1 over 32768. For example, [0x80, 0x00] gives 1.0 and [0x40, 0x00] gives
     * 0.5.
     */
    private fun decodeWidebandSensorLambda(b: List<Int>) = ((b[0] * 256 + b[1]) / 32768.0)

    /**
     * Fills the wideband series 24–2B and 34–3B only where no entry exists yet. This keeps the
     * dedicated entries for "24", "34" and "38" from the literal map, along with their own
     * decoders and names.
     */
    init {
        // The loop runs n from 0 to 7, so sensor numbers 1–8 map to consecutive PIDs: n = 0 gives
        // 24 and 34, n = 7 gives 2B and 3B.
        for (n in 0 until 8) {
            // %02X produces uppercase two-digit hex, matching the key form used by findInfo. For
            // example, 0x24 + 3 gives "27".
            val vPid = String.format("%02X", 0x24 + n)
            // The guard makes "24" skip replacement, so it keeps decodeWidebandO2Voltage and the
            // "B1S1" names.
            if (vPid !in pidInfos) {
                // Generated voltage entries use bytes 2–3 divided by 8192. For example, [0, 0,
                // 0x20, 0x00] gives 8192 / 8192 = 1.0 V.
                pidInfos[vPid] = PidInfo(vPid, "Широкополосный O₂: датчик ${n + 1}, напряжение", "Wideband O2 Sensor ${n + 1} Voltage", "V", 4, formula = ::decodeWidebandSensorVoltage)
            }
            // Lambda codes sit 0x10 above the voltage codes. For example, n = 4 gives "38", which
            // already exists and is left alone.
            val lPid = String.format("%02X", 0x34 + n)
            // The guard skips "34" and "38", which keep their bank-specific decoders.
            if (lPid !in pidInfos) {
                // Generated lambda entries use decodeWidebandSensorLambda, reading only bytes 0–1
                // of the 4 declared bytes.
                pidInfos[lPid] = PidInfo(lPid, "Широкополосный O₂: датчик ${n + 1}, λ", "Wideband O2 Sensor ${n + 1} Lambda", "λ", 4, formula = ::decodeWidebandSensorLambda)
            }
        }
    }

    // ----- Post-init: pass the assembled table to StandardPidFields ----- //
    init {
        // This init block comes last, so it runs after every entry above has been added or
        // replaced. The callee receives the same mutable map object, not a snapshot.
        com.talvitia.desktop.diagnostics.StandardPidFields.updateStatuses(pidInfos)
    }

    // ----- Public API -----

    fun findInfo(pid: String): PidInfo? = pidInfos[pid.uppercase()]

    /** All known PID codes. */
    fun getPidCodes(): Set<String> = pidInfos.keys

    /**
     * True only if the PID is marked for live display, has a decoder and a
     * positive byte count, and is not in the set of PIDs kept out of the
     * live table.
     */
    fun isDisplayable(pid: String): Boolean {
        // Unknown PIDs are not displayable.
        val info = findInfo(pid) ?: return false
        // All four conditions must hold. For example, "01" has a decoder and 4 bytes but is in
        // notLivePids, so it returns false. "69" fails on the byte count of 0. "81" fails on
        // liveDisplay and the missing decoder. The uppercase call matters because notLivePids
        // holds uppercase codes only.
        return info.liveDisplay && info.formula != null && info.bytesNeeded > 0 && pid.uppercase() !in notLivePids
    }

    /** Return the Russian name. */
    fun getNameRu(pid: String): String = findInfo(pid)?.nameRu ?: "PID $pid"

    /** Return the English name. */
    fun getNameEn(pid: String): String = findInfo(pid)?.nameEn ?: "PID $pid"

    /**
     * Unknown PIDs and PIDs without a unit both return an empty string, so callers cannot tell the
     * two apart from this result.
     */
    fun getUnit(pid: String): String = findInfo(pid)?.unit ?: ""

    /** Number of data bytes that should come in the ECU response (after mode+PID). */
    fun getResponseBytes(pid: String): Int? {
        // Unknown codes give null rather than 0.
        val info = findInfo(pid) ?: return null
        // Returns responseBytes, not bytesNeeded. For example, "50" gives 4 and "64" gives 5,
        // though both decoders read one byte. Entries declared with 0 bytes, such as "69", yield
        // null.
        return info.responseBytes.takeIf { it > 0 }
    }

    /** Applies the decoder [PidInfo.formula] if the bytes match and are sufficient. */
    fun decode(pid: String, bytes: List<Int>): Double? {
        // Unknown PIDs return null before any byte is read.
        val info = findInfo(pid) ?: return null
        // The size check uses responseBytes, so "50" needs 4 bytes even though its decoder reads
        // one. This check also guarantees the indexes checkResponse reads: byte 0 for every bitmap
        // PID, and byte 9 for "70", whose response is 10 bytes. Extra bytes beyond the expected
        // count are accepted and ignored.
        if (info.formula == null || info.bytesNeeded <= 0 || bytes.size < info.responseBytes) return null

        // checkResponse compares against uppercase literals, so a lowercase code such as "6b" must
        // be normalized here or its bitmap test would be skipped.
        val pidU = pid.uppercase()
        // A zero support bit rejects the reply before the formula runs. For example, "66" with
        // byte 0 = 0x00 returns null.
        if (!checkResponse(pidU, bytes)) return null

        // A worked case: PID "0C" with [0x1A, 0xF8] passes every check and returns (26 * 256 +
        // 248) / 4 = 1726.0.
        return try {
            // The formula is not null here because of the earlier check, so it can be invoked
            // directly.
            info.formula.invoke(bytes)
        } catch (e: Exception) {
            // Any exception from a decoder, such as an out-of-range index, becomes null instead of
            // propagating to the caller.
            null
        }
    }

    /** Checks the support bitmap in the first byte of multi-sensor PID responses. */
    private fun checkResponse(pid: String, bytes: List<Int>): Boolean {
        // Only the listed multi-sensor PIDs carry a bitmap in byte 0. Every other PID skips the
        // test through the early true return.
        val mask = when (pid) {
            "66", "67", "68", "78", "79", "7A", "7B", "7C", "87" -> 0x01
            "6B" -> 0x11
            "70" -> 0x02
            else -> return true
        }
        // A nonzero AND means at least one masked bit is set. For "6B", mask 0x11 accepts byte 0
        // values with bit 0x01, bit 0x10 or both.
        if ((bytes[0] and mask) == 0) return false
        // Only "70" gets the second test: when bit 0x04 of byte 0 is set, byte 9 must not have
        // both low bits set. For example, byte 0 = 0x06 with byte 9 = 0x03 returns false, and with
        // byte 9 = 0x01 returns true. When bit 0x04 is clear, byte 9 is not examined.
        return pid != "70" || (bytes[0] and 0x04) == 0 || (bytes[9] and 0x03) != 0x03
    }

    /**
     * Splits PID codes into the live-table list (fixed priority order first,
     * then by hex value) and the hidden list (support masks and unknown PIDs).
     */
    fun sortPids(pids: Collection<String>): SortedPids {
        // Maps each listed code to its position, which gives the live-table order. It includes
        // 25–2B and 35–3B, which exist only after the wideband init loop has run.
        val priority = listOf(
            "0C", "05", "0D", "10", "0F", "0B", "11", "04", "0A", "0E",
            "06", "07", "08", "09", "1F", "22", "23", "59", "2F", "33",
            "3C", "3D", "3E", "3F", "42", "43", "44", "45", "46", "47",
            "48", "49", "4A", "4B", "4C", "50", "54", "55", "56", "57",
            "58", "5C", "5E", "64", "8E", "61", "62", "63", "70", "78",
            "14", "15", "16", "17", "18", "19", "1A", "1B", "24", "25",
            "26", "27", "28", "29", "2A", "2B", "34", "35", "36", "37",
            "38", "39", "3A", "3B", "67", "68", "9E", "A6"
        ).mapIndexed { index, pid -> pid to index }.toMap()
        // These codes go to the hidden list even when known, as "20" and "40" are.
        val supportMasks = setOf("00", "20", "40", "60", "80", "A0", "C0")

        // Uppercasing before distinct merges "0c" and "0C" into one entry.
        val codes = pids.map { it.uppercase() }.distinct()

        // main holds every known code that is not a support mask, including codes that
        // isDisplayable rejects, such as "01". The sort first places prioritized codes in list
        // order, then the rest by hex value, with codes that do not parse as hex last. For
        // example, ["0d", "5A", "0C", "21"] gives [0C, 0D, 21, 5A].
        val main = codes
            .filter { !isSupportMask(supportMasks, it) && !isUnknown(it) }
            .sortedWith(
                compareBy<String>(
                    { if (priority.containsKey(it)) 0 else 1 },
                    { priority[it] ?: Int.MAX_VALUE },
                    { runCatching { it.toInt(16) }.getOrDefault(Int.MAX_VALUE) }
                )
            )

        // hidden is sorted with support masks first, then unknown codes, each group by hex value.
        // For example, ["C0", "FF", "20"] with FF unknown gives [20, C0, FF].
        val hidden = codes
            .filter { isSupportMask(supportMasks, it) || isUnknown(it) }
            .sortedWith(
                compareBy<String>(
                    { if (isSupportMask(supportMasks, it)) 0 else 1 },
                    { runCatching { it.toInt(16) }.getOrDefault(Int.MAX_VALUE) }
                )
            )

        // Every distinct uppercased input code lands in exactly one of the two lists, because the
        // two filters are complements.
        return SortedPids(main, hidden)
    }

    /**
     * A code is unknown when it has no entry in pidInfos after all init blocks have run, so
     * generated wideband codes count as known.
     */
    private fun isUnknown(pid: String): Boolean = findInfo(pid) == null

    /**
     * Uppercases again so the helper also works for raw input, though sortPids already passes
     * uppercased codes.
     */
    private fun isSupportMask(masks: Set<String>, pid: String): Boolean = masks.contains(pid.uppercase())

    // ----- Single-byte decoders -----

    private fun decodeMonitorStatus(b: List<Int>) = b[0].toDouble()

    /**
     * Several decoders here and below return byte 0 unchanged as a number. Bitmapped or enumerated
     * values are not broken down into fields.
     */
    private fun decodeFuelSystemStatus(b: List<Int>) = b[0].toDouble()

    /**
     * This is the common percent scale used by many decoders below: 0 gives 0 %, 255 gives 100 %,
     * and 128 gives about 50.2 %.
     */
    private fun decodeEngineLoad(b: List<Int>) = b[0] * 100.0 / 255.0

    /**
     * This is the shared temperature offset: 0 gives -40 °C, 40 gives 0 °C, and 130 gives 90 °C.
     */
    private fun decodeCoolantTemp(b: List<Int>) = b[0] - 40.0

    /**
     * This is the shared trim scale, centered on 128: 128 gives 0 %, 0 gives -100 %, and 255 gives
     * about 99.2 %. The EGR error and secondary O2 trims below use the same formula.
     */
    private fun decodeShortTermFuelTrimB1(b: List<Int>) = (b[0] - 128) * 100.0 / 128.0

    private fun decodeLongTermFuelTrimB1(b: List<Int>) = (b[0] - 128) * 100.0 / 128.0

    private fun decodeShortTermFuelTrimB2(b: List<Int>) = (b[0] - 128) * 100.0 / 128.0

    private fun decodeLongTermFuelTrimB2(b: List<Int>) = (b[0] - 128) * 100.0 / 128.0

    /**
     * Three kPa per count, so 100 gives 300.0 kPa.
     */
    private fun decodeFuelPressure(b: List<Int>) = b[0] * 3.0

    private fun decodeIntakeManifoldPressure(b: List<Int>) = b[0].toDouble()

    /**
     * Big-endian 16-bit value in quarter-rpm steps. For example, [0x0F, 0xA0] gives 4000 / 4 =
     * 1000.0 rpm.
     */
    private fun decodeEngineRpm(b: List<Int>) = (b[0] * 256 + b[1]) / 4.0

    private fun decodeVehicleSpeed(b: List<Int>) = b[0] * 1.0

    /**
     * Half-degree steps offset by 64. For example, 128 gives 0°, 0 gives -64°, and 255 gives
     * 63.5°.
     */
    private fun decodeTimingAdvance(b: List<Int>) = b[0] / 2.0 - 64.0

    private fun decodeIntakeAirTemp(b: List<Int>) = b[0] - 40.0

    /**
     * Hundredths of g/s. For example, [0x01, 0xF4] gives 500 / 100 = 5.0.
     */
    private fun decodeMafAirFlow(b: List<Int>) = (b[0] * 256 + b[1]) / 100.0

    private fun decodeThrottlePosition(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeCommandedEgr(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeEgrError(b: List<Int>) = (b[0] - 128) * 100.0 / 128.0

    private fun decodeShortSecondaryO2Trim(b: List<Int>) = (b[0] - 128) * 100.0 / 128.0

    private fun decodeLongSecondaryO2Trim(b: List<Int>) = (b[0] - 128) * 100.0 / 128.0

    private fun decodeShortSecondaryO2TrimB2(b: List<Int>) = (b[0] - 128) * 100.0 / 128.0

    private fun decodeLongSecondaryO2TrimB2(b: List<Int>) = (b[0] - 128) * 100.0 / 128.0

    /**
     * Applies the percent scale to a 16-bit value, so results can exceed 100. For example, [0x00,
     * 0xFF] gives 100 %, and [0x01, 0xFE] gives 200 %.
     */
    private fun decodeAbsoluteEngineLoad(b: List<Int>) = (b[0] * 256 + b[1]) * 100.0 / 255.0

    /**
     * 32768 maps to 1.0. For example, [0x80, 0x00] gives λ = 1.0.
     */
    private fun decodeFuelAirEquivalence(b: List<Int>) = (b[0] * 256 + b[1]) / 32768.0

    private fun decodeRelativeThrottle(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeAmbientAirTemp(b: List<Int>) = b[0] - 40.0

    private fun decodeAbsoluteThrottleB(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeAbsoluteThrottleC(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeAcceleratorPedalD(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeAcceleratorPedalE(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeAcceleratorPedalF(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeCommandedThrottle(b: List<Int>) = b[0] * 100.0 / 255.0

    /**
     * Reads only byte 0 of the 4 response bytes, in steps of 10 g/s. For example, 25 gives 250.0.
     */
    private fun decodeMaxMafAirFlow(b: List<Int>) = b[0] * 10.0

    private fun decodeFuelType(b: List<Int>) = b[0].toDouble()

    private fun decodeEthanolPercent(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeRelativeAcceleratorPedal(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeHybridBatteryLife(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeEngineOilTemp(b: List<Int>) = b[0] - 40.0

    private fun decodeEmissionRequirements(b: List<Int>) = b[0].toDouble()

    /**
     * The torque decoders in this group subtract 125, so 125 gives 0 %, 0 gives -125 %, and 255
     * gives 130 %.
     */
    private fun decodeDriverDemandTorque(b: List<Int>) = b[0] - 125.0

    private fun decodeActualEngineTorque(b: List<Int>) = b[0] - 125.0

    /**
     * Of the 5 bytes required for "64", only byte 0 is used.
     */
    private fun decodePercentTorqueIdle(b: List<Int>) = b[0] - 125.0

    private fun decodeFrictionTorque(b: List<Int>) = b[0] - 125.0

    private fun decodeFuelLevel(b: List<Int>) = b[0] * 100.0 / 255.0

    /**
     * Twentieths of a litre per hour. For example, [0x00, 0x64] gives 100 / 20 = 5.0 L/h.
     */
    private fun decodeEngineFuelRate(b: List<Int>) = (b[0] * 256 + b[1]) / 20.0

    private fun decodeBarometricPressure(b: List<Int>) = b[0].toDouble()

    private fun decodeAuxInputStatus(b: List<Int>) = b[0].toDouble()

    // ----- Two-byte decoders: A*256+B -----

    private fun decodeFreezeDtc(b: List<Int>) = (b[0] * 256 + b[1]).toDouble()

    /**
     * The two-byte decoders return A * 256 + B unscaled. For example, [0x01, 0x2C] gives 300.
     */
    private fun decodeEngineRunTime(b: List<Int>) = (b[0] * 256 + b[1]).toDouble()

    private fun decodeTimeWithMilOn(b: List<Int>) = (b[0] * 256 + b[1]).toDouble()

    private fun decodeTimeSinceClear(b: List<Int>) = (b[0] * 256 + b[1]).toDouble()

    /**
     * Millivolts to volts. For example, [0x32, 0x00] gives 12800 / 1000 = 12.8 V.
     */
    private fun decodeControlModuleVoltage(b: List<Int>) = (b[0] * 256 + b[1]) / 1000.0

    private fun decodeReferenceTorque(b: List<Int>) = (b[0] * 256 + b[1]).toDouble()

    // ----- Other decoders -----

    private fun decodeO2B1S1Voltage(b: List<Int>) = b[0] / 200.0

    /**
     * The O2 voltage decoders read only byte 0 of the 2 declared bytes, at 5 mV per count. For
     * example, 180 gives 0.9 V.
     */
    private fun decodeO2B1S2Voltage(b: List<Int>) = b[0] / 200.0

    private fun decodeO2B1S3Voltage(b: List<Int>) = b[0] / 200.0

    private fun decodeO2B1S4Voltage(b: List<Int>) = b[0] / 200.0

    private fun decodeO2B2S1Voltage(b: List<Int>) = b[0] / 200.0

    private fun decodeO2B2S2Voltage(b: List<Int>) = b[0] / 200.0

    private fun decodeO2B2S3Voltage(b: List<Int>) = b[0] / 200.0

    private fun decodeO2B2S4Voltage(b: List<Int>) = b[0] / 200.0

    private fun decodeSecondaryAirStatus(b: List<Int>) = b[0].toDouble()

    private fun decodeOxygenSensorsPresent(b: List<Int>) = b[0].toDouble()

    private fun decodeObdStandard(b: List<Int>) = b[0].toDouble()

    /**
     * The support-mask decoders return only the first of the 4 bitmap bytes.
     */
    private fun decodeSupportedPids21to40(b: List<Int>) = b[0].toDouble()

    private fun decodeSupportedPids41to60(b: List<Int>) = b[0].toDouble()

    private fun decodeDistanceWithMil(b: List<Int>) = (b[0] * 256 + b[1]).toDouble()

    /**
     * Each count is 0.079 kPa. For example, 1000 gives 79.0 kPa.
     */
    private fun decodeFuelRailPressureRelative(b: List<Int>) = (b[0] * 256 + b[1]) * 0.079

    /**
     * Ten kPa per count. For example, [0x00, 0x64] gives 1000.0 kPa.
     */
    private fun decodeFuelRailPressureDiesel(b: List<Int>) = (b[0] * 256 + b[1]) * 10.0

    private fun decodeWidebandO2Voltage(b: List<Int>): Double =
        if (b.size >= 4) (b[2] * 256 + b[3]) / 8192.0 else (b[0] * 256 + b.getOrElse(1) { 0 }) / 32768.0

    /**
     * Unscaled 16-bit distance. For example, [0x00, 0x64] gives 100.0 km.
     */
    private fun decodeDistanceSinceClear(b: List<Int>) = (b[0] * 256 + b[1]).toDouble()

    /**
     * A signed 16-bit value in quarter-pascal steps. For example, [0xFF, 0xFC] gives -4, then -1.0
     * Pa, and [0x00, 0x08] gives 2.0 Pa.
     */
    private fun decodeEvapVaporPressure(b: List<Int>): Double =
        (b[0] * 256 + b[1]).toShort() / 4.0

    /**
     * A missing second byte counts as 0, so [0x80] alone still gives 1.0.
     */
    private fun decodeWidebandO2B1Lambda(b: List<Int>) = (b[0] * 256 + b.getOrElse(1) { 0 }) / 32768.0

    private fun decodeWidebandO2B2Lambda(b: List<Int>) = (b[0] * 256 + b.getOrElse(1) { 0 }) / 32768.0

    /**
     * The catalyst decoders use tenths of a degree with a -40 offset. For example, 4000 gives
     * 360.0 °C, and 400 gives 0.0 °C.
     */
    private fun decodeCatalystTempB1S1(b: List<Int>) = (b[0] * 256 + b[1]) / 10.0 - 40.0

    private fun decodeCatalystTempB2S1(b: List<Int>) = (b[0] * 256 + b[1]) / 10.0 - 40.0

    private fun decodeCatalystTempB1S2(b: List<Int>) = (b[0] * 256 + b[1]) / 10.0 - 40.0

    private fun decodeCatalystTempB2S2(b: List<Int>) = (b[0] * 256 + b[1]) / 10.0 - 40.0

    private fun decodeMonitorStatusDriveCycle(b: List<Int>) = b[0].toDouble()

    private fun decodeCommandedEvapPurge(b: List<Int>) = b[0] * 100.0 / 255.0

    private fun decodeWarmupsSinceClear(b: List<Int>) = b[0].toDouble()

    /**
     * 1/128 degree steps offset by 210. For example, 26880 gives 0°, 0 gives -210°, and 0xFFFF
     * gives about 302°.
     */
    private fun decodeFuelInjectionTiming(b: List<Int>) = (b[0] * 256 + b[1]) / 128.0 - 210.0

    /**
     * Two hundredths per kPa. For example, 20000 gives 100.0 kPa.
     */
    private fun decodeEvapVaporPressureAbs(b: List<Int>) = (b[0] * 256 + b[1]) / 200.0

    /**
     * A signed 16-bit value in pascals. For example, [0xFF, 0x9C] gives -100.0.
     */
    private fun decodeEvapVaporPressureGauge(b: List<Int>) = (b[0] * 256 + b[1]).toShort().toDouble()

    /**
     * Same scale as the diesel rail decoder, ten kPa per count.
     */
    private fun decodeFuelRailPressureAbs(b: List<Int>) = (b[0] * 256 + b[1]) * 10.0

    /**
     * Uses byte 1 when it exists, otherwise byte 0. For example, [0x01, 0x7D] gives 125 - 40 =
     * 85.0 °C, and [0x7D] alone gives the same result.
     */
    private fun decodeCoolantTempSensor1(b: List<Int>) = b.getOrElse(1) { b[0] } - 40.0

    /**
     * Shares the fallback of the coolant decoder above. checkResponse has already required bit
     * 0x01 in byte 0.
     */
    private fun decodeIntakeAirTempB1S1(b: List<Int>) = b.getOrElse(1) { b[0] } - 40.0

    // Boost A: bytes [3] and [4] carry the actual pressure.
    private fun decodeBoostActualPressure(b: List<Int>) = (b[3] * 256 + b[4]) / 32.0

    // EGT B1S1: byte[1]*256 + byte[2].
    private fun decodeEgtB1S1(b: List<Int>) = (b[1] * 256 + b[2]) / 10.0 - 40.0

    // MAP A: byte[1]*256 + byte[2], byte[0] is the support bitmap.
    private fun decodeMapAbsoluteA(b: List<Int>) = (b[1] * 256 + b[2]) / 32.0

    /**
     * Fiftieths of g/s. For example, 500 gives 10.0.
     */
    private fun decodeFuelMassRate(b: List<Int>) = (b[0] * 256 + b[1]) / 50.0

    /**
     * Fifths of kg/h. For example, 500 gives 100.0.
     */
    private fun decodeExhaustFlowRate(b: List<Int>) = (b[0] * 256 + b[1]) / 5.0

    // Odometer: four bytes, high byte first, in tenths of a km. Shorter
    // responses fall back to a two-byte value.
    private fun decodeOdometer(b: List<Int>): Double =
        if (b.size >= 4) {
            // Shifts on Long so a high byte of 0x80 or more does not overflow Int. For example,
            // [0x80, 0, 0, 0] gives 2147483648 before scaling.
            val raw = (b[0].toLong() shl 24) or
                (b[1].toLong() shl 16) or
                (b[2].toLong() shl 8) or
                // The low byte is added without a shift.
                b[3].toLong()
            // A worked case: [0x00, 0x00, 0x27, 0x10] gives 10000, then 1000.0 km.
            raw / 10.0
        } else {
            // Two-byte fallback: A*256+B taken as is.
            ((b[0] * 256 + (b.getOrElse(1) { 0 })).toDouble())
        }
}
