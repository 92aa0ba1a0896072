package com.talvitia.desktop.update

/**
 * Compares strict release numbers: major.minor, major.minor.patch or
 * major.minor.patch.build. Pre-releases, build metadata, and malformed input
 * are deliberately rejected instead of being ordered loosely.
 */
object VersionComparator {

    /**
     * At most five digits per part keeps each value within Int, so toInt cannot overflow.
     */
    private val VERSION = Regex("[0-9]{1,5}(\\.[0-9]{1,5}){1,3}")

    fun isVersion(version: String): Boolean = VERSION.matches(version)

    fun compare(version: String, other: String): Int {
        require(isVersion(version) && isVersion(other)) { "Not a release number: $version, $other" }
        val left = version.split('.').map(String::toInt)
        val right = other.split('.').map(String::toInt)
        // Missing trailing parts count as zero, so 1.2 compares equal to 1.2.0.
        for (i in 0 until maxOf(left.size, right.size)) {
            val l = left.getOrElse(i) { 0 }
            val r = right.getOrElse(i) { 0 }
            if (l != r) return l.compareTo(r)
        }
        return 0
    }
}
