/*
 * Holds a fixed table of manufacturer-specific diagnostic identifiers (DIDs). Each DID is tied to
 * a profile from ProfileRegistry and described by one or more byte fields with width, signedness,
 * scale, addend and optional extras. The table is built once in definitions through the addValue
 * and addEntry helpers. indexByKey then flattens it into per-field EnhancedSignal maps keyed by
 * formatValue, which are merged with the VagUdsCatalog and BmwUdsProfile groups. findByKey first
 * rewrites two V1 keys, then checks the replaceable override map before the built-in maps, while
 * per-manufacturer queries see only the local list and are gated by isSupported.
 */
package com.talvitia.desktop.diagnostics

import kotlin.jvm.Volatile

/**
 * Every property below is computed on first access of the object, in the order written. A value
 * read by a later initializer must therefore be declared above it.
 */
object SensorCatalog {
    /**
     * Together with simosExtraIds this forms the Simos allow-list inside allowedIdsBySource. Both
     * sets sit above that map because it is built from them during initialization and would read
     * them unassigned if they were moved below it.
     */
    private val simosBaseIds = setOf(0x2004, 0x2029, 0x202A, 0x39A3, 0x10C0, 0x2028, 0x209A)
    /**
     * A Simos entry whose DID is in neither set, such as 0x39C0 or the knock corrections, stays in
     * definitions but is reported unsupported by isSupported.
     */
    private val simosExtraIds = setOf(0x1040, 0x1041, 0x2032, 0x2033, 0x1070, 0x20BA, 0x210F, 0x11CD, 0x1001, 0x13CA, 0x1004, 0x14A6, 0x101E, 0x203C)

    /**
     * List order is the order getDefinitionsFor returns entries within a manufacturer. Where a
     * formula string is given, it spells out the same relation as scale and addend (raw times
     * scale, plus addend), so edit both together.
     */
    val definitions: List<EnhancedDid> = buildList {
        // addEntry resolves profiles by id with getValue, so a source id missing from
        // ProfileRegistry throws and aborts initialization of the object. If two profiles share an
        // id, associateBy keeps the last one.
        val s = ProfileRegistry.profiles.associateBy { it.id }
        // This profile id has no allowedIdsBySource entry and is not a research source, so
        // isSupported reports every battery entry below as unsupported.
        val golf = "vag-golf-bms-research"
        // This entry is two bytes unsigned by default, with scale 0.001 and addend 4.0. A raw 8000
        // reads as 8 + 4 = 12 V.
        addValue(s, golf, 0x2A07, "Напряжение АКБ", "V", scale = 0.001, addend = 4.0)
        // With width 4, the derived minimumBytes and maximumBytes both become 4, so only four-byte
        // responses fit.
        addValue(s, golf, 0x2A09, "Ток АКБ", "A", width = 4, signed = true, scale = 0.001)
        // This is a single unsigned byte with addend -40, so a raw 65 gives 25 °C.
        addValue(s, golf, 0x2A0B, "Температура АКБ", "°C", width = 1, addend = -40.0)
        addValue(s, golf, 0x2A0C, "Заряд АКБ", "%", width = 1)
        // This is one byte with scale 0.1 and addend 9, so a raw 35 gives 3.5 + 9 = 12.5 V.
        addValue(s, golf, 0x2A10, "Напряжение покоя АКБ", "V", width = 1, scale = 0.1, addend = 9.0)

        // For this profile, only DIDs listed in simosBaseIds or simosExtraIds pass isSupported.
        // The rest of the Simos entries below are kept but reported unsupported.
        val simos = "vag-simos-research"
        addValue(s, simos, 0x2004, "Simos: угол зажигания", "°", signed = true, scale = 0.01, formula = "s16be * 0.01")
        addValue(s, simos, 0x2029, "Simos: давление перед дросселем заданное (абс.)", "kPa", scale = 0.1, formula = "u16be * 0.1")
        addValue(s, simos, 0x202A, "Simos: давление перед дросселем фактическое (абс.)", "kPa", scale = 0.1, formula = "u16be * 0.1")
        // A negative scale with addend 100 inverts the reading, so a raw 2500 gives 100 - 25 = 75
        // %.
        addValue(s, simos, 0x39A3, "Simos: wastegate заданное", "%", scale = -0.01, addend = 100.0, formula = "100 - u16be * 0.01")
        // The raw value is divided by 1024, so a raw 1024 reads as λ 1.0 and a raw 1536 as 1.5.
        addValue(s, simos, 0x10C0, "Simos: лямбда фактическая", "λ", scale = 1.0 / 1024.0, formula = "u16be / 1024")
        addValue(s, simos, 0x2028, "Simos: управление LPFP", "%", scale = 0.01, formula = "u16be * 0.01")
        addValue(s, simos, 0x209A, "Simos: эффективное наполнение HPFP", "%", scale = 0.01, formula = "u16be * 0.01")
        addValue(s, simos, 0x39C0, "Simos: MAP фактическое", "kPa", scale = 0.1)
        // The loop that follows emits one signed entry per cylinder, with DIDs 0x200A to 0x200D
        // labelled cylinder 1 to 4. Those DIDs are outside the Simos allow-list.
        addValue(s, simos, 0x39C1, "Simos: MAP заданное", "kPa", scale = 0.1)
        (0..3).forEach { cylinder ->
            addValue(s, simos, 0x200A + cylinder, "Simos: коррекция детонации, цилиндр ${cylinder + 1}", "°", signed = true, scale = 0.01)
        }
        // This is signed with scale 0.1 and addend -24, so a raw 300 gives 30 - 24 = 6°.
        addValue(s, simos, 0x201A, "Simos: выпускной распредвал", "°", signed = true, scale = 0.1, addend = -24.0)
        // The negative scale flips direction, so a raw 100 gives 30 - 10 = 20° and a raw 0 gives
        // 30°.
        addValue(s, simos, 0x201E, "Simos: впускной распредвал", "°", signed = true, scale = -0.1, addend = 30.0)
        // A scale of 0.004 means a raw 250 reads as 1 ms. The MPI pulse on the next entry uses the
        // same scale.
        addValue(s, simos, 0x13A0, "Simos: импульс DI", "ms", scale = 0.004)
        addValue(s, simos, 0x13AC, "Simos: импульс MPI", "ms", scale = 0.004)
        // Each pair expands to one entry whose label is slotted into the name. Actual and setpoint
        // share one scale here, so changing it changes both.
        listOf(0x2027 to "фактическое", 0x293B to "заданное").forEach { (did, label) ->
            addValue(s, simos, did, "Simos: давление DI $label", "kPa", scale = 10.000018082865004)
        }
        // This uses the same pairing as the DI pressures, with its own shared scale for the two
        // MPI DIDs.
        listOf(0x2025 to "фактическое", 0x2932 to "заданное").forEach { (did, label) ->
            addValue(s, simos, did, "Simos: давление MPI $label", "kPa", scale = 0.10000018082865005)
        }
        // Conversion goes through toCelsius as the field transform, with default scale 1 and
        // addend 0 and no formula text.
        addValue(s, simos, 0x202F, "Simos: температура масла", "°C", transform = ::toCelsius)
        // This entry is revision 2. normalizeKey rewrites stored V1 keys for this DID and 0x4380
        // so they resolve to these entries.
        addValue(s, simos, 0x437C, "Simos: момент фактический", "Nm", signed = true, scale = 0.1, revision = 2, formula = "s16be * 0.1")
        addValue(s, simos, 0x4380, "Simos: момент запрошенный", "Nm", signed = true, scale = 0.1, revision = 2, formula = "s16be * 0.1")
        // This uses the same inversion as 0x39A3 (raw 2500 gives 75 %), but 0x39A2 is outside the
        // Simos allow-list.
        addValue(s, simos, 0x39A2, "Simos: wastegate", "%", scale = -0.01, addend = 100.0)
        // The entry has no unit, scale or addend, so the unsigned two-byte count is reported as
        // read.
        addValue(s, simos, 0x2904, "Simos: счётчик пропусков", "")
        // A scale of 1/163.84 means a raw 16384 reads as 100 in the ×1000 rpm unit.
        addValue(s, simos, 0x1040, "Simos: обороты турбины", "×1000 rpm", scale = 0.006103515625, formula = "u16be / 163.84")
        // The scale equals 0.005859375 as in the formula, so a signed raw -24576 gives -144 + 144
        // = 0 °C and a raw 0 gives 144 °C.
        addValue(s, simos, 0x1041, "Simos: температура воздуха за турбиной", "°C", signed = true, scale = 144.0 / 24576.0, addend = 144.0, formula = "s16be * 0.005859375 + 144")
        addValue(s, simos, 0x2032, "Simos: расход воздуха", "kg/h", formula = "u16be")
        addValue(s, simos, 0x2033, "Simos: скорость", "km/h", scale = 0.01, formula = "u16be / 100")
        // A scale of 25/256 equals 1/10.24, so a raw 1024 reads as 100 %.
        addValue(s, simos, 0x1070, "Simos: положение педали", "%", scale = 25.0 / 256.0, formula = "u16be / 10.24")
        addValue(s, simos, 0x20BA, "Simos: положение дросселя", "%", signed = true, scale = 0.1, formula = "s16be / 10")
        addValue(s, simos, 0x210F, "Simos: передача", "", formula = "u16be")
        addValue(s, simos, 0x11CD, "Simos: температура ОЖ", "°C", width = 1, addend = -40.0, formula = "u8 - 40")
        // This is one byte with scale 0.75 and addend -48, so a raw 100 gives 75 - 48 = 27 °C.
        addValue(s, simos, 0x1001, "Simos: температура воздуха на впуске", "°C", width = 1, scale = 0.75, addend = -48.0, formula = "u8 * 0.75 - 48")
        addValue(s, simos, 0x13CA, "Simos: атмосферное давление", "kPa", scale = 0.008291752498665402, formula = "u16be / 120.60176665439")
        // This is signed with division by 128, so a raw 2560 gives 20 °C and a raw -1280 gives -10
        // °C.
        addValue(s, simos, 0x1004, "Simos: температура окружающего воздуха", "°C", signed = true, scale = 0.0078125, formula = "s16be / 128")
        // A scale of 13/128 is 0.1015625, so a raw 128 reads as 13 V.
        addValue(s, simos, 0x14A6, "Simos: напряжение бортсети", "V", width = 1, scale = 13.0 / 128.0, formula = "u8 * 0.1015625")
        // A scale of 100/256 means a raw 128 gives 50 % and the one-byte maximum of 255 gives
        // about 99.6 %.
        addValue(s, simos, 0x101E, "Simos: вентилятор охлаждения", "%", width = 1, scale = 100.0 / 256.0, formula = "u8 * 0.390625")
        addValue(s, simos, 0x203C, "Simos: круиз-контроль", "", formula = "u16be")

        // The T6 profile has no allow-list entry and is not a research source, so isSupported
        // reports all six DPF entries as unsupported.
        val t6 = "vag-t6-cxeb-dpf-research"
        addValue(s, t6, 0x208B, "T6 CXEB: масса сажи расчётная", "g", scale = 0.01)
        // Unlike the calculated soot mass above it, this field is signed, so negative measured
        // masses decode as negative grams.
        addValue(s, t6, 0x208C, "T6 CXEB: масса сажи измеренная", "g", signed = true, scale = 0.01)
        addValue(s, t6, 0x208D, "T6 CXEB: пробег после регенерации", "km", scale = 0.1)
        addValue(s, t6, 0x2089, "T6 CXEB: время после регенерации", "min")
        addValue(s, t6, 0x20D8, "T6 CXEB: топливо после регенерации", "L", scale = 0.01)
        addValue(s, t6, 0x406C, "T6 CXEB: масса золы", "g", scale = 0.01)

        // Both PQ35/MQB profiles are in researchSources, so every entry under them passes
        // isSupported whatever its DID. Each entry has one field at offset 0, so the accepted
        // response length equals the field width.
        val engine = "vag-pq35-mqb-engine-research"
        val gearbox = "vag-pq35-mqb-gearbox-research"
        // This is one signed byte, so the response must be exactly one byte long.
        addEntry(s, engine, 0x100D, listOf(EnhancedField("A3_PQ35_GEAR", "VAG: текущая передача", "", offset = 0, width = 1, signed = true)))
        // A raw 5000 gives 500 - 273.1 = 226.9 °C. The same scale and addend pair recurs on the
        // other temperatures below.
        addEntry(s, engine, 0x1044, listOf(EnhancedField("A3_PQ35_DPF_SURF_T", "VAG: температура поверхности DPF", "°C", offset = 0, width = 2, scale = 0.1, addend = -273.1)))
        addEntry(s, engine, 0x1047, listOf(EnhancedField("A3_PQ35_ENG_TRQ", "VAG: момент двигателя", "Nm", offset = 0, width = 2, signed = true, scale = 0.1)))
        addEntry(s, engine, 0x105C, listOf(EnhancedField("A3_PQ35_GEN_LOAD", "VAG: нагрузка генератора", "%", offset = 0, width = 2, scale = 0.01)))
        addEntry(s, engine, 0x106B, listOf(EnhancedField("A3_PQ35_LIM_TRQ", "VAG: ограничение момента", "Nm", offset = 0, width = 2, signed = true, scale = 0.1)))
        addEntry(s, engine, 0x10C2, listOf(EnhancedField("A3_PQ35_EGR_DUTY", "VAG: скважность клапана EGR", "%", offset = 0, width = 2, signed = true, scale = 0.01)))
        // A scale of 0.0001 means a raw 10000 is 1 %.
        addEntry(s, engine, 0x10E4, listOf(EnhancedField("A3_PQ35_REG_FACTOR", "VAG: суммарный фактор регулирования", "%", offset = 0, width = 2, signed = true, scale = 0.0001)))
        addEntry(s, engine, 0x10F9, listOf(EnhancedField("A3_PQ35_DPF_OUT_T", "VAG: температура за DPF", "°C", offset = 0, width = 2, scale = 0.1, addend = -273.1)))
        addEntry(s, engine, 0x10FB, listOf(EnhancedField("A3_PQ35_EXH_GAS_T_1", "VAG: температура выхлопа, датчик 1", "°C", offset = 0, width = 2, signed = true, scale = 0.1, addend = -273.1)))
        addEntry(s, engine, 0x1114, listOf(EnhancedField("A3_PQ35_COOL_FAN_2_DUTY", "VAG: вентилятор 2, скважность", "%", offset = 0, width = 2, signed = true, scale = 0.01)))
        addEntry(s, engine, 0x1116, listOf(EnhancedField("A3_PQ35_COOL_FAN_1_DUTY", "VAG: вентилятор 1, скважность", "%", offset = 0, width = 2, signed = true, scale = 0.01)))
        addEntry(s, engine, 0x112C, listOf(EnhancedField("A3_ACT", "VAG: привод турбины, активация (вариант 1)", "%", offset = 0, width = 2, signed = true, scale = 0.01)))
        addEntry(s, engine, 0x1135, listOf(EnhancedField("A3_COOLANT_T", "VAG: температура ОЖ на выходе радиатора", "°C", offset = 0, width = 2, scale = 0.1, addend = -273.1)))
        addEntry(s, engine, 0x113D, listOf(EnhancedField("A3_PQ35_O2_SEN_1_LAMBDA", "VAG: лямбда, датчик 1 банк 1", "", offset = 0, width = 2, signed = true, scale = 0.01)))
        addEntry(s, engine, 0x1146, listOf(EnhancedField("A3_MISFIRES_TOTAL", "VAG: пропуски зажигания, всего", "", offset = 0, width = 2)))
        addEntry(s, engine, 0x1148, listOf(EnhancedField("A3_PQ35_FUEL_METER", "VAG: положение дозирующего клапана топлива", "%", offset = 0, width = 2, signed = true, scale = 0.01)))
        addEntry(s, engine, 0x117E, listOf(EnhancedField("A3_PQ35_TURB_ACT_1_B1", "VAG: привод турбины, активация (вариант 2)", "%", offset = 0, width = 2, signed = true, scale = 0.01)))
        addEntry(s, engine, 0x11B2, listOf(EnhancedField("A3_EXH_GAS_T_SENS_3", "VAG: температура выхлопа, датчик 3", "°C", offset = 0, width = 2, scale = 0.1, addend = -273.1)))
        addEntry(s, engine, 0x11BE, listOf(EnhancedField("A3_PQ35_OIL_T_2", "VAG: температура масла", "°C", offset = 0, width = 2, scale = 0.1, addend = -273.1)))
        addEntry(s, engine, 0x11BF, listOf(EnhancedField("A3_PQ35_FUEL_P_REG", "VAG: положение регулятора давления топлива", "%", offset = 0, width = 2, signed = true, scale = 0.01)))
        addEntry(s, engine, 0x11CC, listOf(EnhancedField("A3_BOOST_REGULATOR_FEEDBACK", "VAG: регулятор наддува, обратная связь", "%", offset = 0, width = 2, signed = true, scale = 0.01)))
        addEntry(s, engine, 0x11F2, listOf(EnhancedField("A3_PQ35_MAIN_INJ_START", "VAG: начало основного впрыска", "°", offset = 0, width = 2, signed = true, scale = 0.02)))
        // This entry has its own scale and addend, so a raw 10000 gives 200 - 193.93 = 6.07 °C.
        addEntry(s, engine, 0x1282, listOf(EnhancedField("A3_EXHAUST_GAS_T_BEFORE_CATALYST", "VAG: температура выхлопа перед катализатором", "°C", offset = 0, width = 2, scale = 0.02, addend = -193.93)))
        addEntry(s, engine, 0x1301, listOf(EnhancedField("A3_PQ35_LIM_SMOKE", "VAG: предел по дымности", "Nm", offset = 0, width = 2, signed = true, scale = 0.1)))
        addEntry(s, engine, 0x14CB, listOf(EnhancedField("A3_GEAR_V2", "VAG: передача (вариант 2)", "", offset = 0, width = 1)))
        addEntry(s, engine, 0x14CF, listOf(EnhancedField("A3_PQ35_MAIN_INJ_DURATION", "VAG: длительность основного впрыска", "ms", offset = 0, width = 2, signed = true, scale = 0.0004)))
        addEntry(s, engine, 0x14D0, listOf(EnhancedField("A3_PQ35_PRE_INJ_1_DURATION", "VAG: длительность предвпрыска 1", "ms", offset = 0, width = 2, signed = true, scale = 0.0004)))
        addEntry(s, engine, 0x14F7, listOf(EnhancedField("A3_PQ35_EXHAUST_GAS_T_SENSOR_2", "VAG: температура выхлопа, датчик 2", "°C", offset = 0, width = 2, signed = true, scale = 0.1, addend = -273.1)))
        // A scale of 1/32 means a raw 3200 reads as 100 Nm, unlike the 0.1 Nm steps of 0x1047.
        addEntry(s, engine, 0x155A, listOf(EnhancedField("A3_PQ35_ENG_TORQUE", "VAG: момент двигателя (вариант 2, 1/32 Nm)", "Nm", offset = 0, width = 2, signed = true, scale = 0.03125)))
        addEntry(s, engine, 0x15AA, listOf(EnhancedField("A3_PQ35_SELECTED_GEAR", "VAG: выбранная передача", "", offset = 0, width = 1)))
        addEntry(s, engine, 0x1628, listOf(EnhancedField("A3_PQ35_INTERCOOLER_AIR_OUTPUT_T", "VAG: температура воздуха после интеркулера", "°C", offset = 0, width = 2, scale = 0.1, addend = -273.1)))
        addEntry(s, engine, 0x162D, listOf(EnhancedField("A3_PQ35_FUEL_T", "VAG: температура топлива", "°C", offset = 0, width = 2, scale = 0.1, addend = -273.1)))
        addEntry(s, engine, 0x166D, listOf(EnhancedField("A3_EXH_GAS_T_SENS_4", "VAG: температура выхлопа, датчик 4", "°C", offset = 0, width = 2, scale = 0.1, addend = -273.1)))
        addEntry(s, engine, 0x179C, listOf(EnhancedField("A3_PQ35_ENGINE_OIL_T_2", "VAG: температура масла (вариант 2)", "°C", offset = 0, width = 2, scale = 0.1, addend = -273.1)))
        addEntry(s, engine, 0x2061, listOf(EnhancedField("A3_APP_POS1", "VAG: датчик педали 1", "V", offset = 0, width = 2, scale = 0.001)))
        addEntry(s, engine, 0x2062, listOf(EnhancedField("A3_APP_POS2", "VAG: датчик педали 2", "V", offset = 0, width = 2, scale = 0.001)))
        addEntry(s, engine, 0x29D4, listOf(EnhancedField("A3_ENG_TRQ_REQ_1", "VAG: запрошенный момент водителя", "Nm", offset = 0, width = 2, scale = 0.1)))

        // This is one signed byte with scale 0.01, so a raw 100 reads as a ratio of 1.00.
        addEntry(s, gearbox, 0x0327, listOf(EnhancedField("A3_TRANS_GEAR_RAT", "КПП: передаточное отношение", "", offset = 0, width = 1, signed = true, scale = 0.01)))
        addEntry(s, gearbox, 0x100B, listOf(EnhancedField("A3_MQB_TCM_DRIVER_DEMAND_TORQUE", "КПП: момент по запросу водителя", "Nm", offset = 0, width = 2, signed = true, scale = 0.05)))
        addEntry(s, gearbox, 0x100C, listOf(EnhancedField("A3_MQB_TCM_ENGINE_TORQUE", "КПП: момент двигателя", "Nm", offset = 0, width = 2, signed = true, scale = 0.05)))
        addEntry(s, gearbox, 0x100E, listOf(EnhancedField("A3_MQB_TCM_ENGINE_TORQUE_LIMITATION", "КПП: ограничение момента двигателя", "Nm", offset = 0, width = 2, signed = true, scale = 0.05)))
        addEntry(s, gearbox, 0x100F, listOf(EnhancedField("A3_MQB_TCM_ENGINE_TORQUE_LOSS", "КПП: потери момента двигателя", "Nm", offset = 0, width = 2, signed = true, scale = 0.05)))
        addEntry(s, gearbox, 0x1010, listOf(EnhancedField("A3_MQB_TCM_CONVERTER_LOSS_TORQUE", "КПП: потери момента в гидротрансформаторе", "Nm", offset = 0, width = 2, signed = true, scale = 0.05)))
        // With no scale or addend, the signed raw value is reported directly in Nm.
        addEntry(s, gearbox, 0x1021, listOf(EnhancedField("A3_TCM_DRAG_TQ", "КПП: момент сопротивления КПП", "Nm", offset = 0, width = 2, signed = true)))
        addEntry(s, gearbox, 0x102A, listOf(EnhancedField("A3_CLU_CENTER_CENTRAL_T", "КПП: температура центральной пластины сцепления", "°C", offset = 0, width = 2, signed = true)))
        addEntry(s, gearbox, 0x102B, listOf(EnhancedField("A3_PQ35_CLUTCH_1_T", "КПП: температура сцепления 1", "°C", offset = 0, width = 1)))
        addEntry(s, gearbox, 0x102C, listOf(EnhancedField("A3_PQ35_CLUTCH_2_T", "КПП: температура сцепления 2", "°C", offset = 0, width = 1)))
        addEntry(s, gearbox, 0x1061, listOf(EnhancedField("A3_DES_TQ_RAW", "КПП: заданный момент", "Nm", offset = 0, width = 2, signed = true)))
        addEntry(s, gearbox, 0x106A, listOf(EnhancedField("A3_RESERVE_TQ", "КПП: резерв момента", "Nm", offset = 0, width = 2, signed = true)))
        addEntry(s, gearbox, 0x1191, listOf(EnhancedField("A3_MQB_DQ200_P_SUPPLY_ACTUAL_P", "КПП: давление в гидросистеме", "bar", offset = 0, width = 2, signed = true, scale = 0.01)))
        // An entry with a rawReason and no fields stays in definitions and in getDefinitionsFor
        // results. indexByKey drops it, though, so findByKey never returns a signal for it.
        addEntry(
            s, gearbox, 0x2104, emptyList(),
            minimumBytes = 1,
            rawReason = "Две шкалы температуры ATF (u8 и u8-40) в открытых источниках; вариант не определён"
        )
        addEntry(s, gearbox, 0x2110, listOf(EnhancedField("A3_ENG_SPEC_TQ_DURING", "КПП: заданный момент двигателя при вмешательстве КПП", "Nm", offset = 0, width = 2)))
        addEntry(s, gearbox, 0x211A, listOf(EnhancedField("A3_MAX_PERMISSIBLE_ENG", "КПП: максимально допустимый момент двигателя", "Nm", offset = 0, width = 2, signed = true)))
        addEntry(s, gearbox, 0x380C, listOf(EnhancedField("A3_MQB_INPUT_SHAFT_1", "КПП: обороты первичного вала 1", "rpm", offset = 0, width = 2, signed = true)))
        addEntry(s, gearbox, 0x380D, listOf(EnhancedField("A3_MQB_INPUT_SHAFT_2", "КПП: обороты первичного вала 2", "rpm", offset = 0, width = 2, signed = true)))
        addEntry(s, gearbox, 0x380E, listOf(EnhancedField("A3_MQB_OUTPUT_SHAFT_1", "КПП: обороты вторичного вала 1", "rpm", offset = 0, width = 2, signed = true)))
        addEntry(s, gearbox, 0x380F, listOf(EnhancedField("A3_MQB_OUTPUT_SHAFT_2", "КПП: обороты вторичного вала 2", "rpm", offset = 0, width = 2, signed = true)))
        // The addend shifts the raw byte down by 2, so a raw 3 reads as gear 1.
        addEntry(s, gearbox, 0x3816, listOf(EnhancedField("A3_MQB_TCM_I_GEAR_DQ200", "КПП: текущая передача", "", offset = 0, width = 1, addend = -2.0)))
        addEntry(s, gearbox, 0x3820, listOf(EnhancedField("A3_MQB_TCM_TRANSMISSION_PART_1_P_CMD", "КПП: давление, часть 1, заданное", "bar", offset = 0, width = 2, scale = 0.01)))
        addEntry(s, gearbox, 0x3821, listOf(EnhancedField("A3_MQB_TCM_TRANSMISSION_PART_1_P_ACTUAL", "КПП: давление, часть 1, фактическое", "bar", offset = 0, width = 2, scale = 0.01)))
        addEntry(s, gearbox, 0x3823, listOf(EnhancedField("A3_MQB_TCM_TRANSMISSION_PART_2_P_CMD", "КПП: давление, часть 2, заданное", "bar", offset = 0, width = 2, scale = 0.01)))
        addEntry(s, gearbox, 0x3824, listOf(EnhancedField("A3_MQB_TCM_TRANSMISSION_PART_2_P_ACTUAL", "КПП: давление, часть 2, фактическое", "bar", offset = 0, width = 2, scale = 0.01)))
        addEntry(s, gearbox, 0x382E, listOf(EnhancedField("A3_MQB_DQ250_SPECIFIED_TORQUE_CLUTCH_1", "КПП: заданный момент сцепления 1", "Nm", offset = 0, width = 2, signed = true, scale = 0.05)))
        addEntry(s, gearbox, 0x3838, listOf(EnhancedField("A3_MQB_DQ250_SPECIFIED_TORQUE_CLUTCH_2", "КПП: заданный момент сцепления 2", "Nm", offset = 0, width = 2, signed = true, scale = 0.05)))
        addEntry(s, gearbox, 0x3839, listOf(EnhancedField("A3_MQB_TCM_CLUTCH_2_ACTUAL_TORQUE", "КПП: фактический момент сцепления 2", "Nm", offset = 0, width = 2, signed = true, scale = 0.05)))
        addEntry(s, gearbox, 0x38EA, listOf(EnhancedField("A3_PQ35_CLUTCH_2_ACTUAL_P", "КПП: давление сцепления 2", "bar", offset = 0, width = 2, signed = true, scale = 0.01)))
        addEntry(s, gearbox, 0x38EB, listOf(EnhancedField("A3_PQ35_CLUTCH_1_ACTUAL_P", "КПП: давление сцепления 1", "bar", offset = 0, width = 2, signed = true, scale = 0.01)))
        // Two one-byte fields at offsets 0 and 1 make the derived minimum and maximum both 2
        // bytes.
        addEntry(
            s, gearbox, 0x70D1,
            listOf(
                EnhancedField("A3_SHIFT_PROCCESS_TGT", "КПП: переключение: целевая передача", "", offset = 0, width = 1),
                EnhancedField("A3_SHIFT_PROCCESS", "КПП: переключение: выбранная передача", "", offset = 1, width = 1)
            )
        )

        // For the DME profile, only 0x4AB1 is in the allow-list. Every other DME entry below is
        // reported unsupported.
        val dme = "bmw-dme-research"
        // 200/25600 is 0.0078125, so a raw 12800 reads as 100 kPa.
        addValue(s, dme, 0x4205, "DME: давление наддува фактическое", "kPa", scale = 200.0 / 25600.0)
        // 300/76800 is 0.00390625, so a raw 25600 reads as 100 kPa.
        addValue(s, dme, 0x4AB0, "DME: давление наддува заданное", "kPa", scale = 300.0 / 76800.0)
        addValue(s, dme, 0x586F, "DME: давление масла", "bar", scale = 0.001)
        // minimumBytes is passed explicitly because, with no fields, the default would fall back
        // to 1.
        addEntry(
            s, dme, 0x4408, emptyList(),
            minimumBytes = 2,
            rawReason = "Две шкалы температуры: °C и K. Вариант не определён"
        )
        // Three two-byte fields at offsets 0, 2 and 4 give an exact length of 6. A voltage raw of
        // 28000 gives 7 + 6 = 13 V, and a current raw of 2500 gives 200 - 200 = 0 A. Raw 0xFFFF is
        // listed in unavailableIf for those two fields only.
        addEntry(
            s, dme, 0x402B,
            listOf(
                EnhancedField("TEMPERATURE", "DME: температура 12-V АКБ", "°C", offset = 0, width = 2, signed = true, scale = 0.1),
                EnhancedField("VOLTAGE", "DME: напряжение 12-V АКБ", "V", offset = 2, width = 2, scale = 1.0 / 4000.0, addend = 6.0, unavailableIf = setOf(0xFFFFL)),
                EnhancedField("CURRENT", "DME: ток 12-V АКБ", "A", offset = 4, width = 2, scale = 80.0 / 1000.0, addend = -200.0, unavailableIf = setOf(0xFFFFL))
            )
        )
        // A raw 4096 reads as λ 1.0. Raw 0xFFFF is listed in unavailableIf.
        addValue(s, dme, 0x582C, "DME: лямбда 2", "λ", scale = 1.0 / 4096.0, unavailableIf = setOf(0xFFFFL))
        addValue(s, dme, 0x58BA, "DME: момент коленвала", "Nm", scale = 0.1)
        addValue(s, dme, 0x4AB1, "DME: скорость (высокое разрешение)", "km/h", scale = 0.01)

        // For EGS, only 0xDA25 passes the allow-list. The ATF temperature and the multi-field EGS
        // entries do not.
        val egs = "bmw-egs-research"
        // This is unsigned with addend -48, so a raw 68 gives 20 °C.
        addValue(s, egs, 0xDA12, "EGS: температура ATF", "°C", addend = -48.0, unavailableIf = setOf(0xFFFFL))
        addValue(s, egs, 0xDA25, "EGS: температура масла двигателя", "°C", signed = true, addend = -48.0)
        // The profile id is written inline. It is a research source, so this entry is always
        // supported. Fields at offsets 0 and 4 give a length of 6, leaving bytes 2 and 3
        // undecoded. A raw 400 gives 100 Nm.
        addEntry(
            s, "bmw-xdrive-research", 0xDB32,
            listOf(
                EnhancedField("ACTUAL", "xDrive: момент передней оси фактический", "Nm", offset = 0, width = 2, signed = true, scale = 1.0 / 4.0),
                EnhancedField("SETPOINT", "xDrive: момент передней оси заданный", "Nm", offset = 4, width = 2, signed = true, scale = 1.0 / 4.0)
            )
        )
        // Two signed two-byte fields make the response exactly 4 bytes.
        addEntry(
            s, egs, 0xDA2A,
            listOf(
                EnhancedField("CONVERTER_RPM", "EGS: обороты гидротрансформатора", "rpm", offset = 0, width = 2, signed = true),
                EnhancedField("OUTPUT_RPM", "EGS: обороты выходного вала", "rpm", offset = 2, width = 2, signed = true)
            )
        )
        // The single field sits at offset 1, so responses must be exactly 2 bytes and byte 0 is
        // not decoded. The states table names only codes 0 to 4 and 8.
        addEntry(
            s, egs, 0xDA22,
            listOf(
                EnhancedField(
                    "LOCKUP", "EGS: блокировка гидротрансформатора", "", offset = 1, width = 1,
                    states = mapOf(
                        0 to "Открыта",
                        1 to "Регулирование низкое",
                        2 to "Регулирование высокое",
                        3 to "Замкнута, низкое",
                        4 to "Замкнута, высокое",
                        8 to "Переход к открытию"
                    )
                )
            )
        )

        // For this profile, only 0x0163, 0x016F, 0x2017 and 0x2071 are allowed. The fuel volume
        // entry 0x2030 is therefore unsupported.
        val mercedesEngine = "mercedes-engine-research"
        addEntry(
            s, mercedesEngine, 0x2095, emptyList(),
            minimumBytes = 1,
            rawReason = "Шкала температуры масла требует уточнения"
        )
        addValue(s, mercedesEngine, 0x2030, "Объём топлива в баке", "L", scale = 0.099934824)
        // The field at offset 6 with width 2 needs at least 8 bytes, and maximumBytes 64 lets
        // longer responses through. A raw 3000 gives 300 - 273.1 = 26.9 °C.
        addEntry(
            s, mercedesEngine, 0x0163,
            listOf(EnhancedField("BOOST_AIR_T", "Температура наддувочного воздуха", "°C", offset = 6, width = 2, scale = 0.1, addend = -273.1)),
            minimumBytes = 8,
            maximumBytes = 64
        )
        // The field ends at byte 18, so that is the minimum response length, with up to 64 bytes
        // accepted.
        addEntry(
            s, mercedesEngine, 0x016F,
            listOf(EnhancedField("FUEL_T", "Температура топлива", "°C", offset = 16, width = 2, scale = 0.1, addend = -273.0)),
            minimumBytes = 18,
            maximumBytes = 64
        )
        // A raw 64 gives 64 × 27/32 = 54 °F above 32, which is 86 °F or 30 °C. The single scale
        // 0.46875 produces the same result.
        addValue(s, mercedesEngine, 0x2017, "Температура радиатора", "°C", scale = 0.46875, formula = "(u16be * 27 / 32 + 32 °F) -> °C = u16be * 0.46875")
        addValue(s, mercedesEngine, 0x2071, "Давление в топливной рампе", "kPa", scale = 0.4998701)

        // For this profile, only 0x0234 is allowed, so the byte-11 variant 0x0230 is reported
        // unsupported.
        val mercedesTransmission = "mercedes-transmission-research"
        // Reading byte 11 needs at least 12 bytes, with up to 32 accepted. A raw 70 gives 70 - 50
        // = 20 °C.
        addEntry(
            s, mercedesTransmission, 0x0230,
            listOf(EnhancedField("ATF", "Температура ATF", "°C", offset = 11, width = 1, addend = -50.0)),
            minimumBytes = 12,
            maximumBytes = 32
        )
        // The field at byte 3 sets the minimum at 4 bytes, with the same addend -50 and 32-byte
        // ceiling as 0x0230.
        addEntry(
            s, mercedesTransmission, 0x0234,
            listOf(EnhancedField("ATF", "Температура ATF (вариант 4)", "°C", offset = 3, width = 1, addend = -50.0)),
            minimumBytes = 4,
            maximumBytes = 32
        )

        // The ESP profile has no allow-list entry and is not a research source, so isSupported
        // rejects both ESP entries.
        val esp = "mercedes-esp-research"
        // mapIndexed turns wheel index 0 to 3 into offsets 0, 2, 4 and 6 and names WHEEL_1 to
        // WHEEL_4, giving an exact length of 8. A raw 5000 reads as 50 km/h.
        addEntry(
            s, esp, 0x2001,
            listOf("переднее левое", "переднее правое", "заднее левое", "заднее правое").mapIndexed { index, name ->
                EnhancedField("WHEEL_${index + 1}", "Скорость колеса: $name", "km/h", offset = index * 2, width = 2, scale = 0.01, unavailableIf = setOf(0xFFFEL, 0xFFFFL))
            }
        )
        // Offset and width are passed positionally here. VACUUM at offset 18 ends at 20, the
        // minimum. A LONG_ACCEL raw of 20000 gives 1 g.
        addEntry(
            s, esp, 0x2002,
            listOf(
                EnhancedField("LONG_ACCEL", "ESP: продольное ускорение", "g", 1, 2, signed = true, scale = 5e-05),
                EnhancedField("STEERING", "ESP: угол руля", "°", 9, 2, signed = true, scale = 0.1),
                EnhancedField("BRAKE_PRESSURE", "ESP: давление главного цилиндра", "bar", 12, 2, signed = true, scale = 0.015300149541473698),
                EnhancedField("VACUUM", "ESP: давление вакуумного усилителя", "bar", 18, 2, scale = 1.0 / 1000.0)
            ),
            minimumBytes = 20,
            maximumBytes = 32
        )
    }

    /**
     * These groups join only the key index. getDefinitionsFor, getNamesFor and getUnsupportedKeys
     * see only definitions.
     */
    private val extraDefinitions: List<EnhancedDid> = VagUdsCatalog.groups + BmwUdsProfile.groups

    /**
     * This index is built after definitions because initialization follows declaration order.
     */
    private val definitionsByKey = indexByKey(definitions)
    private val extraDefinitionsByKey = indexByKey(extraDefinitions)
    /**
     * On a key collision the right-hand map wins, so an extra definition replaces a local one with
     * the same key.
     */
    val allDefinitionsByKey: Map<String, EnhancedSignal> = definitionsByKey + extraDefinitionsByKey
    /**
     * These match the V1 keys of 0x437C and 0x4380, which this catalog defines at revision 2.
     */
    private val v1Keys = setOf("VAG.7E0R7E8.22.437C.VALUE.V1", "VAG.7E0R7E8.22.4380.VALUE.V1")

    /**
     * The Volatile marker makes a map published by setOverrideDefinitions on one thread visible to
     * findByKey on others. Outside code can change it only through that method.
     */
    @Volatile
    var overrideDefinitionsByKey: Map<String, EnhancedSignal> = emptyMap()
        private set

    /**
     * The whole override map is replaced in one assignment rather than merged. An empty list
     * clears all overrides, and rawReason entries are dropped as in the built-in index.
     */
    fun setOverrideDefinitions(list: List<EnhancedDid>) {
        overrideDefinitionsByKey = indexByKey(list)
    }

    /**
     * Only the local definitions are filtered, by profile family and in declaration order.
     * rawReason entries are included.
     */
    fun getDefinitionsFor(ecu: Manufacturer): List<EnhancedDid> {
        return definitions.filter { it.profile.family == ecu }
    }

    /**
     * Returns each entry's versionedId, collected into a set so repeated names collapse.
     */
    fun getNamesFor(ecu: Manufacturer): Set<String> {
        return getDefinitionsFor(ecu).map { it.versionedId }.toSet()
    }

    /**
     * Research profiles pass for any DID. Other profiles pass only when the DID is in their
     * allow-list, and a profile missing from that map passes nothing. For example, Simos 0x2004
     * passes, Simos 0x39C0 fails and every golf DID fails.
     */
    fun isSupported(parameter: EnhancedDid): Boolean {
        if (parameter.profile.id in researchSources) return true
        if (parameter.did !in allowedIdsBySource[parameter.profile.id].orEmpty()) return false
        return true
    }

    /**
     * The suffix is always ".V1" after qualifiedId, whatever revision the entry carries.
     */
    fun getUnsupportedKeys(ecu: Manufacturer): Set<String> {
        return getDefinitionsFor(ecu).filterNot(::isSupported).map { "${it.qualifiedId}.V1" }.toSet()
    }

    // Keys stored for the first revision of these parameters resolve to their revision 2 entries.
    fun normalizeKey(key: String): String = if (key in v1Keys) key.removeSuffix("V1") + "V2" else key

    /**
     * The key is normalized first, so V1 keys of the two revised DIDs find their V2 entries in
     * either map. An override beats a built-in entry, and null comes back when neither map holds
     * the key.
     */
    fun findByKey(key: String): EnhancedSignal? {
        val normalized = normalizeKey(key)
        return overrideDefinitionsByKey[normalized] ?: allDefinitionsByKey[normalized]
    }

    /**
     * One EnhancedSignal is produced per field, so 0x402B yields three keys. Entries with a
     * rawReason disappear, and when two signals share a key the later one is kept.
     */
    private fun indexByKey(list: List<EnhancedDid>): Map<String, EnhancedSignal> =
        list.filter { it.rawReason == null }
            .flatMap { parameter -> parameter.fields.map { field -> EnhancedSignal(parameter, field) } }
            .associateBy(EnhancedSignal::formatValue)

    /**
     * Keyed by profile id and read only by isSupported. Profiles absent here and not in
     * researchSources support no DID at all.
     */
    private val allowedIdsBySource: Map<String, Set<Int>> = mapOf(
        "vag-simos-research" to (simosBaseIds + simosExtraIds),
        "bmw-dme-research" to setOf(0x4AB1),
        "bmw-egs-research" to setOf(0xDA25),
        "mercedes-engine-research" to setOf(0x0163, 0x016F, 0x2017, 0x2071),
        "mercedes-transmission-research" to setOf(0x0234)
    )
    /**
     * Profiles named here skip the allow-list check in isSupported entirely.
     */
    private val researchSources = setOf(
        "vag-pq35-mqb-engine-research",
        "vag-pq35-mqb-gearbox-research",
        "bmw-xdrive-research"
    )

    /**
     * By default minimumBytes is the end of the furthest field, or 1 with no fields, and
     * maximumBytes equals it so only that exact length fits. For example, fields at 0 and 4 of
     * width 2 give 6. intervalMs is 1000 and revision is 1 unless passed.
     */
    private fun MutableList<EnhancedDid>.addEntry(
        sources: Map<String, EnhancedProfile>,
        sourceId: String,
        did: Int,
        fields: List<EnhancedField>,
        minimumBytes: Int = fields.maxOfOrNull { it.offset + it.width } ?: 1,
        maximumBytes: Int = minimumBytes,
        rawReason: String? = null,
        intervalMs: Long = 1_000,
        revision: Int = 1
    ) = add(EnhancedDid(sources.getValue(sourceId), did, fields, minimumBytes, maximumBytes, rawReason, intervalMs, revision))

    /**
     * Wraps one field named VALUE at offset 0, defaulting to two bytes unsigned with scale 1 and
     * addend 0. It passes no byte limits, so the accepted length equals width.
     */
    private fun MutableList<EnhancedDid>.addValue(
        sources: Map<String, EnhancedProfile>,
        sourceId: String,
        did: Int,
        label: String,
        unit: String,
        width: Int = 2,
        signed: Boolean = false,
        scale: Double = 1.0,
        addend: Double = 0.0,
        unavailableIf: Set<Long> = emptySet(),
        transform: ((Double) -> Double)? = null,
        revision: Int = 1,
        formula: String? = null
    ) {
        // The positional arguments fill name, label, unit, offset, width, signed, scale, addend
        // and unavailableIf in that order. This matches the order the ESP entries use for offset
        // and width.
        addEntry(
            sources, sourceId, did,
            listOf(EnhancedField("VALUE", label, unit, 0, width, signed, scale, addend, unavailableIf, transform = transform, formula = formula)),
            revision = revision
        )
    }

    // Converts the raw oil temperature reading to degrees Celsius.
    private fun toCelsius(value: Double): Double = ((value * 0.18) - 459.652 - 32) * 5 / 9
}
