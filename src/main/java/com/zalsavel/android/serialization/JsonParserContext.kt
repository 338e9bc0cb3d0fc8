package com.zalsavel.android.serialization

import java.util.Stack

internal class JsonParserContext(
    private val callbacks: JsonParser.Callbacks,
    private val inputString: String
) {

    interface State {
        fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            // No-op
        }

        /**
         * By default a state consumes exactly one character. String states override this to
         * consume escape sequences whole.
         */
        fun parseChars(context: JsonParserContext, inputString: String, position: Int): Int {
            parseChar(context, inputString, position)
            return 1
        }

        /**
         * Every state except Finalized throws here, so input is accepted only after the root
         * container closes.
         */
        fun endOfInputReached() {
            throw JsonParseException("Unexpected end of input reached")
        }
    }

    // Maintain a stack of states to keep track of what we are currently parsing
    var states = Stack<State>().apply { push(Initial) }

    // Keeps track of the keys that we have in the middle of parsing
    var currentKey = StringBuilder()

    // Keeps track of the values that we have in the middle of parsing
    var currentValue = StringBuilder()

    // Have just begun parsing the json string
    object Initial : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            when {
                // Ignore whitespace
                next.isWhitespace() -> {
                    // No-op
                }
                // We are parsing an object
                JsonToken.BEGIN_OBJECT.value == next -> {
                    context.states.push(BeginObject)
                    context.callbacks.beginObject()
                }
                // We are parsing an array
                JsonToken.BEGIN_ARRAY.value == next -> {
                    context.states.push(BeginArray)
                    context.callbacks.beginArray()
                }
                // Else throw parse exception
                else -> throw JsonParseException(
                    next, position, context.inputString, JsonToken.BEGIN_OBJECT.value, JsonToken.BEGIN_ARRAY.value
                )
            }
        }
    }

    // Have just finished parsing the json string
    object Finalized : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            // Ignore whitespace
            if (!next.isWhitespace()) {
                // Once the root container has closed, only whitespace may follow.
                throw JsonParseException(inputString[position], position, context.inputString)
            }
            // Else do nothing
        }

        override fun endOfInputReached() {
            // Do nothing when the input is finalized
        }
    }

    // Are currently inside of a map
    object BeginObject : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            when {
                // Ignore whitespace
                next.isWhitespace() -> {
                    // No-op
                }
                // Begin parsing a new (quoted) key
                JsonToken.DOUBLE_QUOTE.value == next -> context.states.push(BuildingKeyDouble)
                // Begin parsing a new (quoted) key
                JsonToken.SINGLE_QUOTE.value == next -> context.states.push(BuildingKeySingle)
                // Found the end of the map
                JsonToken.END_OBJECT.value == next -> context.endObject()
                // Begin parsing a new key (without quotes)
                else -> {
                    // The first character has already been read here, so it goes into the key
                    // before BuildingKey takes over.
                    context.currentKey.append(next)
                    context.states.push(BuildingKey)
                }
            }
        }
    }

    // Are currently inside of a list
    object BeginArray : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            when {
                // Ignore whitespace
                next.isWhitespace() -> {
                    // No-op
                }
                // Begin parsing a new (quoted) string value
                JsonToken.DOUBLE_QUOTE.value == next -> context.states.push(BuildingStringValueDouble)
                // Begin parsing a new (quoted) string value
                JsonToken.SINGLE_QUOTE.value == next -> context.states.push(BuildingStringValueSingle)
                // Found the end of the list
                JsonToken.END_ARRAY.value == next -> context.endArray()
                // Found an array belonging to a list
                JsonToken.BEGIN_ARRAY.value == next -> {
                    context.callbacks.beginArray()
                    context.states.push(BeginArray)
                }
                // Found an object belonging to a list
                JsonToken.BEGIN_OBJECT.value == next -> {
                    context.callbacks.beginObject()
                    context.states.push(BeginObject)
                }
                // New value that is not quoted (valid: JSON number, boolean or null)
                else -> {
                    // The first character is kept in the buffer so the whole literal is validated
                    // and flushed at once.
                    context.currentValue.append(next)
                    context.states.push(BuildingValue)
                }
            }
        }
    }

    // Are currently building a key from an un-quoted string until we have trailing whitespace or a colon
    object BuildingKey : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            when {
                // We have reached the end of the key in the case of trailing whitespace
                next.isWhitespace() -> {
                    // A key ends at whitespace as well as at a colon. KeyBuilt then skips the
                    // whitespace before the colon.
                    context.popCurrent()
                    context.states.push(KeyBuilt)
                    context.flushCurrentKey()
                }
                // Found a colon which signals that we are about to get a value
                JsonToken.COLON.value == next -> {
                    context.popCurrent()
                    context.states.push(ColonReceived)
                    context.flushCurrentKey()
                }
                // Otherwise, append to the current key
                else -> context.currentKey.append(next)
            }
        }
    }

    // Are currently building a key from a double quoted string until we reach a closing (double) quote
    object BuildingKeyDouble : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            when {
                // We have reached the end of the key (i.e. double quote)
                JsonToken.DOUBLE_QUOTE.value == next -> {
                    // Keys have no escape handling, so the first double quote always ends the key.
                    context.popCurrent()
                    context.states.push(KeyBuilt)
                    context.flushCurrentKey()
                }
                else -> context.currentKey.append(next)
            }
        }
    }

    // Are currently building a key from a single quoted string until we reach a closing (single) quote
    object BuildingKeySingle : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            when {
                // We have reached the end of the key (i.e. single quote)
                JsonToken.SINGLE_QUOTE.value == next -> {
                    // Keys have no escape handling, so the first single quote always ends the key.
                    context.popCurrent()
                    context.states.push(KeyBuilt)
                    context.flushCurrentKey()
                }
                else -> context.currentKey.append(next)
            }
        }
    }

    // We have just finished building a key
    object KeyBuilt : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            when {
                // Ignore whitespace
                next.isWhitespace() -> {
                    // No-op
                }
                // We have reached the end of the key and are about to get a value next from the key
                JsonToken.COLON.value == next -> {
                    context.popCurrent()
                    context.states.push(ColonReceived)
                }
                // Not-allowed
                else -> throw JsonParseException(next, position, context.inputString, JsonToken.COLON.value)
            }
        }
    }

    // We have just finished building a key (and encountered a colon before or after whitespace)
    // and are now about to receive a value
    object ColonReceived : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            when {
                next.isWhitespace() -> {
                    // No-op
                }
                // Start building a string value if we have a single quote next
                JsonToken.SINGLE_QUOTE.value == next -> {
                    // ColonReceived pops itself before pushing the value state, so the value state
                    // lands directly on BeginObject. The previousState checks rely on that.
                    context.popCurrent()
                    context.states.push(BuildingStringValueSingle)
                }
                // Start building a string value if we have a double quote next
                JsonToken.DOUBLE_QUOTE.value == next -> {
                    context.popCurrent()
                    context.states.push(BuildingStringValueDouble)
                }
                // Found a map as a value
                JsonToken.BEGIN_OBJECT.value == next -> {
                    context.callbacks.beginObject()
                    context.popCurrent()
                    context.states.push(BeginObject)
                }
                // Found a list as a value
                JsonToken.BEGIN_ARRAY.value == next -> {
                    context.callbacks.beginArray()
                    context.popCurrent()
                    context.states.push(BeginArray)
                }
                // This is not a quoted string
                else -> {
                    // Everything that is not a quote or a bracket starts an unquoted literal,
                    // which is checked against VALUE_REGEX only when it ends.
                    context.currentValue.append(next)
                    context.popCurrent()
                    context.states.push(BuildingValue)
                }
            }
        }
    }

    // Are currently building a JSON value from an un-quoted string until we have trailing whitespace or a comma
    object BuildingValue : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            when {
                next.isWhitespace() -> {
                    context.currentValue.toString().validateLiteral(position)
                    context.flushCurrentValue()
                    context.popCurrent()
                    context.states.push(ValueBuilt)
                }
                // The state does not move to ValueBuilt here, because the comma is already
                // consumed. Popping returns directly to the container, which is then ready for the
                // next key or element.
                JsonToken.COMMA.value == next -> {
                    context.currentValue.toString().validateLiteral(position)
                    context.flushCurrentValue()
                    context.popCurrent()
                }
                // A closing brace only ends the literal when the enclosing container is an object.
                // Otherwise it is appended to the literal.
                JsonToken.END_OBJECT.value == next && context.previousState == BeginObject -> {
                    // The value is directly followed by the closing object brace
                    context.currentValue.toString().validateLiteral(position)
                    context.flushCurrentValue()
                    context.popCurrent()
                    context.endObject()
                }
                JsonToken.END_ARRAY.value == next && context.previousState == BeginArray -> {
                    context.currentValue.toString().validateLiteral(position)
                    context.flushCurrentValue()
                    context.popCurrent()
                    context.endArray()
                }
                else -> context.currentValue.append(next)
            }
        }

        private fun String.validateLiteral(position: Int) {
            // The error index is where the literal starts. For example, in [tru] the ] at position
            // 4 with "tru" of length 3 reports index 1.
            if (!this.matches(JsonParser.VALUE_REGEX)) {
                throw JsonParseException(
                    "Invalid literal \"$this\", at index ${position - this.length}"
                )
            }
        }
    }

    // We have just finished parsing a value and are now in a value built state
    object ValueBuilt : State {
        override fun parseChar(context: JsonParserContext, inputString: String, position: Int) {
            val next = inputString[position]

            when {
                next.isWhitespace() -> {
                    // No-op
                }
                // We have encountered a comma indicating that we are getting another value
                JsonToken.COMMA.value == next -> {
                    // Popping returns to BeginObject or BeginArray, which then expects the next
                    // key or element.
                    context.popCurrent()
                }
                // We have encountered a closing curly brace indicating that the map is complete
                JsonToken.END_OBJECT.value == next && context.previousState == BeginObject -> {
                    context.popCurrent()
                    context.endObject()
                }
                // We have encountered a closing square bracket indicating that the list is complete
                JsonToken.END_ARRAY.value == next && context.previousState == BeginArray -> {
                    context.popCurrent()
                    context.endArray()
                }
                else -> throw JsonParseException(
                    next, position, context.inputString, JsonToken.COMMA.value, JsonToken.END_OBJECT.value
                )
            }
        }
    }

    // Are currently building a string using (double) quotes
    object BuildingStringValueDouble : State {
        override fun parseChars(context: JsonParserContext, inputString: String, position: Int): Int {
            val next = inputString[position]

            when {
                // An escaped quote never reaches here: the backslash branch consumes it.
                JsonToken.DOUBLE_QUOTE.value == next -> {
                    context.flushCurrentValueAsString()
                    context.popCurrent()
                    context.states.push(ValueBuilt)
                }

                '\\' == next -> {
                    // The destructured position shadows the parameter. Whatever this branch
                    // returns is added to the loop index in parse(), so it decides how many
                    // characters the escape consumes.
                    val (c, position) = context.inputString.readEscapeCharacter(position + 1)
                    context.currentValue.append(c)
                    return position + 1
                }

                else -> context.currentValue.append(next)
            }

            return 1
        }
    }

    // Are currently building a string using (single) quotes
    object BuildingStringValueSingle : State {
        override fun parseChars(context: JsonParserContext, inputString: String, position: Int): Int {
            val next = inputString[position]

            when {
                JsonToken.SINGLE_QUOTE.value == next -> {
                    context.flushCurrentValueAsString()
                    context.popCurrent()
                    context.states.push(ValueBuilt)
                }

                '\\' == next -> {
                    // The destructured position shadows the parameter. Whatever this branch
                    // returns is added to the loop index in parse(), so it decides how many
                    // characters the escape consumes.
                    val (c, position) = context.inputString.readEscapeCharacter(position + 1)
                    context.currentValue.append(c)
                    return position + 1
                }

                else -> context.currentValue.append(next)
            }

            return 1
        }
    }

    val state: State get() = states.peek()

    /**
     * Needs at least two entries on the stack. BuildingValue and ValueBuilt only ever sit directly
     * above the BeginObject or BeginArray that holds them, so this yields that container.
     */
    val previousState: State get() = states[states.size - 2]

    private fun flushCurrentKey() {
        callbacks.keyParsed(currentKey.toString())
        currentKey.clear()
    }

    /**
     * Quoted content is always reported as a string primitive, even if it reads like a number or a
     * boolean.
     */
    private fun flushCurrentValueAsString() {
        callbacks.valueParsed(JsonPrimitive(currentValue.toString()))
        currentValue.clear()
    }

    private fun flushCurrentValue() {
        // Unquoted literals go through asJsonElement, unlike quoted strings.
        callbacks.valueParsed(currentValue.toString().asJsonElement())
        currentValue.clear()
    }

    private fun popCurrent() {
        states.pop()
    }

    /**
     * Pops the BeginObject. If Initial is then on top, the root has closed, and it is swapped for
     * Finalized so that only whitespace may follow. Otherwise the nested object counts as one
     * completed value of its parent, hence ValueBuilt.
     */
    private fun endObject() {
        popCurrent()
        callbacks.endObject()

        if (state == Initial) {
            popCurrent()
            states.push(Finalized)
        } else {
            states.push(ValueBuilt)
        }
    }

    /**
     * Same as endObject. For example, in [[1]] the inner ] leaves the outer BeginArray on top, so
     * ValueBuilt is pushed; the outer ] then leaves Initial, so the result is Finalized.
     */
    private fun endArray() {
        popCurrent()
        callbacks.endArray()

        if (state == Initial) {
            popCurrent()
            states.push(Finalized)
        } else {
            states.push(ValueBuilt)
        }
    }

    fun parse() {
        var position = 0

        // Each state returns how many characters it consumed. Most consume one; string states may
        // consume more for an escape sequence.
        while (position < inputString.length) {
            position += state.parseChars(this, inputString, position)
        }

        // Only Finalized accepts end of input. Empty input, or input that stops before the root
        // container closes, throws here.
        endOfInputReached()
    }

    private fun parseChar(position: Int) {
        this.state.parseChar(this, inputString, position)
    }

    private fun endOfInputReached() {
        this.state.endOfInputReached()
    }
}
