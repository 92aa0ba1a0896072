/*
 * Checks ResponseParser.parseResponse. A group reply is split into fields, which buildGroup turns
 * into decoded samples and texts. Refusals, missing replies and replies for another group come
 * back as non-field results.
 */
package com.talvitia.desktop.cache2

import com.talvitia.desktop.cache2.ResponseParser.ParseResult
import kotlin.test.Test
import kotlin.test.assertEquals

class ResponseParserTest {
    /**
     * Turns text into a list of character codes so that ASCII payload bytes can be spliced into a
     * reply.
     */
    private fun ascii(s: String) = s.map { it.code }

    @Test
    fun groupReplyBecomesDecodedFields() {
        // rpm [01 C8 32], then a length-prefixed text and a text running to the end.
        val reply = listOf(0x61, 0x28, 0x01, 0xC8, 0x32, 0x5F, 4) + ascii("COLD") + 0x3F + ascii("03G906016FF")
        // The second reply byte, 0x28, matches the requested group, so the reply parses as fields.
        val parsed = ResponseParser.parseResponse(reply, 0x28) as ParseResult.Fields
        val group = buildGroup(0x28, parsed.fields)
        assertEquals(listOf(1, 0x5F, 0x3F), group.fields.map { it.formula })
        assertEquals(2000.0, group.fields[0].sample)
        assertEquals(listOf("COLD", "03G906016FF"), group.fields.drop(1).map { it.text })
    }

    @Test
    fun refusalsAndStrayRepliesAreNotFields() {
        // Both refusals start with 7F 21, and the last byte decides the result: 31 yields Absent
        // and 11 yields Unsupported.
        assertEquals(ParseResult.Absent, ResponseParser.parseResponse(listOf(0x7F, 0x21, 0x31), 0x07))
        assertEquals(ParseResult.Unsupported, ResponseParser.parseResponse(listOf(0x7F, 0x21, 0x11), 0x07))
        // No reply, and a reply for another group.
        assertEquals(ParseResult.Garbled, ResponseParser.parseResponse(null, 0x07))
        assertEquals(ParseResult.Garbled, ResponseParser.parseResponse(listOf(0x61, 0x08, 0x01, 0xC8, 0x32), 0x07))
    }
}
