package com.talvitia.desktop.cache

/**
 * Evaluates live values against card alert thresholds.
 *
 * Converts each raw value to the card's alert unit, checks the
 * above/below thresholds, and returns the alert state of every card
 * with an armed alert.
 *
 * Sound plays only on the rising edge (clear→alert transition), not on
 * every tick that an alert remains active.
 */
class CardEvaluator {

    /**
     * Result of one evaluation tick.
     *
     * @param states Per-card alert state of every evaluated card.
     * @param playSound True when at least one bound of a card with
     *   sound enabled became active this tick.
     */
    data class Result(
        val states: Map<String, AlertState>,
        val playSound: Boolean
    )

    /**
     * Identifies one bound (above or below) of one card, so the two
     * bounds of the same card keep separate state.
     */
    private data class Key(val card: String, val above: Boolean)

    /**
     * Tracks whether EACH (card, bound) was triggered last tick — this
     * is the rising-edge gate for sound. A bound that stays triggered
     * for many ticks plays exactly once.
     */
    private val previousAlerts = HashMap<Key, Boolean>()

    /**
     * Evaluate all live values against configured alerts.
     *
     * @param values Map of preference key → value.
     * @param valueUnits Map of preference key → unit string of the value.
     * @param cards Map of preference key → card settings.
     * @return [Result] with the per-card state map and rising-edge
     *   sound flag.
     */
    fun evaluate(
        values: Map<String, Double>,
        valueUnits: Map<String, String>,
        cards: Map<String, LiveCardSettings>
    ): Result {
        /**
         * Only cards with an armed alert and a finite value get an entry in states.
         */
        val states = HashMap<String, AlertState>()
        var shouldPlaySound = false
        val activeKeys = HashSet<Key>()
        // Per-bound dead-band: an above-bound resets after the value
        // drops a full unit step below its threshold; a below-bound
        // after it rises a full step above. The step comes from
        // UnitConverter.stepSize for the alert's unit — a value
        // bouncing by less than one step keeps the bound on and the
        // rising-edge sound does not re-fire.

        for ((key, rawValue) in values) {
            val settings = cards[key] ?: continue
            val alert = settings.alert ?: continue
            if (!alert.isTriggered()) continue
            // A skipped non-finite value leaves this card's bounds out of activeKeys, so the
            // cleanup below forgets them.
            if (!rawValue.isFinite()) continue

            val sourceUnit = valueUnits[key] ?: ""
            // An empty alert unit means the thresholds are in the value's own unit.
            val alertUnit = alert.unit.ifEmpty { sourceUnit }
            val convertedValue = UnitConverter.convert(rawValue, sourceUnit, alertUnit)
            val step = UnitConverter.stepSize(alertUnit)

            var cardState = AlertState.NORMAL

            if (alert.above.on) {
                val ck = Key(key, above = true)
                activeKeys += ck
                // A bound with no entry yet counts as inactive.
                val wasActive = previousAlerts[ck] == true
                val exceeded = convertedValue > alert.above.value
                val offBand = convertedValue <= alert.above.value - step
                // With threshold 100 and step 1, 100.5 fires, a later 99.5 holds, and 99 resets.
                val triggered = exceeded || (wasActive && !offBand)
                // Sound plays only on a bound's inactive-to-active edge.
                if (triggered && !wasActive && alert.sound) shouldPlaySound = true
                previousAlerts[ck] = triggered
                if (triggered) cardState = if (exceeded) AlertState.FIRED else AlertState.HOLDING
            }

            if (alert.below.on) {
                val ck = Key(key, above = false)
                activeKeys += ck
                val wasActive = previousAlerts[ck] == true
                val exceeded = convertedValue < alert.below.value
                val offBand = convertedValue >= alert.below.value + step
                // This mirrors the above-bound rule. With threshold 10 and step 1, 9.5 fires, 10.5
                // holds, and 11 resets.
                val triggered = exceeded || (wasActive && !offBand)
                if (triggered && !wasActive && alert.sound) shouldPlaySound = true
                previousAlerts[ck] = triggered
                if (triggered) {
                    // FIRED outranks HOLDING if both bounds are on
                    cardState = if (exceeded || cardState == AlertState.FIRED) AlertState.FIRED else AlertState.HOLDING
                }
            }

            states[key] = cardState
        }

        // Forget bounds of cards that reported a value this tick but
        // whose bound was not evaluated.
        previousAlerts.keys.removeAll { it.card in values && it !in activeKeys }

        return Result(states = states, playSound = shouldPlaySound)
    }
}
