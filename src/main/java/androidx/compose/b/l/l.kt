/*
 * Blends two state objects of type k into a third, one property at a time, with a separate
 * fraction for each property read from fractions by property index. A 61-entry table gives each
 * property index one or more group flags. At initialization the object turns that table into one
 * long mask per group for indices below 50 and one int mask per group for indices 50 to 60. The
 * entry a(start, stop, fractions, mask, intMask, result) widens and narrows the requested masks,
 * then hands each group to a helper that writes into result by blending numbers, passing values to
 * blending functions, or picking one side.
 */
package androidx.compose.b.l

import androidx.compose.e.h.H
import androidx.compose.e.h.J
import androidx.compose.e.h.aC
import androidx.compose.e.h.aj
import androidx.compose.e.h.d_2
import androidx.compose.e.h.q

/**
 * Interpolates between two style states property by property.
 *
 * Property indices 0..49 are kept in a long mask (bit = index), indices 50..60 in an int mask
 * (bit = index - 50).
 */
object l {
    // Group flags (1, 2, 4, 8, 16, 32) for every property index.
    private val a = IntArray(61)
    /**
     * Holds nothing; its initializer runs n() so that table a is filled before the mask fields
     * below read it. Kotlin runs object initializers in declaration order, so moving this line
     * below them would leave every mask at 0.
     */
    private val b: Unit = n()
    /**
     * Long group masks built from the table: c covers bits 0 to 3 and 8, d_3 covers bits 4 to 7
     * and 9 to 20, e covers bits 8 and 34 to 36, f covers bits 21 to 32, g covers bits 37 to 49
     * and h covers bits 38 to 49.
     */
    private val c: Long = c(1)
    private val d_3: Long = c(8)
    private val e: Long = c(2)
    private val f: Long = c(4)
    private val g: Long = c(32)
    private val h: Long = c(16)
    /**
     * Int counterparts over indices 50 to 60, stored at bit index minus 50: k is 0x6F (indices 50
     * to 53, 55 and 56), l_3 is 0x10 (index 54), m is 0x780 (indices 57 to 60) and n is 0x700
     * (indices 58 to 60).
     */
    private val i: Int = d(1)
    private val j: Int = d(8)
    private val k: Int = d(2)
    private val l_3: Int = d(4)
    private val m: Int = d(32)
    private val n: Int = d(16)
    /**
     * Computed once, after every mask above is set, and returned by m() on each call.
     */
    private val o = k()

    /**
     * Fills the group table. Flags are ORed in, so one index can carry several groups. This must
     * run before c(groups) and d(groups) build the masks.
     */
    private fun n() {
        a[2] = a[2] or 1
        a[3] = a[3] or 1
        a[0] = a[0] or 1
        a[1] = a[1] or 1
        a[6] = a[6] or 8
        a[7] = a[7] or 8
        a[4] = a[4] or 8
        a[5] = a[5] or 8
        // 3 is 1 or 2, so index 8 lands in both the c and e masks. Only c(mask: Long, ...) writes
        // it, because b(mask: Long, ...) handles just bits 0 to 3.
        a[8] = a[8] or 3
        a[35] = a[35] or 2
        a[50] = a[50] or 2
        a[9] = a[9] or 8
        a[10] = a[10] or 8
        a[11] = a[11] or 8
        a[12] = a[12] or 8
        a[13] = a[13] or 8
        a[14] = a[14] or 8
        a[15] = a[15] or 8
        a[16] = a[16] or 8
        a[17] = a[17] or 8
        a[18] = a[18] or 8
        a[19] = a[19] or 8
        a[20] = a[20] or 8
        a[21] = a[21] or 4
        a[22] = a[22] or 4
        a[23] = a[23] or 4
        a[24] = a[24] or 4
        a[25] = a[25] or 4
        a[29] = a[29] or 4
        a[30] = a[30] or 4
        a[26] = a[26] or 4
        a[27] = a[27] or 4
        a[28] = a[28] or 4
        a[32] = a[32] or 4
        a[34] = a[34] or 2
        a[51] = a[51] or 2
        a[36] = a[36] or 2
        a[52] = a[52] or 2
        a[31] = a[31] or 4
        a[53] = a[53] or 2
        a[54] = a[54] or 4
        a[55] = a[55] or 2
        a[56] = a[56] or 2
        a[37] = a[37] or 32
        a[57] = a[57] or 32
        // 48 is 16 or 32, so indices 58 to 60 and 38 to 49 fall in both the 16 and the 32 masks.
        // The dispatcher routes them through the 16 masks h and n.
        a[58] = a[58] or 48
        a[59] = a[59] or 48
        a[60] = a[60] or 48
        a[46] = a[46] or 48
        a[47] = a[47] or 48
        a[48] = a[48] or 48
        a[43] = a[43] or 48
        a[49] = a[49] or 48
        a[39] = a[39] or 48
        a[40] = a[40] or 48
        a[41] = a[41] or 48
        a[42] = a[42] or 48
        a[44] = a[44] or 48
        a[45] = a[45] or 48
        a[38] = a[38] or 48
    }

    // Long mask of all property indices below 50 that belong to one of the given groups.
    private fun c(groups: Int): Long {
        var result = 0L
        // Only indices 0 to 49 are scanned; indices from 50 on go to the int mask. A groups value
        // with several flags selects indices in any of them; for example, c(3) picks bits 0 to 3,
        // 8 and 34 to 36.
        for (index in 0 until 50) {
            if ((groups and a[index]) != 0) result = result or (1L shl index)
        }
        return result
    }

    // Int mask of all property indices from 50 on that belong to one of the given groups.
    private fun d(groups: Int): Int {
        var result = 0
        for (index in 50 until 61) {
            // The bit position is the index minus 50, so index 57 becomes bit 7 (0x80).
            if ((groups and a[index]) != 0) result = result or (1 shl (index - 50))
        }
        return result
    }

    /**
     * Read-only accessors for the six long group masks, in field order c, d_3, e, f, g, h.
     */
    fun a(): Long = c

    fun b(): Long = d_3

    fun c(): Long = e

    fun d(): Long = f

    fun e(): Long = g

    fun f(): Long = h

    /**
     * Read-only accessors for the six int group masks, i to n.
     */
    fun g(): Int = i

    fun h(): Int = j

    fun i(): Int = k

    fun j(): Int = l_3

    fun k(): Int = m

    fun l(): Int = n

    /**
     * Maps a long property mask to the group flags it touches by testing it against each group
     * mask. For example, 1L shl 8 hits c and e and yields 1 or 2 = 3; flags 0 yields 0.
     */
    fun a(flags: Long): Int {
        var result = 0
        if ((flags and c) != 0L) result = result or 1
        if ((flags and d_3) != 0L) result = result or 8
        if ((flags and e) != 0L) result = result or 2
        if ((flags and f) != 0L) result = result or 4
        if ((flags and g) != 0L) result = result or 32
        if ((flags and h) != 0L) result = result or 16
        return result
    }

    /**
     * Does the same mapping for an int mask. For example, bit 4 (index 54) is only in l_3 and
     * yields 4.
     */
    fun a(flags: Int): Int {
        var result = 0
        if ((flags and i) != 0) result = result or 1
        if ((flags and j) != 0) result = result or 8
        if ((flags and k) != 0) result = result or 2
        if ((flags and l_3) != 0) result = result or 4
        if ((flags and m) != 0) result = result or 32
        if ((flags and n) != 0) result = result or 16
        return result
    }

    // A NaN value on one side takes the other side's value instead of being interpolated.
    fun a(mask: Long, start: k, stop: k, fractions: f, result: k) {
        // Each block tests one bit, reads that index's fraction and writes through the matching
        // setter on result; bits absent from mask leave result untouched. Example: start 10, stop
        // 20, fraction 0.25 gives 0.75 times 10 plus 0.25 times 20, which is 12.5.
        if ((mask and (1L shl 4)) != 0L) {
            val fraction = fractions.a(4)
            var value = start.g
            val other = stop.g
            // If both sides are NaN, the written value is NaN. If only stop is NaN, the start
            // value is written unchanged.
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.e(value)
        }
        if ((mask and (1L shl 5)) != 0L) {
            val fraction = fractions.a(5)
            var value = start.h
            val other = stop.h
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.f(value)
        }
        if ((mask and (1L shl 6)) != 0L) {
            val fraction = fractions.a(6)
            var value = start.i_3
            val other = stop.i_3
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.g(value)
        }
        if ((mask and (1L shl 7)) != 0L) {
            val fraction = fractions.a(7)
            var value = start.j_3
            val other = stop.j_3
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.h(value)
        }
        if ((mask and (1L shl 13)) != 0L) {
            val fraction = fractions.a(13)
            var value = start.p
            val other = stop.p
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.n(value)
        }
        if ((mask and (1L shl 14)) != 0L) {
            val fraction = fractions.a(14)
            var value = start.q_3
            val other = stop.q_3
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.o(value)
        }
        if ((mask and (1L shl 15)) != 0L) {
            val fraction = fractions.a(15)
            var value = start.r_3
            val other = stop.r_3
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.p(value)
        }
        if ((mask and (1L shl 16)) != 0L) {
            val fraction = fractions.a(16)
            var value = start.s
            val other = stop.s
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.q(value)
        }
        if ((mask and (1L shl 9)) != 0L) {
            val fraction = fractions.a(9)
            var value = start.l_3
            val other = stop.l_3
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.j(value)
        }
        if ((mask and (1L shl 10)) != 0L) {
            val fraction = fractions.a(10)
            var value = start.m
            val other = stop.m
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.k(value)
        }
        if ((mask and (1L shl 11)) != 0L) {
            val fraction = fractions.a(11)
            var value = start.n
            val other = stop.n
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.l(value)
        }
        if ((mask and (1L shl 12)) != 0L) {
            val fraction = fractions.a(12)
            var value = start.o_3
            val other = stop.o_3
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.m(value)
        }
        if ((mask and (1L shl 17)) != 0L) {
            val fraction = fractions.a(17)
            var value = start.v
            val other = stop.v
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.r(value)
        }
        if ((mask and (1L shl 19)) != 0L) {
            val fraction = fractions.a(19)
            var value = start.w
            val other = stop.w
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.t(value)
        }
        if ((mask and (1L shl 18)) != 0L) {
            val fraction = fractions.a(18)
            var value = start.t_3
            val other = stop.t_3
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.s(value)
        }
        if ((mask and (1L shl 20)) != 0L) {
            val fraction = fractions.a(20)
            var value = start.u_3
            val other = stop.u_3
            if (value.isNaN()) value = other
            else if (!other.isNaN()) value = (1 - fraction) * value + fraction * other
            result.u(value)
        }
    }

    /**
     * Handles bits 0 to 3, each passed with its own fraction to androidx.compose.e.z.d.a. Bit 8,
     * although part of mask c, is written by c(mask: Long, ...) instead.
     */
    fun b(mask: Long, start: k, stop: k, fractions: f, result: k) {
        if ((mask and (1L shl 0)) != 0L) {
            val fraction = fractions.a(0)
            result.a(androidx.compose.e.z.d.a(start.c, stop.c, fraction))
        }
        if ((mask and (1L shl 1)) != 0L) {
            val fraction = fractions.a(1)
            result.b(androidx.compose.e.z.d.a(start.d, stop.d, fraction))
        }
        if ((mask and (1L shl 2)) != 0L) {
            val fraction = fractions.a(2)
            result.c(androidx.compose.e.z.d.a(start.e_3, stop.e_3, fraction))
        }
        if ((mask and (1L shl 3)) != 0L) {
            val fraction = fractions.a(3)
            result.d(androidx.compose.e.z.d.a(start.f_3, stop.f_3, fraction))
        }
    }

    // Bits 35, 34 and 36 share the fractions of the int-mask properties 50, 51 and 52.
    fun c(mask: Long, start: k, stop: k, fractions: f, result: k) {
        // Bit 8 uses the same call as bits 0 to 3. Bits 35, 34 and 36 go through q.a on start.a(),
        // b() and c() and their stop equivalents. The dispatcher clears these three bits whenever
        // the matching int bit is active, so each pair runs through only one of this path and
        // a(mask: Int, ...).
        if ((mask and (1L shl 8)) != 0L) {
            val fraction = fractions.a(8)
            result.i(androidx.compose.e.z.d.a(start.k_3, stop.k_3, fraction))
        }
        if ((mask and (1L shl 35)) != 0L) {
            val fraction = fractions.a(50)
            result.a(q.a(start.a(), stop.a(), fraction))
        }
        if ((mask and (1L shl 34)) != 0L) {
            val fraction = fractions.a(51)
            result.b(q.a(start.b(), stop.b(), fraction))
        }
        if ((mask and (1L shl 36)) != 0L) {
            val fraction = fractions.a(52)
            result.c(q.a(start.c(), stop.c(), fraction))
        }
    }

    fun a(mask: Int, start: k, stop: k, fractions: f, result: k) {
        // Indices 50 to 52 blend x, y and z through the private overload that takes fallbacks.
        // They pass start.a(), b() and c() and the stop equivalents, the same values that c(mask:
        // Long, ...) blends directly.
        if ((mask and (1 shl (50 - 50))) != 0) {
            val fraction = fractions.a(50)
            result.a(a(start.x, start.a(), stop.x, stop.a(), fraction))
        }
        if ((mask and (1 shl (51 - 50))) != 0) {
            val fraction = fractions.a(51)
            result.b(a(start.y, start.b(), stop.y, stop.b(), fraction))
        }
        if ((mask and (1 shl (52 - 50))) != 0) {
            val fraction = fractions.a(52)
            result.c(a(start.z, start.c(), stop.z, stop.c(), fraction))
        }
        // Indices 56, 55 and 53 go to whichever private a overload matches the types of D, C and
        // B.
        if ((mask and (1 shl (56 - 50))) != 0) {
            val fraction = fractions.a(56)
            result.b(a(start.D, stop.D, fraction))
        }
        if ((mask and (1 shl (55 - 50))) != 0) {
            val fraction = fractions.a(55)
            result.a(a(start.C, stop.C, fraction))
        }
        if ((mask and (1 shl (53 - 50))) != 0) {
            val fraction = fractions.a(53)
            result.a(a(start.B, stop.B, fraction))
        }
    }

    /**
     * Bits 21 to 30 and 32 use androidx.compose.e.z.d.a, each with its own fraction; bit 31 is not
     * blended.
     */
    fun d(mask: Long, start: k, stop: k, fractions: f, result: k) {
        if ((mask and (1L shl 21)) != 0L) {
            val fraction = fractions.a(21)
            result.v(androidx.compose.e.z.d.a(start.E, stop.E, fraction))
        }
        if ((mask and (1L shl 22)) != 0L) {
            val fraction = fractions.a(22)
            result.w(androidx.compose.e.z.d.a(start.F, stop.F, fraction))
        }
        if ((mask and (1L shl 23)) != 0L) {
            val fraction = fractions.a(23)
            result.x(androidx.compose.e.z.d.a(start.G, stop.G, fraction))
        }
        if ((mask and (1L shl 24)) != 0L) {
            val fraction = fractions.a(24)
            result.y(androidx.compose.e.z.d.a(start.H, stop.H, fraction))
        }
        if ((mask and (1L shl 25)) != 0L) {
            val fraction = fractions.a(25)
            result.z(androidx.compose.e.z.d.a(start.I, stop.I, fraction))
        }
        if ((mask and (1L shl 26)) != 0L) {
            val fraction = fractions.a(26)
            result.A(androidx.compose.e.z.d.a(start.J, stop.J, fraction))
        }
        if ((mask and (1L shl 27)) != 0L) {
            val fraction = fractions.a(27)
            result.B(androidx.compose.e.z.d.a(start.K, stop.K, fraction))
        }
        if ((mask and (1L shl 28)) != 0L) {
            val fraction = fractions.a(28)
            result.C(androidx.compose.e.z.d.a(start.L, stop.L, fraction))
        }
        if ((mask and (1L shl 29)) != 0L) {
            val fraction = fractions.a(29)
            result.D(androidx.compose.e.z.d.a(start.M, stop.M, fraction))
        }
        if ((mask and (1L shl 30)) != 0L) {
            val fraction = fractions.a(30)
            result.E(androidx.compose.e.z.d.a(start.N, stop.N, fraction))
        }
        if ((mask and (1L shl 32)) != 0L) {
            val fraction = fractions.a(32)
            result.F(androidx.compose.e.z.d.a(start.P, stop.P, fraction))
        }
        if ((mask and (1L shl 31)) != 0L) {
            // This is a discrete switch. A fraction of exactly 0.5 already picks stop.A, unlike
            // the p overload below, which keeps start at 0.5.
            result.a(if (fractions.a(31) < 0.5f) start.A else stop.A)
        }
    }

    /**
     * Index 54 is the only property in int group 4 (l_3 = 0x10).
     */
    fun b(mask: Int, start: k, stop: k, fractions: f, result: k) {
        if ((mask and (1 shl (54 - 50))) != 0) {
            val fraction = fractions.a(54)
            result.a(a(start.Q, stop.Q, fraction))
        }
    }

    // Discrete properties: a value set on only one side wins, otherwise it switches at half way.
    fun c(mask: Int, start: k, stop: k, fractions: f, result: k) {
        if ((mask and (1 shl (58 - 50))) != 0) {
            // Presence is tested on start.b and stop.b, not on mask. If start lacks the bit,
            // stop's value is taken at any fraction, and a fraction of exactly 0.5 picks stop.
            if ((start.b and (1 shl (58 - 50))) != 0) {
                if ((stop.b and (1 shl (58 - 50))) != 0) {
                    if (fractions.a(58) < 0.5f) {
                        result.a(start.R)
                    } else {
                        result.a(stop.R)
                    }
                } else {
                    result.a(start.R)
                }
            } else {
                result.a(stop.R)
            }
        }
        if ((mask and (1 shl (59 - 50))) != 0) {
            if ((start.b and (1 shl (59 - 50))) != 0) {
                if ((stop.b and (1 shl (59 - 50))) != 0) {
                    if (fractions.a(59) < 0.5f) {
                        result.a(start.S)
                    } else {
                        result.a(stop.S)
                    }
                } else {
                    result.a(start.S)
                }
            } else {
                result.a(stop.S)
            }
        }
        if ((mask and (1 shl (60 - 50))) != 0) {
            if ((start.b and (1 shl (60 - 50))) != 0) {
                if ((stop.b and (1 shl (60 - 50))) != 0) {
                    if (fractions.a(60) < 0.5f) {
                        // The chosen side's T must be non-null here, because !! throws
                        // NullPointerException otherwise.
                        result.a(start.T!!)
                    } else {
                        result.a(stop.T!!)
                    }
                } else {
                    result.a(start.T!!)
                }
            } else {
                result.a(stop.T!!)
            }
        }
    }

    // Discrete properties: a value set on only one side wins, otherwise it switches at half way.
    fun e(mask: Long, start: k, stop: k, fractions: f, result: k) {
        // Makes the same three-way choice as c(mask: Int, ...) for indices 38 to 49, tested
        // against start.a and stop.a. For example, bit 46 set only in start.a gives start.f() even
        // at fraction 1.
        if ((mask and (1L shl 38)) != 0L) {
            if ((start.a and (1L shl 38)) != 0L) {
                if ((stop.a and (1L shl 38)) != 0L) {
                    if (fractions.a(38) < 0.5f) {
                        result.a(start.t())
                    } else {
                        result.a(stop.t())
                    }
                } else {
                    result.a(start.t())
                }
            } else {
                result.a(stop.t())
            }
        }
        if ((mask and (1L shl 46)) != 0L) {
            if ((start.a and (1L shl 46)) != 0L) {
                if ((stop.a and (1L shl 46)) != 0L) {
                    if (fractions.a(46) < 0.5f) {
                        result.e(start.f())
                    } else {
                        result.e(stop.f())
                    }
                } else {
                    result.e(start.f())
                }
            } else {
                result.e(stop.f())
            }
        }
        if ((mask and (1L shl 47)) != 0L) {
            if ((start.a and (1L shl 47)) != 0L) {
                if ((stop.a and (1L shl 47)) != 0L) {
                    if (fractions.a(47) < 0.5f) {
                        result.f(start.g())
                    } else {
                        result.f(stop.g())
                    }
                } else {
                    result.f(start.g())
                }
            } else {
                result.f(stop.g())
            }
        }
        if ((mask and (1L shl 48)) != 0L) {
            if ((start.a and (1L shl 48)) != 0L) {
                if ((stop.a and (1L shl 48)) != 0L) {
                    if (fractions.a(48) < 0.5f) {
                        result.g(start.h())
                    } else {
                        result.g(stop.h())
                    }
                } else {
                    result.g(start.h())
                }
            } else {
                result.g(stop.h())
            }
        }
        if ((mask and (1L shl 43)) != 0L) {
            if ((start.a and (1L shl 43)) != 0L) {
                if ((stop.a and (1L shl 43)) != 0L) {
                    if (fractions.a(43) < 0.5f) {
                        result.H(start.i())
                    } else {
                        result.H(stop.i())
                    }
                } else {
                    result.H(start.i())
                }
            } else {
                result.H(stop.i())
            }
        }
        if ((mask and (1L shl 49)) != 0L) {
            if ((start.a and (1L shl 49)) != 0L) {
                if ((stop.a and (1L shl 49)) != 0L) {
                    if (fractions.a(49) < 0.5f) {
                        result.b(start.j())
                    } else {
                        result.b(stop.j())
                    }
                } else {
                    result.b(start.j())
                }
            } else {
                result.b(stop.j())
            }
        }
        if ((mask and (1L shl 41)) != 0L) {
            if ((start.a and (1L shl 41)) != 0L) {
                if ((stop.a and (1L shl 41)) != 0L) {
                    if (fractions.a(41) < 0.5f) {
                        result.d(start.o())
                    } else {
                        result.d(stop.o())
                    }
                } else {
                    result.d(start.o())
                }
            } else {
                result.d(stop.o())
            }
        }
        if ((mask and (1L shl 42)) != 0L) {
            if ((start.a and (1L shl 42)) != 0L) {
                if ((stop.a and (1L shl 42)) != 0L) {
                    if (fractions.a(42) < 0.5f) {
                        result.e(start.p())
                    } else {
                        result.e(stop.p())
                    }
                } else {
                    result.e(start.p())
                }
            } else {
                result.e(stop.p())
            }
        }
        if ((mask and (1L shl 44)) != 0L) {
            if ((start.a and (1L shl 44)) != 0L) {
                if ((stop.a and (1L shl 44)) != 0L) {
                    if (fractions.a(44) < 0.5f) {
                        result.f(start.q())
                    } else {
                        result.f(stop.q())
                    }
                } else {
                    result.f(start.q())
                }
            } else {
                result.f(stop.q())
            }
        }
        if ((mask and (1L shl 45)) != 0L) {
            if ((start.a and (1L shl 45)) != 0L) {
                if ((stop.a and (1L shl 45)) != 0L) {
                    if (fractions.a(45) < 0.5f) {
                        result.g(start.s())
                    } else {
                        result.g(stop.s())
                    }
                } else {
                    result.g(start.s())
                }
            } else {
                result.g(stop.s())
            }
        }
        if ((mask and (1L shl 39)) != 0L) {
            if ((start.a and (1L shl 39)) != 0L) {
                if ((stop.a and (1L shl 39)) != 0L) {
                    if (fractions.a(39) < 0.5f) {
                        result.a(start.r())
                    } else {
                        result.a(stop.r())
                    }
                } else {
                    result.a(start.r())
                }
            } else {
                result.a(stop.r())
            }
        }
        if ((mask and (1L shl 40)) != 0L) {
            if ((start.a and (1L shl 40)) != 0L) {
                if ((stop.a and (1L shl 40)) != 0L) {
                    if (fractions.a(40) < 0.5f) {
                        result.c(start.n())
                    } else {
                        result.c(stop.n())
                    }
                } else {
                    result.c(start.n())
                }
            } else {
                result.c(stop.n())
            }
        }
    }

    // Int-mask properties 50, 57, 51 and 52 have long-mask counterparts 35, 37, 34 and 36.
    fun a(mask: Long, intMask: Int): Long {
        var combined = mask
        // 0x87 covers int bits 0, 1, 2 and 7, the four paired indices, so a mask with none of them
        // skips the tests. For example, intMask 1 adds 1L shl 35.
        if ((intMask and 0x87) != 0) {
            if ((intMask and (1 shl (50 - 50))) != 0) combined = combined or (1L shl 35)
            if ((intMask and (1 shl (57 - 50))) != 0) combined = combined or (1L shl 37)
            if ((intMask and (1 shl (51 - 50))) != 0) combined = combined or (1L shl 34)
            if ((intMask and (1 shl (52 - 50))) != 0) combined = combined or (1L shl 36)
        }
        return combined
    }

    /**
     * Clears bits 34 to 37, the long halves of the pairs, which 0x3c00000000L covers. For example,
     * (1L shl 35) or 1 becomes 1.
     */
    fun b(mask: Long): Long {
        return mask and 0x3c00000000L.inv()
    }

    /**
     * Reverses a(mask, intMask): long pair bits 35, 37, 34 and 36 set int bits 0, 7, 1 and 2. For
     * example, mask 1L shl 37 turns intMask 0 into 0x80.
     */
    fun b(mask: Long, intMask: Int): Int {
        var combined = intMask
        if ((mask and 0x3c00000000L) != 0L) {
            if ((mask and (1L shl 35)) != 0L) combined = combined or (1 shl (50 - 50))
            if ((mask and (1L shl 37)) != 0L) combined = combined or (1 shl (57 - 50))
            if ((mask and (1L shl 34)) != 0L) combined = combined or (1 shl (51 - 50))
            if ((mask and (1L shl 36)) != 0L) combined = combined or (1 shl (52 - 50))
        }
        return combined
    }

    /**
     * Drops the long half of every pair whose int half is set, so the dispatcher blends each pair
     * once. For example, mask 1L shl 36 with intMask 4 returns 0.
     */
    fun c(mask: Long, intMask: Int): Long {
        var cleared = mask
        if ((intMask and 0x87) != 0) {
            if ((intMask and (1 shl (50 - 50))) != 0) cleared = cleared and (1L shl 35).inv()
            if ((intMask and (1 shl (57 - 50))) != 0) cleared = cleared and (1L shl 37).inv()
            if ((intMask and (1 shl (51 - 50))) != 0) cleared = cleared and (1L shl 34).inv()
            if ((intMask and (1 shl (52 - 50))) != 0) cleared = cleared and (1L shl 36).inv()
        }
        return cleared
    }

    /**
     * Both masks are first widened with their pair partners, so requesting either half of a pair
     * tests both halves against the states. They are then narrowed to bits that start or stop
     * marks, and the long half of a pair is dropped when its int half is active. Example: mask 1L
     * shl 35, intMask 0 and start.b bit 0 set give an active int bit 0 and a cleared bit 35, so
     * index 50 is blended from x with a() as fallback.
     */
    fun a(start: k, stop: k, fractions: f, mask: Long, intMask: Int, result: k) {
        val combinedMask = a(mask, intMask)
        val combinedIntMask = b(mask, intMask)
        val activeIntMask = (start.b or stop.b) and combinedIntMask
        val activeMask = c((start.a or stop.a) and combinedMask, activeIntMask)
        // If no requested bit is marked in either state, result is left as it is.
        if (activeMask == 0L && activeIntMask == 0) return
        // Helpers run in a fixed order, one per group mask, and each acts only on its own bits.
        // Index 8 makes both the c and e checks pass, but only the third helper writes it.
        if ((activeMask and d_3) != 0L) a(activeMask, start, stop, fractions, result)
        if ((activeMask and c) != 0L) b(activeMask, start, stop, fractions, result)
        if ((activeMask and e) != 0L) c(activeMask, start, stop, fractions, result)
        if ((activeIntMask and k) != 0) a(activeIntMask, start, stop, fractions, result)
        if ((activeMask and f) != 0L) d(activeMask, start, stop, fractions, result)
        if ((activeIntMask and l_3) != 0) b(activeIntMask, start, stop, fractions, result)
        // The index 37/57 pair is handled inline. The long half blends start.d() and stop.d() with
        // q.a, the int half blends e() with d() as fallback, and both read the fraction at index
        // 57.
        if ((activeMask and (1L shl 37)) != 0L) {
            val fraction = fractions.a(57)
            result.d(q.a(start.d(), stop.d(), fraction))
        }
        if ((activeIntMask and (1 shl (57 - 50))) != 0) {
            val fraction = fractions.a(57)
            result.d(a(start.e(), start.d(), stop.e(), stop.d(), fraction))
        }
        // The discrete indices 38 to 49 and 58 to 60 run last.
        if ((activeMask and h) != 0L) e(activeMask, start, stop, fractions, result)
        if ((activeIntMask and n) != 0) c(activeIntMask, start, stop, fractions, result)
    }

    /**
     * Returns the o built once at initialization, so each call gets the same o.
     */
    fun m(): k = o

    /**
     * Blends values that may be single j objects or arrays of them. Two nulls give null, and two
     * non-arrays go straight to androidx.compose.e.h.f.l.b, with anything that is not a j passed
     * as null. Otherwise the single side is wrapped in a one-element array and the two are blended
     * element by element.
     */
    @Suppress("UNCHECKED_CAST")
    private fun a(start: Any?, stop: Any?, fraction: Float): Any? {
        if (start == null && stop == null) return null
        val startIsArray = start is Array<*>
        val stopIsArray = stop is Array<*>
        if (!startIsArray && !stopIsArray) {
            return androidx.compose.e.h.f.l.b(
                start as? androidx.compose.e.h.f.j,
                stop as? androidx.compose.e.h.f.j,
                fraction
            )
        }
        val startArray: Array<androidx.compose.e.h.f.j?> =
            if (startIsArray) start as Array<androidx.compose.e.h.f.j?>
            else arrayOf<androidx.compose.e.h.f.j?>(start as? androidx.compose.e.h.f.j)
        val stopArray: Array<androidx.compose.e.h.f.j?> =
            if (stopIsArray) stop as Array<androidx.compose.e.h.f.j?>
            else arrayOf<androidx.compose.e.h.f.j?>(stop as? androidx.compose.e.h.f.j)
        return a(startArray, stopArray, fraction)
    }

    private fun a(
        start: Array<androidx.compose.e.h.f.j?>,
        stop: Array<androidx.compose.e.h.f.j?>,
        fraction: Float
    ): Array<androidx.compose.e.h.f.j?> {
        // The result takes the longer length, and indices past the end of the shorter array pass
        // null for that side. Example: sizes 2 and 3 give 3 elements, the last one blended from
        // null and stop[2].
        val length = maxOf(start.size, stop.size)
        return Array(length) { index ->
            androidx.compose.e.h.f.l.b(start.getOrNull(index), stop.getOrNull(index), fraction)
        }
    }

    // A missing side is replaced by a solid value built from its fallback color.
    private fun a(
        start: androidx.compose.e.h.i?,
        startColor: Long,
        stop: androidx.compose.e.h.i?,
        stopColor: Long,
        fraction: Float
    ): androidx.compose.e.h.i? {
        var from = start
        var to = stop
        if (start == null && stop == null) return null
        // At most one side is replaced; when both are present, no fallback is built.
        if (start == null) {
            from = aC(startColor, null) as androidx.compose.e.h.i
        } else if (stop == null) {
            to = aC(stopColor, null) as androidx.compose.e.h.i
        }
        val lerped = H.a.a(from, to, fraction)
        // If H.a.a does not return an i, the result switches at half way, and exactly 0.5 picks
        // to.
        return lerped as? androidx.compose.e.h.i ?: if (fraction < 0.5f) from else to
    }

    private fun a(start: aj?, stop: aj?, fraction: Float): aj? {
        // Fractions 0 and 1 return the given objects themselves without calling H.a.a. Between
        // them, a result that is not an aj falls back to a switch in which 0.5 picks stop.
        if (fraction == 0f) return start
        if (fraction == 1f) return stop
        val lerped = H.a.a(start, stop, fraction)
        return lerped as? aj ?: if (fraction < 0.5f) start else stop
    }

    private fun a(
        start: androidx.compose.e.h.p?,
        stop: androidx.compose.e.h.p?,
        fraction: Float
    ): androidx.compose.e.h.p? {
        // Only pairs of the same kind are blended. Mixed kinds, or a null on either side, switch
        // at half way, and exactly 0.5 keeps start.
        if (start is d_2 && stop is d_2) return a(start, stop, fraction)
        if (start is J && stop is J) return a(start, stop, fraction)
        return if (fraction <= 0.5f) start else stop
    }

    private fun a(start: d_2, stop: d_2, fraction: Float): androidx.compose.e.h.p {
        // The b() value is not blended; it comes from start up to 0.5 and from stop after that.
        // a() is blended with q.a, and both are passed to androidx.compose.e.h.p.a.a.
        val mode = if (fraction <= 0.5f) start.b() else stop.b()
        return androidx.compose.e.h.p.a.a(q.a(start.a(), stop.a(), fraction), mode)
    }

    /**
     * Both a() and b() are blended with q.a at the same fraction.
     */
    private fun a(start: J, stop: J, fraction: Float): androidx.compose.e.h.p {
        return androidx.compose.e.h.p.a.a(q.a(start.a(), stop.a(), fraction), q.a(start.b(), stop.b(), fraction))
    }

    /**
     * Public form of c(groups). For example, b(1) returns bits 0 to 3 and 8, which is 0x10F.
     */
    fun b(groups: Int): Long {
        return c(groups)
    }
}
