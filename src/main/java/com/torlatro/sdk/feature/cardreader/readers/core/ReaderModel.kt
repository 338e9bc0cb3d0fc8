package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Reader hardware models. [identifier] is the name the backend uses for the model in the user's
 * supported readers and in analytics; [code] is the stable value written by [serialize].
 */
enum class ReaderModel(private val identifier: String, private val code: Int) {
    DatecsV1("DATECS_DEVICE_1", 1),
    DatecsV2("DATECS_DEVICE_2", 2),
    DatecsV3("DATECS_DEVICE_3", 3),
    DatecsTouchV1("DATECS_DEVICE_TOUCH_1", 4),
    DatecsTerminal2("DATECS_DEVICE_TERMINAL_2", 5);

    /**
     * The backend knows one identifier per model, whatever the reader's capabilities.
     */
    @Suppress("UNUSED_PARAMETER")
    fun identifier(capabilities: ReaderCapabilities): String = identifier

    fun identifierInDirectPair(): String = identifier

    /**
     * Case-insensitive, like the backend's own names.
     */
    fun hasIdentifier(identifier: String): Boolean = this.identifier.equals(identifier, ignoreCase = true)

    fun serialize(): Int = code

    companion object {
        fun deserialize(code: Int): ReaderModel? = values().firstOrNull { it.code == code }
    }
}
