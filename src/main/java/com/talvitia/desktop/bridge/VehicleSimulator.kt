package com.talvitia.desktop.bridge

/**
 * Симулятор данных автомобиля: выдаёт снимки [VehicleSnapshot] по выбранной фазе драйв-цикла.
 * Режим переключается в рантайме [setMode]/[toggleRunning] — отражается в снапшоте сразу.
 */
class VehicleSimulator(private val clock: () -> Long = { System.nanoTime() }) {
    var mode: DrivePhase = DrivePhase.Cycle
        private set
    var paused: Boolean = false          // true — отсчёт времени остановлен (см. elapsedSeconds)
        private set
    /** Зацикливать ли драйв-цикл (true = Repeat, false = One shot — один проход и стоп). */
    var cyclic: Boolean = true
    /** No ECU response: the simulated ECUs stay silent. */
    var noEcuResponse: Boolean = false
    /** Coolant temperature unavailable: PID 05 is not supported. */
    var coolantUnavailable: Boolean = false
    /** Faults active: the sample codes P0171, P2187 are stored (Mode 04 clears them). */
    var faultsActive: Boolean = true
    /** Тип протокола ЭБУ. */
    @Volatile
    var protocol: ProtocolType = ProtocolType.UDS

    // Отсчёт времени: накопленные секунды плюс интервал с последней отметки, пока отсчёт не остановлен.
    private var lastMarkNanos: Long = clock()
    private var elapsedAccumulated: Double = 0.0  // секунды, накопленные до последней отметки

    private fun elapsedSeconds(): Double =
        if (paused) elapsedAccumulated
        else elapsedAccumulated + (clock() - lastMarkNanos) / 1e9

    /** Переключает остановку отсчёта: прошедшее время сохраняется, отметка сдвигается на текущий момент. */
    @Synchronized fun toggleRunning() {
        // Accumulate before moving the mark; swapping these lines would lose the interval since
        // the last mark.
        elapsedAccumulated = elapsedSeconds()
        lastMarkNanos = clock()
        paused = !paused
    }

    /**
     * Устанавливает режим (по умолчанию текущий): время обнуляется, остановка отсчёта снимается.
     */
    @Synchronized fun setMode(phase: DrivePhase = mode) {
        // Calling with no argument restarts the current phase from zero.
        mode = phase
        elapsedAccumulated = 0.0
        lastMarkNanos = clock()
        paused = false
    }

    @Synchronized fun snapshot(): VehicleSnapshot {
        // Power phases ignore loop length and cyclic, so their time keeps growing and never wraps
        // or clamps.
        if (mode == DrivePhase.PowerReady || mode == DrivePhase.PowerPull) {
            val loop = elapsedSeconds().coerceAtLeast(0.0)
            return powerSnapshot(loop)
        }

        val t = elapsedSeconds().coerceAtLeast(0.0)
        val loopLen = when (mode) {
            DrivePhase.Cycle -> 65.0
            DrivePhase.Acceleration -> 20.0   // разгон 0->100 за 20 с
            DrivePhase.Braking -> 15.0
            else -> 60.0
        }
        // Повтор — по модулю длины цикла; однократно — время упирается в конец цикла.
        val loop = if (cyclic) t % loopLen else t.coerceAtMost(loopLen)
        val tt = when (mode) {
            // Cycle has 5 s of idle, then 20 s of the acceleration curve; clamping tt to 0..20
            // keeps the curve from passing its peak.
            DrivePhase.Cycle -> (loop - 5).coerceIn(0.0, 20.0)
            DrivePhase.Acceleration -> loop
            else -> 20.0
        }

        // Скорость по фазам драйв-цикла.
        val speed = when (mode) {
            DrivePhase.Cycle -> when {
                loop < 5.0 -> 0.0
                // At tt = 20 this gives 6*20 - 0.05*400 = 100, so it meets the 100 km/h plateau
                // without a jump.
                loop < 25.0 -> 6.0 * tt - 0.05 * tt * tt
                loop < 40.0 -> 100.0
                // Speed falls linearly from 100 at 40 s to 0 at 55 s; the last 10 s of the 65 s
                // loop are idle.
                loop < 55.0 -> 100.0 * (55 - loop) / 15.0
                else -> 0.0
            }
            DrivePhase.Acceleration -> 6.0 * tt - 0.05 * tt * tt
            DrivePhase.Braking -> (100.0 * (1 - loop / 15.0)).coerceAtLeast(0.0)
            DrivePhase.Idle -> 0.0
            DrivePhase.Cruise -> 80.0 + 0.7 * kotlin.math.sin(loop * 0.3)
            DrivePhase.PowerReady, DrivePhase.PowerPull -> 0.0   // недостижимо: обработано выше
        }

        val accelerating = (mode == DrivePhase.Acceleration && loop < 20.0) ||
            (mode == DrivePhase.Cycle && loop in 5.0..25.0)
        val decelerating = mode == DrivePhase.Braking || (mode == DrivePhase.Cycle && loop in 40.0..55.0)

        // Передача по диапазонам скорости.
        val gear = when {
            speed < 1.0 -> 0
            speed < 30.0 -> 1
            speed < 57.0 -> 2
            speed < 85.0 -> 3
            else -> 4
        }
        val ratio = doubleArrayOf(0.0, 135.0, 82.0, 57.0, 43.0)[gear]
        // Example: 50 km/h in gear 2 gives 50*82 = 4100 rpm. The 850 floor only applies in gear 1
        // below about 6.3 km/h.
        val rpm = if (gear == 0) 780.0 + 12.0 * kotlin.math.sin(loop * 2.2) else (speed * ratio).coerceAtLeast(850.0)
        val load = if (speed < 1.0) 18.0 else if (accelerating) 82.0 + 3.0 * kotlin.math.sin(loop) else if (decelerating) 9.0 else 35.0
        val throttle = if (accelerating) 76.0 else if (decelerating || speed < 1.0) 3.0 else 22.0

        return VehicleSnapshot(
            seconds = loop,
            speed = speed,
            rpm = rpm,
            gear = gear,
            load = load,
            throttle = throttle,
            coolant = 89.0 + 2.0 * kotlin.math.sin(loop / 24.0),
            intake = 32.0 + 2.0 * kotlin.math.sin(loop / 35.0),
            voltage = 14.2 + 0.06 * kotlin.math.sin(loop * 0.7),
        )
    }

    /**
     * Снимок для режимов мощности: PowerReady — ровные обороты около 1460 на 4-й передаче,
     * PowerPull — рост оборотов до 6800 за 8.5 с, затем удержание.
     */
    private fun powerSnapshot(t: Double): VehicleSnapshot {
        val dur = 8.5
        val power = mode == DrivePhase.PowerPull
        val rpm = when {
            !power -> 1460.0 + 14.0 * kotlin.math.sin(t * 2.1) + 8.0 * kotlin.math.sin(t * 5.3)
            // The 1.6 exponent makes rpm rise fastest at the start. At t = dur it reaches 1460 +
            // 5340 = 6800, the top of the 6740±60 hold band.
            t < dur -> 1460.0 + 5340.0 * (1 - Math.pow(1 - t / dur, 1.6))
            else -> 6740.0 + 60.0 * kotlin.math.sin(t * 9.0)
        }
        return VehicleSnapshot(
            seconds = t, speed = rpm / 34.8, rpm = rpm, gear = 4,
            load = if (power) 96.0 else 30.0, throttle = if (power) 99.0 else 18.0,
            coolant = 90.0 + kotlin.math.sin(t / 24.0), intake = 30.0 + kotlin.math.sin(t / 35.0),
            voltage = 14.1 + 0.05 * kotlin.math.sin(t * 0.7),
        )
    }

    /** With no ECU response the vehicle counts as absent, so there is no battery voltage either. */
    fun isVoltageUnavailable(): Boolean = noEcuResponse

    companion object {
        const val CAPACITY: Int = 8
    }
}
