/*
 * Groups ObdFrame values by the name of each frame's level, so Kotlin Grouping operations like
 * eachCount produce one bucket per level name.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.ObdFrame

class KeyGrouping(private val frames: Iterable<ObdFrame>) : Grouping<ObdFrame, String> {
    override fun sourceIterator(): Iterator<ObdFrame> = frames.iterator()
    override fun keyOf(element: ObdFrame): String = element.level.name
}
