/*
 * Turns a small subset of Markdown into blocks and styled text. parseBlocks classifies each line
 * as a bullet, numbered item, heading or plain text, and joins consecutive plain lines into one
 * paragraph. Headings become paragraphs wrapped in ** so that parseInline later renders them bold.
 * parseInline bolds ** spans and keeps only the label of each link.
 */
package com.talvitia.desktop.dtc

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

private val bulletPattern = Regex("^\\s*[-*•]\\s+(.*)$")
/**
 * Matches one to three digits followed by '.' or ')' and whitespace, e.g. "2) Check" gives "2" and
 * "Check".
 */
private val numberedPattern = Regex("^\\s*(\\d{1,3})[.)]\\s+(.*)$")
private val headingPattern = Regex("^\\s*#{1,6}\\s+(.*)$")

/**
 * Group 1 holds bold content and group 2 holds link text. The URL may contain no spaces and allows
 * one level of balanced parentheses.
 */
private val inlinePattern = Regex(
    "\\*\\*(.+?)\\*\\*|" +
        "\\[([^\\]]+)]\\((?:[^()\\s]|\\([^()\\s]*\\))+\\)",
)

fun parseBlocks(text: String): List<DocumentBlock> {
    val blocks = mutableListOf<DocumentBlock>()
    val paragraph = mutableListOf<String>()

    fun flushParagraph() {
        if (paragraph.isNotEmpty()) {
            blocks += DocumentBlock.Paragraph(paragraph.joinToString(" "))
            paragraph.clear()
        }
    }

    text.replace("\r\n", "\n").lines().forEach { line ->
        val trimmed = line.trim()
        val bullet = bulletPattern.find(trimmed)
        val numbered = numberedPattern.find(trimmed)
        val heading = headingPattern.find(trimmed)

        // The first matching case wins, so bullets are tested before numbered items and headings.
        when {
            // A blank line ends the current paragraph without adding a block of its own.
            trimmed.isEmpty() -> flushParagraph()

            bullet != null -> {
                flushParagraph()
                blocks += DocumentBlock.Bullet(bullet.groupValues[1])
            }

            numbered != null -> {
                flushParagraph()
                blocks += DocumentBlock.NumberedItem(
                    number = numbered.groupValues[1],
                    text = numbered.groupValues[2],
                )
            }

            heading != null -> {
                flushParagraph()
                blocks += DocumentBlock.Paragraph("**" + heading.groupValues[1] + "**")
            }

            else -> paragraph += trimmed
        }
    }

    // Emits any paragraph lines still pending when the text does not end with a blank line.
    flushParagraph()

    return blocks
}

// Renders **bold** spans in bold and replaces [text](url) links with their text.
fun parseInline(text: String): AnnotatedString {
    return buildAnnotatedString {
        var cursor = 0

        val matches = inlinePattern.findAll(text)

        matches.forEach { match ->
            append(text.substring(cursor, match.range.first))

            // Only one alternative matches, so the other group is empty. Bold needs at least one
            // character, so "****" stays literal.
            val bold = match.groupValues[1]
            val linkText = match.groupValues[2]

            if (bold.isNotEmpty()) {
                withStyle(
                    SpanStyle(
                        fontWeight = FontWeight.Bold,
                    ),
                ) {
                    append(bold)
                }
            } else {
                append(linkText)
            }

            // Moves past the match so that the next gap, and the tail after the loop, are copied
            // unchanged.
            cursor = match.range.last + 1
        }

        append(text.substring(cursor))
    }
}
