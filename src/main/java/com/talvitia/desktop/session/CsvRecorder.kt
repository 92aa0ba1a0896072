/*
 * Records the chosen parameters as CSV: the constructor writes a normalized metadata line and a
 * quoted header row, cacheValues seeds a per-parameter cache of value and receive time, writeRow
 * appends one timestamped row per call, and close releases the file.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.TxsdHeaderParser
import java.io.BufferedWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale

/**
 * Writes the selected parameters to a CSV file, one row per logging cycle. Timestamps are
 * seconds since the start of the recording and are always formatted with [Locale.US].
 *
 * Missing samples repeat the most recently received value for the first [staleAfterSeconds];
 * after that they become blank instead of presenting old OBD data as current.
 */
class CsvRecorder(
  path: Path,
  metadata: String,
  private val pids: List<String>,
  labels: Map<String, String>,
  private val nanoTime: () -> Long = System::nanoTime,
  staleAfterSeconds: Double = 30.0,
) : AutoCloseable {
  /**
   * With the default 30.0 seconds this is 30_000_000_000 ns; a cached value older than that is
   * written blank.
   */
  private val staleNanos: Long = (staleAfterSeconds * 1_000_000_000L).toLong()
  private val cache = HashMap<String, Pair<Double, Long>>()
  /**
   * CREATE_NEW makes opening fail if the file already exists, so an existing recording is not
   * overwritten.
   */
  private val writer: BufferedWriter = Files.newBufferedWriter(
    path,
    Charsets.UTF_8,
    StandardOpenOption.CREATE_NEW,
    StandardOpenOption.WRITE,
  )
  private val startNanos: Long = nanoTime()
  private var lastFlushNanos: Long = startNanos

  /** Seconds from recording start to the most recently written row. */
  var elapsedSeconds: Double = 0.0
    private set

  init {
    // Any failure while writing the header closes the writer before rethrowing, so the open handle
    // is released.
    try {
      require(pids.size in 1..35) {
        localize(
          "Можно записывать от 1 до 35 параметров",
          "From 1 to 35 parameters can be recorded",
        )
      }
      writer.write(TxsdHeaderParser.normalizeHeader(metadata) + System.lineSeparator())
      val labelCounts = HashMap<String, Int>()
      val baseHeaders = pids.map { pid ->
        TxsdHeaderParser.formatValueWithUnit(pid, labels[pid] ?: "PID $pid")
      }
      val headers = baseHeaders.map { label ->
        val occurrence = labelCounts.merge(label, 1, Int::plus)!!
        if (occurrence > 1) {
          "$label #$occurrence"
        } else {
          label
        }
      }
      // Doubling embedded quotes inside quoted headers keeps commas and quotes in labels from
      // splitting columns.
      val columns = listOf("timestamp_s") + headers.map { header ->
        "\"" + header.replace("\"", "\"\"") + "\""
      }
      writer.write(columns.joinToString(",") + System.lineSeparator())
      writer.flush()
    } catch (t: Exception) {
      writer.close()
      throw t
    }
  }

  fun cacheValues(values: Map<String, Double>) {
    val now = nanoTime()
    for (pid in pids) {
      // putIfAbsent only seeds parameters not yet cached and never replaces a value already
      // stored.
      values[pid]?.takeIf { it.isFinite() }
        ?.let { value -> cache.putIfAbsent(pid, value to now) }
    }
  }

  fun writeRow(values: Map<String, Double>, observed: Set<String>) {
    val now = nanoTime()
    val elapsed = (now - startNanos).coerceAtLeast(0L) / 1_000_000_000.0
    val timestamp = String.format(Locale.US, "%.2f", elapsed)

    val fields = ArrayList<String>(pids.size)
    for (pid in pids) {
      // A value is fresh only when listed in observed and finite; otherwise the cache decides.
      val fresh = values[pid]?.takeIf { pid in observed && it.isFinite() }
      if (fresh != null) {
        cache[pid] = fresh to now
      }
      // Example: a value cached at 10 s is still shown at 40 s and blank at 40.01 s with the
      // default limit.
      val displayed = fresh ?: cache[pid]
        ?.takeIf { (_, timestampNanos) -> now - timestampNanos <= staleNanos }
        ?.first
      fields += ValueFormatter.format(pid, displayed)
    }
    val row = listOf(timestamp) + fields
    writer.write(row.joinToString(",") + System.lineSeparator())
    elapsedSeconds = elapsed
    // Flushing at most every 250 ms limits disk writes; close writes out whatever is still
    // buffered.
    if (now - lastFlushNanos >= 250_000_000L) {
      writer.flush()
      lastFlushNanos = now
    }
  }

  override fun close() {
    writer.close()
  }
}
