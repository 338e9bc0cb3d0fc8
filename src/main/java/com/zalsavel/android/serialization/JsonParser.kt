/*
 * Turns JSON text into parse events or into a JsonElement tree. readEscapeCharacter decodes one
 * backslash escape, and asJsonElement classifies an unquoted token. The first parse overload hands
 * the input and a Callbacks to JsonParserContext. The tree overload passes a TreeBuilder as the
 * Callbacks and returns its root. TreeBuilder keeps a stack of open containers and attaches each
 * reported value to the innermost one, or makes it the root when none is open.
 */
package com.zalsavel.android.serialization

/**
 * position is the index just after the backslash. The result is the decoded character and how many
 * characters it used, so the caller can move past the escape.
 */
internal fun String.readEscapeCharacter(position: Int): Pair<Char, Int> {
    val next = this[position]
    if (next == 'u') {
        var value = '\u0000'

        if ((position + 4) > this.length - 1) {
            throw JsonParseException(next, position, "Unterminated escape sequence")
        }

        // The four hex digits follow the 'u'
        for (index in position + 1 until position + 5) {
            val hexCharacter = this[index]
            // Each hex digit shifts the running value left by four bits and adds the digit, so
            // "u0041" gives 0x41, 'A', which uses five characters.
            value = when {
                ('A' <= hexCharacter) && (hexCharacter < 'G') -> (value.code shl 4).toChar() + (hexCharacter - 'A') + 10
                ('a' <= hexCharacter) && (hexCharacter < 'g') -> (value.code shl 4).toChar() + (hexCharacter - 'a') + 10
                ('0' <= hexCharacter) && (hexCharacter < ':') -> (value.code shl 4).toChar() + (hexCharacter - '0')
                else -> throw NumberFormatException("\\u${substring(IntRange(position, position + 4))}")
            }
        }

        return value to 5
    } else {
        return when {
            next == 't' -> '\t' to 1
            next == 'b' -> '\b' to 1
            next == 'f' -> '\u000C' to 1
            next == 'n' -> '\n' to 1
            next == 'r' -> '\r' to 1
            (next == '\'') || (next == '"') || (next == '\\') || (next == '/') || (next == '\n') -> next to 1
            else -> throw JsonParseException("Invalid escape sequence")
        }
    }
}

internal fun String.asJsonElement(): JsonElement {
    // The order of the checks decides the type. "true" becomes a Boolean and "12" an Int.
    // "3000000000" overflows Int and becomes the Double 3.0E9. Anything that is not a number stays
    // a String.
    return when {
        this == "null" -> JsonNull()
        this.toBooleanStrictOrNull() != null -> JsonPrimitive(this.toBooleanStrictOrNull()!!)
        this.toIntOrNull() != null -> JsonPrimitive(this.toIntOrNull()!!)
        this.toDoubleOrNull() != null -> JsonPrimitive(this.toDoubleOrNull()!!)
        else -> JsonPrimitive(this)
    }
}

/**
 * Reads JSON text whose root is an object or an array. Keys may go unquoted and strings may use
 * single quotes.
 */
object JsonParser {

    /** The values allowed without quotes: numbers, true, false and null. */
    val VALUE_REGEX = Regex("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null")

    /**
     * TreeBuilder depends on this order of events: beginObject or beginArray before a container's
     * contents, the matching end call after them, and keyParsed before each object member's value.
     */
    interface Callbacks {
        fun beginObject()
        fun endObject()
        fun beginArray()
        fun endArray()
        fun keyParsed(key: String)
        fun valueParsed(value: JsonElement)
    }

    /** Reports each part of [input] to [callbacks] as it is read; throws JsonParseException. */
    fun parse(input: String, callbacks: Callbacks) = JsonParserContext(callbacks, input).parse()

    /** The tree of [input]. */
    fun parse(input: String): JsonElement = TreeBuilder().also { parse(input, it) }.root!!

    /**
     * key holds only the most recent key, so each member's value must arrive before the next key.
     */
    private class TreeBuilder : Callbacks {
        private val open = ArrayDeque<JsonElement>()
        private var key = ""
        var root: JsonElement? = null

        override fun beginObject() = begin(JsonObject())
        override fun beginArray() = begin(JsonArray())
        override fun endObject() = end()
        override fun endArray() = end()

        override fun keyParsed(key: String) {
            this.key = key
        }

        /**
         * With no container open, the value becomes root. If nothing is ever reported, root stays
         * null and the tree overload of parse throws on its non-null assertion.
         */
        override fun valueParsed(value: JsonElement) {
            when (val parent = open.lastOrNull()) {
                is JsonObject -> parent.put(key, value)
                is JsonArray -> parent.push(value)
                else -> root = value
            }
        }

        /**
         * The container is attached to its parent, under the current key, before it is pushed.
         * Pushing first would make it its own parent.
         */
        private fun begin(element: JsonElement) {
            valueParsed(element)
            open.addLast(element)
        }

        /**
         * An end event with no open container makes removeLast throw NoSuchElementException.
         */
        private fun end() {
            open.removeLast()
        }
    }
}
