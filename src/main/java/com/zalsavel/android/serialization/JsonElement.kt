package com.zalsavel.android.serialization

/**
 * A node of a JSON tree. toString writes the node as JSON text.
 */
sealed class JsonElement

class JsonNull : JsonElement() {
    override fun toString() = "null"
}

class JsonArray(private val elements: MutableList<JsonElement> = mutableListOf()) : JsonElement(), List<JsonElement> by elements {
    fun push(element: JsonElement) {
        elements.add(element)
    }

    override fun toString() = elements.joinToString(",", "[", "]")
}

/** Keeps its members in the order they were put. */
class JsonObject(private val members: MutableMap<String, JsonElement> = linkedMapOf()) : JsonElement(), Map<String, JsonElement> by members {
    fun put(key: String, value: JsonElement) {
        members[key] = value
    }

    override fun toString() = members.entries.joinToString(",", "{", "}") { (key, value) -> "${JsonPrimitive(key)}:$value" }
}
