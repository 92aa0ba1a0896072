package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.EcuOutcome
import com.talvitia.desktop.diagnostics.PermanentDtcEcuStatus

/**
 * Оставляет только ожидающие ECU (нет ответа или не проверен), которые
 * одновременно запрошены и присутствуют в наборе активных адресов.
 */
fun filterPending(
    pending: Map<Int, PermanentDtcEcuStatus>,
    requested: Set<Int>,
    active: Set<Int>,
): Set<Int> = pending.filter { (address, status) ->
    status.outcome in setOf(EcuOutcome.NO_RESPONSE, EcuOutcome.NOT_CHECKED) &&
        address in requested && address in active
}.keys
