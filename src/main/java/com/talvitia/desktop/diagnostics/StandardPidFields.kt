/*
 * Loads the tab-separated resource of standard PID field definitions the first time `fields` is
 * read, and exposes the fields grouped by PID and as a set of full names. Each Field holds one or
 * more Variants, and each Variant is guarded by byte Conditions. Decoding picks the first Variant
 * whose conditions match the response bytes, extracts its bit range and scales it.
 * `updateStatuses` merges the definitions into a PidCatalog map, and `toSignalSpec` wraps a Field
 * in a PidSignal whose availability and decode call back into that Field.
 */
package com.talvitia.desktop.diagnostics

import kotlin.math.abs

object StandardPidFields {
  val fields: List<Field> by lazy { loadFields() }
  val fieldsByPid: Map<String, List<Field>> by lazy { fields.groupBy(Field::pid) }
  val fullNames: Set<String> by lazy { fields.mapTo(HashSet(), Field::fullName) }

  /**
   * For each PID, a missing catalog entry is built from the PID's first field. An existing entry
   * is changed only when it lacks a formula, needs zero bytes or is not live, and its
   * responseBytes differ from the field length.
   */
  fun updateStatuses(entries: MutableMap<String, PidCatalog.PidInfo>) {
    fieldsByPid.forEach { (pid, pidFields) ->
      val length = pidFields.first().length
      // All fields of one PID must share a length, because the catalog entry stores a single byte
      // count. A mismatch throws IllegalArgumentException.
      require(pidFields.all { it.length == length })
      val existing = entries[pid]
      if (existing == null) {
        val first = pidFields.first()
        // The formula decodes with the first field only. requireNotNull throws when the data is
        // shorter than the length or no variant matches.
        entries[pid] = PidCatalog.PidInfo(
          pid = pid,
          nameRu = first.nameRu,
          nameEn = first.nameEn,
          unit = first.unit,
          bytesNeeded = length,
          liveDisplay = pid != "81",
          responseBytes = length,
          formula = { data -> requireNotNull(first.decode(data)) },
        )
      } else if ((existing.formula == null || existing.bytesNeeded == 0 || !existing.liveDisplay) && existing.responseBytes != length) {
        // copy keeps the existing formula, names and liveDisplay, and only the two byte counts
        // change.
        entries[pid] = existing.copy(bytesNeeded = length, responseBytes = length)
      }
    }
  }

  data class Field(
    val pid: String,
    val suffix: String,
    val nameRu: String,
    val nameEn: String,
    val unit: String,
    val length: Int,
    val kind: ValueKind,
    val states: Map<Int, String>,
    val variants: List<Variant>,
  ) {
    val fullName: String
      get() = (if (suffix.isEmpty()) pid else "$pid.$suffix").uppercase()
    /**
     * ORs the masks of every byte-0 condition with a nonzero expected value, across all variants.
     * For example, 0:128:128 and 0:1:1 give 129.
     */
    private val mask: Int = variants.flatMap(Variant::conditions).filter { it.byte == 0 && it.expected != 0 }.fold(0) { acc, c -> acc or c.mask }
    fun supported(data: List<Int>): Boolean = data.size >= length && variants.any { it.matches(data) }
    /**
     * Returns null for short data or when no variant matches. Otherwise the first matching variant
     * decodes the value.
     */
    fun decode(data: List<Int>): Double? = if (data.size < length) null else variants.firstOrNull { it.matches(data) }?.decode(data)

    /**
     * REFERENCE fields get a 10000 ms interval and all other kinds get 0. availability and decode
     * are bound to this Field.
     */
    fun toSignalSpec(): PidSignal = PidSignal(
      key = fullName,
      pid = pid,
      nameRu = nameRu,
      nameEn = nameEn,
      unit = unit,
      responseBytes = length,
      supportMask = mask,
      kind = kind,
      states = states,
      intervalMs = if (kind == ValueKind.REFERENCE) 10_000L else 0L,
      availability = ::supported,
      decode = ::decode,
    )
  }

  data class Condition(val byte: Int, val mask: Int, val expected: Int) {
    fun matches(data: List<Int>): Boolean {
      val value = data.getOrNull(byte) ?: return false
      // Parsed as (value and mask) == expected. For example, 0xA5 with mask 0x0F equals 0x05. A
      // byte index past the data fails the condition.
      return value and mask == expected
    }
  }

  data class Variant(
    val start: Int,
    val bits: Int,
    val littleEndian: Boolean,
    val signed: Boolean,
    val factor: Double,
    val offset: Double,
    val conditions: List<Condition>,
  ) {
    fun matches(data: List<Int>): Boolean = conditions.all { it.matches(data) }

    /**
     * Little-endian reads ascending bits as least significant first: start 8 with 16 bits over
     * bytes [_, 0x34, 0x12] gives 0x1234. Big-endian builds most significant first: start 7 with
     * 16 bits gives byte0 shl 8 or byte1.
     */
    fun decode(data: List<Int>): Double? {
      if (!matches(data)) return null
      var raw = 0L
      var bit = start
      repeat(bits) {
        val byte = data.getOrNull(bit / BITS_PER_BYTE) ?: return null
        val value = byte ushr (bit % BITS_PER_BYTE) and 1
        raw = if (littleEndian) raw or (value.toLong() shl it) else (raw shl 1) or value.toLong()
        // Big-endian order walks down within a byte and jumps to the top bit of the next byte.
        bit = when {
          littleEndian -> bit + 1
          bit % BITS_PER_BYTE == 0 -> bit + 15
          else -> bit - 1
        }
      }
      // Sign extension: with 8 bits, a raw value of 240 becomes 240 - 256 = -16. Then factor 0.5
      // and offset -40 give -48.
      if (signed && raw and (1L shl (bits - 1)) != 0L) raw -= 1L shl bits
      return raw * factor + offset
    }
    private companion object {
      const val BITS_PER_BYTE = 8
    }
  }

  private fun loadFields(): List<Field> {
    // A missing resource throws IllegalArgumentException from requireNotNull.
    val text = requireNotNull(StandardPidFields::class.java.getResourceAsStream("/standard-pid-fields.tsv")).bufferedReader().use { it.readText() }
    val fields = text.lineSequence().filter(::isDataLine).map(::parseRow).toList()
    // Full names must be unique, and rows for PIDs 01, 41 and 02 are rejected.
    require(fields.map(Field::fullName).distinct().size == fields.size)
    require(fields.none { it.pid in setOf("01", "41", "02") })
    return fields
  }

  private fun isDataLine(line: String): Boolean = line.isNotBlank() && !line.startsWith('#')

  /**
   * Columns are pid, suffix, Russian name, English name, unit, length, kind, states and variants.
   * Variants are separated by ';' and each has
   * start,bits,littleEndian,signed,factor,offset,conditions. Conditions are joined by '&' as
   * decimal byte:mask:expected.
   */
  private fun parseRow(line: String): Field {
    val parts = line.split('\t')
    require(parts.size == 9) { "Invalid standard field row" }
    val variants = parts[8].split(';').map { variant ->
      val values = variant.split(',', limit = 7)
      require(values.size == 7)
      Variant(
        start = values[0].toInt(),
        bits = values[1].toInt(),
        littleEndian = values[2] == "1",
        signed = values[3] == "1",
        factor = values[4].toDouble(),
        offset = values[5].toDouble(),
        conditions = values[6].split('&').filter(String::isNotBlank).map { condition ->
          val bytes = condition.split(':').map { it.toInt() }
          Condition(bytes[0], bytes[1], bytes[2])
        },
      )
    }.also { variants -> require(variants.all { it.start >= 0 && it.bits in 1..32 && abs(it.factor).isFinite() }) }
    // States are written as value=label pairs separated by ';', and blank entries are skipped.
    val states = parts[7].split(';').filter(String::isNotBlank).associate { state ->
      val equal = state.split('=', limit = 2)
      equal[0].toInt() to equal[1]
    }
    return Field(
      pid = parts[0],
      suffix = parts[1],
      nameRu = parts[2],
      nameEn = pidNames[(if (parts[1].isEmpty()) parts[0] else "${parts[0]}.${parts[1]}").uppercase()] ?: parts[3],
      unit = parts[4],
      length = parts[5].toInt(),
      kind = ValueKind.valueOf(parts[6]),
      states = states,
      variants = variants,
    )
  }

  private val pidNames = mapOf(
    "76" to "Turbocharger B Compressor Inlet Temperature",
    "76.TCB_COUTT" to "Turbocharger B Compressor Outlet Temperature",
    "76.TCB_TINT" to "Turbocharger B Turbine Inlet Temperature",
    "76.TCB_TOUTT" to "Turbocharger B Turbine Outlet Temperature",
    "B1.CIFSI1_SHRTFT" to "Diesel Fuel System 1 Short Term Fuel Trim",
    "B1.CIFSI1_LONGFT" to "Diesel Fuel System 1 Long Term Fuel Trim",
    "B1.CIFSI2_SHRTFT" to "Diesel Fuel System 2 Short Term Fuel Trim",
    "B1.CIFSI2_LONGFT" to "Diesel Fuel System 2 Long Term Fuel Trim",
    "90.VOBD_MI_TIME" to "Vehicle Continuous MI Time",
    "91.OBD_MI_TIME" to "ECU Continuous MI Time",
    "94.INDUC_L1" to "NOx Inducement Level 1",
    "94.INDUC_L2" to "NOx Inducement Level 2",
    "94.INDUC_L3" to "NOx Inducement Level 3",
    "C6.PCL_INDUC_L1" to "Particulate Inducement Level 1",
    "C6.PCL_INDUC_L2" to "Particulate Inducement Level 2",
    "C6.PCL_INDUC_L3" to "Particulate Inducement Level 3",
  )
}
