package com.zalsavel.android.serialization

import java.math.BigDecimal

/**
 * Represents a JSON Primitive, that is a number, boolean or string.
 */
class JsonPrimitive private constructor(private val value: Any) : JsonElement() {

    /**
     * The private Any constructor limits the stored value to these types.
     */
    constructor(value: Boolean) : this(value as Any)

    constructor(value: Int) : this(value as Any)

    constructor(value: Long) : this(value as Any)

    constructor(value: Double) : this(value as Any)

    constructor(value: Float) : this(value as Any)

    constructor(value: Short) : this(value as Any)

    constructor(value: String) : this(value as Any)
    
    constructor(value: BigDecimal) : this(value as Any)

    /**
     * True only for "true" in any case. Numbers and other text give false.
     */
    val asBoolean get() = value.toString().toBoolean()

    val asString get() = value.toString()
    
    val asBigDecimal get() = value.asBigDecimal()

    val asInt get() = value.asInt()

    val asLong get() = value.asLong()

    val asFloat get() = value.asFloat()

    val asDouble get() = value.asDouble()

    val asShort get() = value.asShort()

    /**
     * Strings are quoted and embedded backslashes and double quotes get a backslash. Other values
     * print as their toString.
     */
    override fun toString(): String {
        return when (value) {
            is String -> "\"${value.replace("\\", "\\\\").replace("\"", "\\\"").replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }}\""
            else -> value.toString()
        }
    }
}
