package com.talvitia.desktop.cache2

/** A saved read of the engine's measuring groups. */
data class Tp20ProbeData(
    val groups: List<Tp20Group>,
    val ecuPart: String,
    val ecuDescription: String,
    val rpm: MeasureGroup?,
    val speed: MeasureGroup?,
    val savedAtMs: Long,
) {
    /** Ids of the rpm and speed groups, without duplicates. */
    fun getSelectedIds()
        = listOfNotNull(rpm?.group, speed?.group)
          .distinct()

    /**
     * Null when no group matches; with duplicate numbers the first wins.
     */
    fun findGroup(number: Int)
        = groups.find { g:Tp20Group -> g.number==number }

    companion object {

        /** Take one group carrying both rpm and speed before falling back to separate groups. */
        fun findRpmAndSpeed(groups:List<Tp20Group>):Pair<MeasureGroup?, MeasureGroup?> {
            // A group holding both samples wins; otherwise rpm and speed may come from two
            // different groups.
            val both = groups.find { findSample(it,1) != null && findSample(it,7) != null }
            if (both != null) return findSample(both,1) to findSample(both,7)
            // Either half of the pair is null when no group has that formula with a VALUE field.
            return groups.firstNotNullOfOrNull { findSample(it,1) } to
                groups.firstNotNullOfOrNull { findSample(it,7) }
        }

        /** Pick the first measured value with a given formula id. */
        private fun findSample(group:Tp20Group, id:Int):MeasureGroup? =
            group.fields
                .find { it.formula==id && it.kind==PidDecoder.Kind.VALUE }
                ?.let { MeasureGroup(group.number, it.index) }
    }
}
