package com.talvitia.desktop.ui

/**
 * color7 and color18 hold the same value, so changing one leaves the other as it is.
 */
internal object ThemeColors {
    val color1 = androidx.compose.e.h.q.a(4280295463L)
    val color2 = androidx.compose.e.h.q.a(4279637531L)
    val color3 = androidx.compose.e.h.q.a(4279308565L)
    val color4 = androidx.compose.e.h.q.a(4281084982L)
    val color5 = androidx.compose.e.h.q.a(4280953395L)
    val color6 = androidx.compose.e.h.q.a(4286907158L)
    val color7 = androidx.compose.e.h.q.a(4292888154L)
    val color8 = androidx.compose.e.h.q.a(4279769117L)
    val color9 = androidx.compose.e.h.q.a(4280558636L)
    val color10 = androidx.compose.e.h.q.a(4286189343L)
    val color11 = androidx.compose.e.h.q.a(4291043386L)
    val color12 = androidx.compose.e.h.q.a(4282269258L)
    val color13 = androidx.compose.e.h.q.a(4288388006L)
    val color14 = androidx.compose.e.h.q.a(4283782495L)

    val color15 = androidx.compose.e.h.q.a(4293322476L)
    val color16 = androidx.compose.e.h.q.a(4285427322L)
    val color17 = androidx.compose.e.h.q.a(4287244856L)
    val color18 = androidx.compose.e.h.q.a(4292888154L)
    val color19 = androidx.compose.e.h.q.a(4289729066L)
}
