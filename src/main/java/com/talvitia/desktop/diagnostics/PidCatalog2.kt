/*
 * Maps OBD PID codes to lists of named signals, each with a key, Russian and English names, a
 * unit, a response size, a support mask, a kind and a decoder over unsigned response bytes.
 * Hand-written multi-signal PIDs are built eagerly in specsByPid when the object initializes.
 * pidsByName then lazily merges them with generic single-signal entries from PidCatalog and
 * extended fields from StandardPidFields, keyed by signal key. pidsByUnit regroups those signals
 * by PID code. The public functions uppercase their input before lookup, then decode values,
 * filter signals by support and render status codes.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.locale.localize

object PidCatalog2 {
    /**
     * Codes 1 to 3 of the two-bit loop-status fields; code 0 is never looked up, because the
     * STATUS_A and STATUS_B decoders turn 0 into null.
     */
    private val loopStateNames = mapOf(
        0x01 to "Открытый контур",
        0x02 to "Замкнутый контур",
        0x03 to "Неисправность",
    )

    /**
     * Eager, so signal() throws during object initialization if PidCatalog has no response byte
     * count for any PID listed here.
     */
    private val specsByPid: Map<String, List<PidSignal>> = buildMap {
        // Boost A actual is valid when mask bit 0x04 in byte 0 is clear or its status bits (byte
        // 9, bits 0–1) are not 3; B uses 0x20 and bits 2–3. Example: bytes 3–4 = 0x01,0x40 give
        // 320/32 = 10.0 kPa.
        put("70", listOf(
            signal("70", "", "Наддув A: фактическое давление", "Boost A Actual Pressure", "kPa", 2,
                valid = { it[0] and 0x04 == 0 || it[9] and 0x03 != 0x03 }) { raw ->
                 ((256 * raw[3]) + raw[4]) / 32.0
            },
            signal("70", "TARGET_A", "Наддув A: заданное давление", "Boost A Commanded Pressure", "kPa", 1) { raw ->
                 ((256 * raw[1]) + raw[2]) / 32.0
            },
            signal("70", "ACTUAL_B", "Наддув B: фактическое давление", "Boost B Actual Pressure", "kPa", 16,
                valid = { it[0] and 0x20 == 0 || ((it[9] shr 2) and 0x03) != 0x03 }) { raw ->
                 ((256 * raw[7]) + raw[8]) / 32.0
            },
            signal("70", "TARGET_B", "Наддув B: заданное давление", "Boost B Commanded Pressure", "kPa", 8) { raw ->
                 ((256 * raw[5]) + raw[6]) / 32.0
            },
            signal("70", "STATUS_A", "Наддув A: статус управления", "Boost A Control Status", "", 4,
                ValueKind.STATUS, loopStateNames) { raw ->
                 (raw[9] and 0x03).takeIf { it != 0 }?.toDouble()
            },
            signal("70", "STATUS_B", "Наддув B: статус управления", "Boost B Control Status", "", 32,
                ValueKind.STATUS, loopStateNames) { raw ->
                 ((raw[9] shr 2) and 0x03).takeIf { it != 0 }?.toDouble()
            },
        ))
        put("87", listOf(
            signal("87", "", "Давление во впуске MAP A", "Intake Manifold Absolute Pressure A", "kPa", 1) { raw ->
                 ((256 * raw[1]) + raw[2]) / 32.0
            },
            signal("87", "MAP_B", "Давление во впуске MAP B", "Intake Manifold Absolute Pressure B", "kPa", 2) { raw ->
                 ((256 * raw[3]) + raw[4]) / 32.0
            },
        ))
        // Mask 0 means decodeAllNames keeps both signals even when no response bytes exist.
        put("9D", listOf(
            signal("9D", "", "Массовый расход топлива двигателя", "Engine Fuel Mass Rate", "g/s", 0) { raw ->
                 ((256 * raw[0]) + raw[1]) / 50.0
            },
            signal("9D", "VEHICLE", "Массовый расход топлива автомобиля", "Vehicle Fuel Mass Rate", "g/s", 0) { raw ->
                 ((256 * raw[2]) + raw[3]) / 50.0
            },
        ))
        // Index i reads bytes 1+2i and 2+2i and uses mask bit i; only index 0 keeps the bare PID
        // as its key.
        put("66", (0..1).map { index ->
            val suffix = if (index == 0) "A" else "B"
            signal("66", if (index == 0) "" else "MAF_B",
                "Расход воздуха MAF $suffix", "MAF Sensor $suffix", "g/s", 1 shl index) { raw ->
                 ((256 * raw[1 + (2 * index)]) + raw[2 + (2 * index)]) / 32.0
            }
        })
        // A byte of 130 gives 130 − 40 = 90 °C.
        put("67", (0..1).map { index ->
            signal("67", if (index == 0) "" else "SENSOR_2",
                "Температура ОЖ: датчик ${index + 1}",
                "Engine Coolant Temperature Sensor ${index + 1}", "°C", 1 shl index) { raw ->
                 raw[1 + index] - 40.0
            }
        })
        // Index i gives suffix B(i/3+1)S(i%3+1); for example, index 4 gives B2S2 and reads byte 5.
        put("68", (0..5).map { index ->
            val suffix = "B${index / 3 + 1}S${index % 3 + 1}"
            signal("68", if (index == 0) "" else suffix,
                "Температура впуска $suffix", "Intake Air Temperature $suffix", "°C", 1 shl index) { raw ->
                 raw[1 + index] - 40.0
            }
        })
        // Two bytes over 10, minus 40: 0x12,0x34 = 4660 gives 466.0 − 40 = 426.0 °C.
        listOf("78" to 1, "79" to 2).forEach { (pid, bank) ->
            put(pid, (0..3).map { index ->
                signal(pid, if (index == 0) "" else "SENSOR_${index + 1}",
                    "Температура выхлопа B${bank}S${index + 1}", "EGT B${bank}S${index + 1}", "°C", 1 shl index) { raw ->
                     ((256 * raw[1 + (2 * index)]) + raw[2 + (2 * index)]) / 10.0 - 40.0
                }
            })
        }
        // Only the differential value is read as a signed 16-bit number: 0xFF,0x9C becomes −100,
        // which gives −1.0 kPa.
        listOf("7A" to 1, "7B" to 2).forEach { (pid, bank) ->
            put(pid, listOf(
                signal(pid, "", "Перепад давления DPF: банк $bank",
                    "DPF Differential Pressure Bank $bank", "kPa", 1) { raw ->
                     ((256 * raw[1]) + raw[2]).toShort() / 100.0
                },
                signal(pid, "INLET", "Давление на входе DPF: банк $bank",
                    "DPF Inlet Pressure Bank $bank", "kPa", 2) { raw ->
                     ((256 * raw[3]) + raw[4]) / 100.0
                },
                signal(pid, "OUTLET", "Давление на выходе DPF: банк $bank",
                    "DPF Outlet Pressure Bank $bank", "kPa", 4) { raw ->
                     ((256 * raw[5]) + raw[6]) / 100.0
                },
            ))
        }
        // Even indices are inlets and odd indices are outlets, two per bank; index 3 gives key
        // 7C.B2_OUTLET.
        put("7C", (0..3).map { index ->
            val bank = index / 2 + 1
            val inlet = index % 2 == 0
            signal("7C", if (index == 0) "" else "B${bank}_${if (inlet) "INLET" else "OUTLET"}",
                "Температура DPF: ${if (inlet) "вход" else "выход"} банка $bank",
                "DPF Bank $bank ${if (inlet) "Inlet" else "Outlet"} Temperature", "°C", 1 shl index) { raw ->
                 ((256 * raw[1 + (2 * index)]) + raw[2 + (2 * index)]) / 10.0 - 40.0
            }
        })
        // The mask covers both the presence bit i and the range bit i+4; when bit i+4 of byte 0 is
        // set, the byte is multiplied by 4, so byte 50 gives 200 − 40 = 160 °C.
        put("6B", (0..3).map { index ->
            val sensor = "B${index / 2 + 1}S${index % 2 + 1}"
            signal("6B", if (index == 0) "" else sensor,
                "Температура EGR $sensor", "EGR Temperature $sensor", "°C", (1 shl index) or (1 shl (index + 4))) { raw ->
                 ((if ((raw[0] and (1 shl (index + 4))) != 0) 4 else 1) * raw[1 + index]) - 40.0
            }
        })
        (0..7).forEach { index ->
            val load = "%02X".format(0x14 + index)
            // Eight sensors produce PIDs 14–1B, 24–2B and 34–3B. The trim byte 0xFF decodes to
            // null; otherwise (x − 128)·100/128 applies, so 0xA0 gives 25%.
            put(load, listOf(
                signal(load, "", PidCatalog.getNameRu(load), PidCatalog.getNameEn(load), "V") { raw -> raw[0] / 200.0 },
                signal(load, "TRIM", "O₂: датчик ${index + 1}, коррекция топлива",
                    "O2 Sensor ${index + 1} Fuel Trim", "%") { raw ->
                     raw[1].takeIf { it != 0xFF }?.let { (it - 128) * 100.0 / 128 }
                },
            ))
            val ratio = "%02X".format(0x24 + index)
            val current = "%02X".format(0x34 + index)
            // The main signal reads bytes 2–3 over 8192, and λ reads bytes 0–1 over 32768, so
            // 0x80,0x00 gives λ 1.0.
            put(ratio, listOf(
                signal(ratio, "", PidCatalog.getNameRu(ratio), PidCatalog.getNameEn(ratio), "V") { raw -> ((256 * raw[2]) + raw[3]) / 8192.0 },
                signal(ratio, "LAMBDA", "Широкополосный O₂: датчик ${index + 1}, λ",
                    "Wideband O2 Sensor ${index + 1} Lambda", "λ") { raw ->
                     ((256 * raw[0]) + raw[1]) / 32768.0
                },
            ))
            // Current reads bytes 2–3 over 256, minus 128, so 0x80,0x00 gives 0 mA.
            put(current, listOf(
                signal(current, "", PidCatalog.getNameRu(current), PidCatalog.getNameEn(current), "λ") { raw -> ((256 * raw[0]) + raw[1]) / 32768.0 },
                signal(current, "CURRENT", "Широкополосный O₂: датчик ${index + 1}, ток",
                    "Wideband O2 Sensor ${index + 1} Current", "mA") { raw ->
                     ((256 * raw[2]) + raw[3]) / 256.0 - 128
                },
            ))
        }
        // The extra signal reads byte 1 and is labelled bank+2: 55 and 56 become BANK_3, 57 and 58
        // become BANK_4. PIDs 55 and 57 are the short-term ones.
        listOf("55" to 1, "56" to 1, "57" to 2, "58" to 2).forEach { (pid, bank) ->
            val suffix = "BANK_${bank + 2}"
            val short = pid == "55" || pid == "57"
            val label = "${if (short) "Кратк." else "Долг."} коррекция 2-го O₂ (банк ${bank + 2})"
            val englishLabel = "${if (short) "Short" else "Long"} Term Secondary O2 Fuel Trim Bank ${bank + 2}"
            put(pid, listOf(
                signal(pid, "", PidCatalog.getNameRu(pid), PidCatalog.getNameEn(pid), "%") { raw -> (raw[0] - 128) * 100.0 / 128 },
                signal(pid, suffix, label, englishLabel, "%") { raw -> (raw[1] - 128) * 100.0 / 128 },
            ))
        }
    }

    // Для 64 объединяем встроенные и расширенные сигналы, для остальных PID встроенные в приоритете
    val pidsByName: Map<String, PidSignal> by lazy {
        // A PID not in specsByPid gets one generic signal keyed by the PID itself only if it is
        // displayable and has no extended fields, or is 64.
        PidCatalog.getPidCodes().flatMap { pid ->
            val own = specsByPid[pid] ?: if (PidCatalog.isDisplayable(pid) &&
                (!StandardPidFields.fieldsByPid.containsKey(pid) || pid == "64")) {
                // Throws if a displayable PID has no definition.
                val definition = requireNotNull(PidCatalog.findInfo(pid))
                listOf(PidSignal(pid, pid, definition.nameRu, definition.nameEn, definition.unit,
                    definition.responseBytes,
                    kind = if (pid in setOf("50", "64")) ValueKind.REFERENCE else ValueKind.NUMBER,
                    decode = { raw -> PidCatalog.decode(pid, raw) }))
            } else {
                emptyList()
            }
            // associateBy keeps the last signal for a repeated key, so an extended field with a
            // clashing key replaces an earlier one.
            val extended = (StandardPidFields.fieldsByPid[pid] ?: emptyList()).map { it.toSignalSpec() }
            when {
                pid == "64" -> own + extended
                own.isNotEmpty() -> own
                else -> extended
            }
        }.associateBy { it.key }
    }
    /**
     * Groups signals by PID code, so a lookup of 70 returns all six boost signals.
     */
    private val pidsByUnit: Map<String, List<PidSignal>> by lazy {
        pidsByName.values.groupBy { it.pid }
    }

    fun getPid(name: String): PidSignal? = pidsByName[name.uppercase()]
    fun getPidGroup(name: String): List<PidSignal> = pidsByUnit[name.uppercase()] ?: emptyList()

    /**
     * Resolves a signal key such as 70.TARGET_A back to its PID code 70.
     */
    fun getPidUnit(name: String): String? = getPid(name)?.pid

    fun hasPid(name: String): Boolean = getPid(name) != null

    fun decodeValue(name: String, bytes: ByteArray): Double? = getPid(name)?.decodeValue(bytes)

    /**
     * The base decode must succeed first. An override is used only when it is non-null, not zero
     * and yields a finite value; otherwise the base value is returned.
     */
    fun decodeValue(name: String, bytes: ByteArray, overrides: Pid4FScaling?): Double? {
        val value = decodeValue(name, bytes) ?: return null
        if (overrides == null || overrides.isZero) return value
        return overrides.scaleValue(name, bytes)?.takeIf { it.isFinite() } ?: value
    }

    /**
     * True when any signal of the PID depends on support bits.
     */
    fun hasActiveFlag(name: String): Boolean =
        getPidGroup(name).any { it.supportMask != 0 }

    /**
     * With no response for a PID, only mask-free signals are kept; otherwise each signal's own
     * support check decides. The LinkedHashSet keeps first-seen order and drops duplicate keys.
     */
    fun decodeAllNames(pids: Collection<String>, responses: Map<String, ByteArray>): Set<String> =
        pids.flatMap { pid ->
                val bytes = responses[pid]
                val raw = bytes?.map { it.toInt() and 0xFF }
                // Bytes are widened with 0xFF so decoders see values from 0 to 255.
                getPidGroup(pid).filter { signal -> if (raw == null) signal.supportMask == 0 else signal.isSupported(raw) }.map { it.key }
            }.toCollection(LinkedHashSet())

    /**
     * Returns null for unknown or non-status signals, a dash for a missing or non-finite value,
     * and otherwise the translated state name or a localized "Code N" fallback.
     */
    fun describeStatus(name: String, value: Double?): String? {
        val signal = getPid(name) ?: return null
        if (signal.kind != ValueKind.STATUS) return null
        val code = value?.takeIf { it.isFinite() }?.toInt() ?: return "—"
        return signal.states[code]?.let { ParameterTranslator.translateIfEnabled(it) } ?: localize("Код $code", "Code $code")
    }

    /**
     * An empty suffix makes the key the bare PID; otherwise the key is PID.suffix.
     */
    private fun signal(
        pid: String,
        suffix: String,
        nameRu: String,
        nameEn: String,
        unit: String,
        supportMask: Int = 0,
        kind: ValueKind = ValueKind.NUMBER,
        states: Map<Int, String> = emptyMap(),
        valid: (List<Int>) -> Boolean = { true },
        decode: (List<Int>) -> Double?,
    ) = PidSignal(if (suffix.isEmpty()) pid else "$pid.$suffix", pid, nameRu, nameEn, unit,
        requireNotNull(PidCatalog.getResponseBytes(pid)), supportMask, kind, states, valid = valid, decode = decode)

}
