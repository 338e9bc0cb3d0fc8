/*
 * Checks JsonSerializer, JsonDeserializer and JsonParser against exact JSON text, including round
 * trips of data classes, maps and primitive arrays. Each property's JSON key comes from its
 * JsonSerialize and JsonDeserialize annotations. A parsed tree's toString writes the same text as
 * the serializer, so both sides are compared as strings.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonDeserialize
import com.zalsavel.android.serialization.annotations.JsonSerialize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.math.BigDecimal

enum class Kind { CARD, CASH }

data class Item(
    @JsonDeserialize("id") @JsonSerialize("id") val id: Int,
    @JsonDeserialize("path") @JsonSerialize("path") val path: String,
    @JsonDeserialize("kind") @JsonSerialize("kind") val kind: Kind,
    @JsonDeserialize("amount") @JsonSerialize("amount") val amount: BigDecimal,
    @JsonDeserialize("tags") @JsonSerialize("tags") val tags: List<String>,
    @JsonDeserialize("note") @JsonSerialize("note") val note: String?
)

class JsonTest {

    @Test
    fun `an object is written to JSON and read back`() {
        // The path holds two backslashes and the tag two quotes, and the expected text escapes
        // each with a backslash. BigDecimal 12.5 is written as a bare number and the null note as
        // null.
        val item = Item(7, "C:\\pos\\", Kind.CARD, BigDecimal("12.5"), listOf("say \"hi\""), null)

        val json = JsonSerializer.serializeToString(item)

        assertEquals("""{"id":7,"path":"C:\\pos\\","kind":"CARD","amount":12.5,"tags":["say \"hi\""],"note":null}""", json)
        assertEquals(item, JsonDeserializer.create().deserialize(json, Item::class))
    }

    @Test
    fun `control characters and primitive arrays are written as valid JSON and the form-feed escape is read`() {
        val json = JsonSerializer.serializeToString(mapOf("note" to "a\nb\u000Cc", "ids" to intArrayOf(1, 2)))

        assertEquals("""{"note":"a\u000ab\u000cc","ids":[1,2]}""", json)
        assertEquals(json, JsonParser.parse("""{"note":"a\nb\fc","ids":[1,2]}""").toString())
    }

    @Test
    fun `the parser reads lenient JSON and rejects malformed input`() {
        // The parser accepts an unquoted key, a single-quoted string with an escaped quote and
        // loose whitespace. It reads 12 as 12 but 3000000000, beyond Int's range, as 3.0E9, and
        // writes é back unescaped.
        val tree = JsonParser.parse("""{ key: 'it\'s', "n": 12, "big": 3000000000, "u": "\u00e9", "bs": "a\\", "l": [ [1 ], {} ,true,null] }""")

        assertEquals("""{"key":"it's","n":12,"big":3.0E9,"u":"é","bs":"a\\","l":[[1],{},true,null]}""", tree.toString())
        listOf("", "x", """{"a":1""", """{"a":tru}""", """{"a" 1}""", "[1]x", """["\x"]""").forEach { bad ->
            assertThrows(bad, JsonParseException::class.java) { JsonParser.parse(bad) }
        }
    }
}
