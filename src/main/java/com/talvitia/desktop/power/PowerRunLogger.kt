package com.talvitia.desktop.power

import java.io.BufferedWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Writes a run's samples to a new CSV log.
 *
 * A recorded sample is appended to the log immediately and flushed.
 */
class PowerRunLogger(
  path: Path,
  metadata: String,
  private val nanoTime: () -> Long = System::nanoTime,
  private val minIntervalNs: Long = MIN_SAMPLE_INTERVAL_NS,
) : AutoCloseable {
  /**
   * CREATE_NEW makes the constructor throw if the file already exists, so an earlier log is never
   * overwritten.
   */
  private val writer: BufferedWriter =
    Files.newBufferedWriter(
      path,
      Charsets.UTF_8,
      StandardOpenOption.CREATE_NEW,
      StandardOpenOption.WRITE,
    )

  private val startNanos = nanoTime()
  private val _samples = mutableListOf<PowerSample>()
  private var lastSampleNanos: Long? = null

  val samples: List<PowerSample> get() = _samples.toList()
  val sampleCount: Int get() = _samples.size
  val lastSample: PowerSample? get() = _samples.lastOrNull()
  val lastTime: Double get() = lastSample?.time ?: 0.0

  // Latest valid readings not yet written to the log.
  private var pendingRpm: Double? = null
  private var pendingSpeed: Double? = null

  init {
    // Metadata line first, then the CSV column header; a failed write closes the file.
    try {
      writer.write(metadata + "\ntimestamp,RPM,SPD,Slope (deg)\n")
      writer.flush()
    } catch (e: Exception) {
      writer.close()
      throw e
    }
  }

  /**
   * Buffers one reading and writes a row once the minimum interval has passed.
   * Negative or non-finite values are ignored. Returns true when a row was written.
   */
  fun recordSample(
    rpm: Double?,
    speed: Double?,
  ): Boolean {
    rpm?.takeIf { it.isFinite() && it >= 0 }?.let { pendingRpm = it }
    speed?.takeIf { it.isFinite() && it >= 0 }?.let { pendingSpeed = it }

    if (pendingRpm == null && pendingSpeed == null) return false

    val now = nanoTime()
    // The interval counts from the last written row. Readings arriving inside it still replace the
    // pending values, so the next row carries the newest ones.
    lastSampleNanos?.let { if (now - it < minIntervalNs) return false }

    val sample =
      PowerSample(
        time = (now - startNanos).coerceAtLeast(0) / 1_000_000_000.0,
        rpm = pendingRpm,
        speed = pendingSpeed,
      )
    // The row is written and flushed before anything in memory changes. If the write throws,
    // samples and pending readings stay as they were.
    writer.write(ReportFiles.formatRow(sample.time, sample.rpm, sample.speed) + "\n")
    writer.flush()
    _samples += sample
    lastSampleNanos = now
    // Cleared so each reading is written once. A later row with only speed has a null RPM.
    pendingRpm = null
    pendingSpeed = null
    return true
  }

  override fun close() = writer.close()

  private companion object {
    // 100 ms, so at most ten rows per second.
    const val MIN_SAMPLE_INTERVAL_NS = 100_000_000L
  }
}
