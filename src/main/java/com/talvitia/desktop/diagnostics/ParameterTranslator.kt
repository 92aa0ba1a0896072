package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.locale.LanguageManager

/**
 * Runtime translation table for Russian variable names and selected short values.
 */
object ParameterTranslator {

    /**
     * Each entry yields one wheel speed rule. The Russian side is inserted into a pattern through
     * Regex.escape, so it is matched literally. The English side is interpolated into the
     * replacement as is.
     */
    private val wheelPositions = mapOf(
        "переднее левое" to "front left",
        "переднее правое" to "front right",
        "заднее левое" to "rear left",
        "заднее правое" to "rear right"
    )

    /**
     * Built once when the object is first used: the fixed Simos rules come first, then one rule
     * per wheelPositions entry. For example, "Скорость колеса: переднее левое" becomes "Wheel
     * speed: front left".
     */
    private val regexRules: List<Pair<Regex, String>> = listOf(
        Regex("""^Simos: коррекция детонации, цилиндр (\d+)$""") to """Simos: knock correction, cylinder $1""",
        Regex("""^Simos: давление DI фактическое$""") to """Simos: DI pressure actual""",
        Regex("""^Simos: давление DI заданное$""") to """Simos: DI pressure target""",
        Regex("""^Simos: давление MPI фактическое$""") to """Simos: MPI pressure actual""",
        Regex("""^Simos: давление MPI заданное$""") to """Simos: MPI pressure target"""
    ) +
        wheelPositions.map { (ru, en) ->
            Regex("""^Скорость колеса: ${Regex.escape(ru)}$""") to """Wheel speed: $en"""
        }

    /**
     * Keys must equal the incoming text exactly. Variable names and short status values share one
     * map, so a value such as "Да" is translated wherever it appears as the whole text. With
     * mapOf, a repeated key keeps only its last value.
     */
    private val phrases = mapOf(
        "Напряжение АКБ" to "Battery voltage",
        "Ток АКБ" to "Battery current",
        "Температура АКБ" to "Battery temperature",
        "Заряд АКБ" to "Battery charge",
        "Напряжение покоя АКБ" to "Battery rest voltage",

        "Simos: угол зажигания" to "Simos: ignition angle",
        "Simos: давление перед дросселем заданное (абс.)" to "Simos: pressure before throttle target (abs.)",
        "Simos: давление перед дросселем фактическое (абс.)" to "Simos: pressure before throttle actual (abs.)",
        "Simos: wastegate заданное" to "Simos: wastegate target",
        "Simos: лямбда фактическая" to "Simos: lambda actual",
        "Simos: управление LPFP" to "Simos: LPFP control",
        "Simos: эффективное наполнение HPFP" to "Simos: HPFP effective fill",
        "Simos: MAP фактическое" to "Simos: MAP actual",
        "Simos: MAP заданное" to "Simos: MAP target",
        "Simos: выпускной распредвал" to "Simos: exhaust camshaft",
        "Simos: впускной распредвал" to "Simos: intake camshaft",
        "Simos: импульс DI" to "Simos: DI pulse",
        "Simos: импульс MPI" to "Simos: MPI pulse",
        "Simos: температура масла" to "Simos: oil temperature",
        "Simos: момент фактический" to "Simos: torque actual",
        "Simos: момент запрошенный" to "Simos: torque requested",
        "Simos: счётчик пропусков" to "Simos: misfire counter",
        "Simos: обороты турбины" to "Simos: turbo speed",
        "Simos: температура воздуха за турбиной" to "Simos: air temperature after the turbo",
        "Simos: расход воздуха" to "Simos: air mass flow",
        "Simos: скорость" to "Simos: vehicle speed",
        "Simos: положение педали" to "Simos: pedal position",
        "Simos: положение дросселя" to "Simos: throttle position",
        "Simos: передача" to "Simos: gear",
        "Simos: температура ОЖ" to "Simos: coolant temperature",
        "Simos: температура воздуха на впуске" to "Simos: intake air temperature",
        "Simos: атмосферное давление" to "Simos: barometric pressure",
        "Simos: температура окружающего воздуха" to "Simos: ambient air temperature",
        "Simos: напряжение бортсети" to "Simos: system voltage",
        "Simos: вентилятор охлаждения" to "Simos: cooling fan",
        "Simos: круиз-контроль" to "Simos: cruise control",

        "T6 CXEB: масса сажи расчётная" to "T6 CXEB: soot mass calculated",
        "T6 CXEB: масса сажи измеренная" to "T6 CXEB: soot mass measured",
        "T6 CXEB: пробег после регенерации" to "T6 CXEB: distance since regeneration",
        "T6 CXEB: время после регенерации" to "T6 CXEB: time since regeneration",
        "T6 CXEB: топливо после регенерации" to "T6 CXEB: fuel since regeneration",
        "T6 CXEB: масса золы" to "T6 CXEB: ash mass",

        "VAG: текущая передача" to "VAG: current gear",
        "VAG: температура поверхности DPF" to "VAG: DPF surface temperature",
        "VAG: момент двигателя" to "VAG: engine torque",
        "VAG: нагрузка генератора" to "VAG: alternator load",
        "VAG: ограничение момента" to "VAG: torque limit",
        "VAG: скважность клапана EGR" to "VAG: EGR valve duty cycle",
        "VAG: суммарный фактор регулирования" to "VAG: total control factor",
        "VAG: температура за DPF" to "VAG: temperature after the DPF",
        "VAG: температура выхлопа, датчик 1" to "VAG: exhaust temperature, sensor 1",
        "VAG: вентилятор 2, скважность" to "VAG: fan 2, duty cycle",
        "VAG: вентилятор 1, скважность" to "VAG: fan 1, duty cycle",
        "VAG: привод турбины, активация (вариант 1)" to "VAG: turbo actuator, activation (variant 1)",
        "VAG: температура ОЖ на выходе радиатора" to "VAG: coolant temperature at radiator outlet",
        "VAG: лямбда, датчик 1 банк 1" to "VAG: lambda, sensor 1 bank 1",
        "VAG: пропуски зажигания, всего" to "VAG: misfires, total",
        "VAG: положение дозирующего клапана топлива" to "VAG: fuel metering valve position",
        "VAG: привод турбины, активация (вариант 2)" to "VAG: turbo actuator, activation (variant 2)",
        "VAG: температура выхлопа, датчик 3" to "VAG: exhaust temperature, sensor 3",
        "VAG: температура масла" to "VAG: oil temperature",
        "VAG: положение регулятора давления топлива" to "VAG: fuel pressure regulator position",
        "VAG: регулятор наддува, обратная связь" to "VAG: boost control, feedback",
        "VAG: начало основного впрыска" to "VAG: main injection start",
        "VAG: температура выхлопа перед катализатором" to "VAG: exhaust temperature before the catalyst",
        "VAG: предел по дымности" to "VAG: smoke limit",
        "VAG: передача (вариант 2)" to "VAG: gear (variant 2)",
        "VAG: длительность основного впрыска" to "VAG: main injection duration",
        "VAG: длительность предвпрыска 1" to "VAG: pilot injection 1 duration",
        "VAG: температура выхлопа, датчик 2" to "VAG: exhaust temperature, sensor 2",
        "VAG: момент двигателя (вариант 2, 1/32 Nm)" to "VAG: engine torque (variant 2, 1/32 Nm)",
        "VAG: выбранная передача" to "VAG: selected gear",
        "VAG: температура воздуха после интеркулера" to "VAG: air temperature after the intercooler",
        "VAG: температура топлива" to "VAG: fuel temperature",
        "VAG: температура выхлопа, датчик 4" to "VAG: exhaust temperature, sensor 4",
        "VAG: температура масла (вариант 2)" to "VAG: oil temperature (variant 2)",
        "VAG: датчик педали 1" to "VAG: pedal sensor 1",
        "VAG: датчик педали 2" to "VAG: pedal sensor 2",
        "VAG: запрошенный момент водителя" to "VAG: driver requested torque",

        "КПП: передаточное отношение" to "Gearbox: gear ratio",
        "КПП: момент по запросу водителя" to "Gearbox: driver requested torque",
        "КПП: момент двигателя" to "Gearbox: engine torque",
        "КПП: ограничение момента двигателя" to "Gearbox: engine torque limit",
        "КПП: потери момента двигателя" to "Gearbox: engine torque losses",
        "КПП: потери момента в гидротрансформаторе" to "Gearbox: torque converter losses",
        "КПП: момент сопротивления КПП" to "Gearbox: gearbox drag torque",
        "КПП: температура центральной пластины сцепления" to "Gearbox: clutch centre plate temperature",
        "КПП: температура сцепления 1" to "Gearbox: clutch 1 temperature",
        "КПП: температура сцепления 2" to "Gearbox: clutch 2 temperature",
        "КПП: заданный момент" to "Gearbox: target torque",
        "КПП: резерв момента" to "Gearbox: torque reserve",
        "КПП: давление в гидросистеме" to "Gearbox: hydraulic pressure",
        "КПП: заданный момент двигателя при вмешательстве КПП" to "Gearbox: target engine torque during gearbox intervention",
        "КПП: максимально допустимый момент двигателя" to "Gearbox: maximum permitted engine torque",
        "КПП: обороты первичного вала 1" to "Gearbox: input shaft 1 speed",
        "КПП: обороты первичного вала 2" to "Gearbox: input shaft 2 speed",
        "КПП: обороты вторичного вала 1" to "Gearbox: output shaft 1 speed",
        "КПП: обороты вторичного вала 2" to "Gearbox: output shaft 2 speed",
        "КПП: текущая передача" to "Gearbox: current gear",
        "КПП: давление, часть 1, заданное" to "Gearbox: pressure, part 1, target",
        "КПП: давление, часть 1, фактическое" to "Gearbox: pressure, part 1, actual",
        "КПП: давление, часть 2, заданное" to "Gearbox: pressure, part 2, target",
        "КПП: давление, часть 2, фактическое" to "Gearbox: pressure, part 2, actual",
        "КПП: заданный момент сцепления 1" to "Gearbox: clutch 1 target torque",
        "КПП: заданный момент сцепления 2" to "Gearbox: clutch 2 target torque",
        "КПП: фактический момент сцепления 2" to "Gearbox: clutch 2 actual torque",
        "КПП: давление сцепления 2" to "Gearbox: clutch 2 pressure",
        "КПП: давление сцепления 1" to "Gearbox: clutch 1 pressure",
        "КПП: переключение: целевая передача" to "Gearbox: shift: target gear",
        "КПП: переключение: выбранная передача" to "Gearbox: shift: selected gear",

        "DME: давление наддува фактическое" to "DME: boost pressure actual",
        "DME: давление наддува заданное" to "DME: boost pressure target",
        "DME: давление масла" to "DME: oil pressure",
        "DME: температура 12-V АКБ" to "DME: 12 V battery temperature",
        "DME: напряжение 12-V АКБ" to "DME: 12 V battery voltage",
        "DME: ток 12-V АКБ" to "DME: 12 V battery current",
        "DME: лямбда 2" to "DME: lambda 2",
        "DME: момент коленвала" to "DME: crankshaft torque",
        "DME: скорость (высокое разрешение)" to "DME: vehicle speed (high resolution)",

        "EGS: температура ATF" to "EGS: ATF temperature",
        "EGS: температура масла двигателя" to "EGS: engine oil temperature",
        "xDrive: момент передней оси фактический" to "xDrive: front axle torque actual",
        "xDrive: момент передней оси заданный" to "xDrive: front axle torque target",
        "EGS: обороты гидротрансформатора" to "EGS: torque converter speed",
        "EGS: обороты выходного вала" to "EGS: output shaft speed",
        "EGS: блокировка гидротрансформатора" to "EGS: torque converter lock-up",

        "Объём топлива в баке" to "Fuel volume in tank",
        "Температура наддувочного воздуха" to "Charge air temperature",
        "Температура топлива" to "Fuel temperature",
        "Температура радиатора" to "Radiator temperature",
        "Давление в топливной рампе" to "Fuel rail pressure",
        "Температура ATF" to "ATF temperature",
        "Температура ATF (вариант 4)" to "ATF temperature (variant 4)",

        "ESP: продольное ускорение" to "ESP: longitudinal acceleration",
        "ESP: угол руля" to "ESP: steering angle",
        "ESP: давление главного цилиндра" to "ESP: master cylinder pressure",
        "ESP: давление вакуумного усилителя" to "ESP: brake booster vacuum pressure",

        // Status values.
        "Открыта" to "Open",
        "Регулирование низкое" to "Control low",
        "Регулирование высокое" to "Control high",
        "Замкнута, низкое" to "Locked, low",
        "Замкнута, высокое" to "Locked, high",
        "Переход к открытию" to "Opening",
        "Активная" to "Active",
        "Выключен" to "Off",
        "Да" to "Yes",
        "Нет" to "No",
        "Диагностика" to "Diagnostics",
        "До катализатора" to "Before the catalyst",
        "После катализатора" to "After the catalyst",
        "Замкнутый контур" to "Closed loop",
        "Замкнутый контур: неисправность" to "Closed loop: fault",
        "Открытый контур" to "Open loop",
        "Открытый контур: нагрузка" to "Open loop: load",
        "Открытый контур: неисправность" to "Open loop: fault",
        "Открытый контур: прогрев" to "Open loop: warm-up",
        "Не указан" to "Not specified",
        "Не указано" to "Not specified",
        "Неисправность" to "Fault",
        "Пассивная" to "Passive"
    )

    /**
     * Translates a whole variable name or status value into English. The argument is never
     * modified; the result is either an English string or the original text.
     */
    fun translate(text: String): String {
        // Exact phrases are checked before any pattern, so a phrase entry wins over a regex rule
        // that would also match the same text. The lookup is case- and whitespace-sensitive: a
        // trailing space or a different letter form finds no entry.
        phrases[text]?.let { return it }
        // Rules are tried in list order and the first full match returns. The current patterns
        // cannot match the same text, but a new overlapping rule must be placed with this order in
        // mind.
        for ((regex, replacement) in regexRules) {
            // matchEntire requires the whole string to match, so the ^ and $ anchors in the
            // patterns add nothing here. Text with extra words before or after a known name is not
            // translated.
            val match = regex.matchEntire(text)
            if (match != null) {
                // The replacement string is read with regex replacement syntax, so "$1" inserts
                // the cylinder number: "Simos: коррекция детонации, цилиндр 3" becomes "Simos:
                // knock correction, cylinder 3". Because the rule matched the whole text, the
                // result holds nothing of the Russian input. A literal "$" or backslash in a
                // replacement, including one interpolated from wheelPositions, would be taken as a
                // group reference or escape.
                return regex.replace(text, replacement)
            }
        }
        // Text with no phrase and no rule comes back unchanged, so unknown names still display in
        // their original language. The same happens for empty text.
        return text
    }

    /**
     * The language is checked on every call, so a language switch affects only text translated
     * afterwards. Strings already translated are not turned back into Russian.
     */
    fun translateIfEnabled(text: String): String = if (LanguageManager.isEnglish()) translate(text) else text
}
