package com.zalsavel.android.serialization

/** The characters that structure JSON text. */
enum class JsonToken(val value: Char) {
    BEGIN_OBJECT('{'),
    END_OBJECT('}'),
    BEGIN_ARRAY('['),
    END_ARRAY(']'),
    DOUBLE_QUOTE('"'),
    SINGLE_QUOTE('\''),
    COLON(':'),
    COMMA(',')
}
