package com.talvitia.desktop.account

import kotlinx.a.e.A
import kotlinx.a.e.D
import kotlinx.a.e.a
import kotlinx.a.e.k
import kotlinx.a.e.m
import kotlinx.a.e.y

private val JSON = a { a(true) }

/**
 * Parse failures and results that are not A both give null; no exception escapes.
 */
internal fun parseObject(raw: String): A? =
    runCatching { JSON.a(raw) as? A }.getOrNull()

internal fun A.string(key: String): String? =
    (this[key] as? D)
        ?.takeIf { it.a() }
        ?.b()
        ?.takeIf(String::isNotEmpty)

internal fun A.long(key: String): Long? =
    (this[key] as? D)
        ?.takeUnless { it.a() }
        ?.let(m::c)

internal fun A.boolean(key: String): Boolean? =
    (this[key] as? D)
        ?.takeUnless { it.a() }
        ?.let(m::g)

internal fun A.objectOrNull(key: String): A? =
    this[key] as? A

internal fun parseElement(raw: String?): k =
    raw?.let { m.a(it) } ?: y
