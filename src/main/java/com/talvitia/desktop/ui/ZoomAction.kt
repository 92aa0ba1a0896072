package com.talvitia.desktop.ui

import androidx.compose.b.c.o
import androidx.compose.d.g.w
import androidx.compose.e.j.d.E
import androidx.compose.e.j.d.K

private class ZoomAction(
    private val zoomMap: w<Int, Float>,
    private val index: Int,
    private val zoom: Float
) : E {
    override suspend fun a(scope: K) {
        o.a(scope) { change, delta ->
            change.n()
            // A row with no entry starts from the default zoom.
            val current = zoomMap[index] ?: zoom
            // The upper 32 bits of the packed offset hold the horizontal drag amount.
            val step = Float.fromBits((delta.a() shr 32).toInt()) / scope.c()
            // Clamping makes dragging past 80 or 500 stop at that limit.
            zoomMap[index] = (current + step).coerceIn(80f, 500f)
        }
    }
}
