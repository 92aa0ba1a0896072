/*
 * Names drive phases, each carrying a Russian and an English label; label asks localize to choose
 * between them on every read.
 */
package com.talvitia.desktop.bridge

import com.talvitia.desktop.locale.localize

enum class DrivePhase(private val russianLabel: String, private val englishLabel: String) {
    Cycle("Полный цикл", "Full cycle"), Idle("Холостой ход", "Idle"), Acceleration("Разгон", "Acceleration"), Cruise("Равномерное движение", "Steady cruise"), Braking("Торможение", "Braking"),
    PowerReady("Замер: 4-я передача, 1500 об/мин", "Run: 4th gear, 1500 rpm"), PowerPull("Замер: разгон до отсечки", "Run: pull to the limiter");
    val label: String get() = localize(russianLabel, englishLabel)
}
