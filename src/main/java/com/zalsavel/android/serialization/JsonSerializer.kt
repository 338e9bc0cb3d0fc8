package com.zalsavel.android.serialization

/**
 * Provides functionality for JSON serialization of objects.
 *
 * This serializer respects the `JsonSerialize` annotation.
 */
interface JsonSerializer {

    /**
     * Serializes the provided object into a [String].
     *
     * @param obj The object to serialize
     *
     * @return a String
     */
    fun serializeToString(obj: Any?): String

    /**
     * Builds the element tree instead of its text form.
     */
    fun serializeToJson(obj: Any?): JsonElement

    companion object {
        /**
         * Serializes the provided object into a [String].
         *
         * @param obj The object to serialize
         *
         * @return a String
         */
        fun serializeToString(obj: Any): String {
            // A new serializer is created for every call.
            val jsonSerializer = create()

            return jsonSerializer.serializeToString(obj)
        }

        /**
         * @return a new instance of [JsonSerializer]
         */
        fun create(): JsonSerializer {
            // Each call returns a fresh instance.
            return JsonSerializerImpl()
        }
    }
}
