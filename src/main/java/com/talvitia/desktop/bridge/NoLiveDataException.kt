/*
 * Exception for a connection that yields no current data, with a default bilingual message.
 */
package com.talvitia.desktop.bridge

import com.talvitia.desktop.locale.localize

class NoLiveDataException(message: String = localize(
    "Подключение есть, но текущие данные выбранных параметров не получены",
    "Connected, but no current data was received for the selected parameters",
)) : Exception(message)
