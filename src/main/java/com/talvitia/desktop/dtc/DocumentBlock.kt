package com.talvitia.desktop.dtc

/** One block of report markdown, as parseBlocks splits it. */
sealed interface DocumentBlock {
    data class Paragraph(val text: String) : DocumentBlock

    data class Bullet(val text: String) : DocumentBlock

    /** number is kept as written, e.g. "3" for "3) text". */
    data class NumberedItem(val number: String, val text: String) : DocumentBlock
}
