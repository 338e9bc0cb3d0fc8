package com.zalsavel.android.serialization

/** Thrown for text that is not JSON. */
class JsonParseException(message: String) : RuntimeException(message) {

    /**
     * [character] at [position] was not expected in [source]; [expected] lists what could have
     * stood there.
     */
    constructor(character: Char, position: Int, source: String, vararg expected: Char) : this(
        "$source: unexpected '$character' at index $position" +
            if (expected.isEmpty()) "" else expected.joinToString("' or '", ", expected '", "'")
    )
}
