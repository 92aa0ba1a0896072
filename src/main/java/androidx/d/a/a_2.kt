/*
 * Creates one private value through x.a with a block that throws, and returns that same value from
 * a().
 */
@file:JvmName("a_2")

package androidx.d.a

import androidx.compose.d.aT
import androidx.compose.d.x
import androidx.d.g

private val a: aT<g> = x.a {
    error("CompositionLocal LocalSavedStateRegistryOwner not present")
}

fun a(): aT<g> {
    return a
}
