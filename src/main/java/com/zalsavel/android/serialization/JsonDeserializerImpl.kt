/*
 * Turns JSON text into objects by reflection: JsonParser builds a tree and read walks it alongside
 * the requested Type. Primitives are converted by target class, arrays become lists or sets typed
 * by the first type argument, and objects become maps typed by the second. Any other object is
 * built through a constructor whose parameters all carry JsonDeserialize. rawClass and
 * typeArgument reduce parameterized and wildcard types and fall back to Any when no type is known.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonDeserialize
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlin.reflect.KClass

internal class JsonDeserializerImpl : JsonDeserializer {

    /**
     * The cast is unchecked; a mismatch shows up only where the caller uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> deserialize(json: String, type: KClass<T>): T = read(JsonParser.parse(json), type.java) as T

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> deserialize(json: String, typeWrapper: JsonDeserializer.TypeWrapper<T>): T =
        read(JsonParser.parse(json), typeWrapper.type) as T

    /**
     * JSON null gives null. Arrays become lists (or sets), objects maps or instances of [type].
     */
    private fun read(element: JsonElement, type: Type): Any? {
        val clazz = rawClass(type)

        return when {
            element is JsonNull -> null
            // Asking for a JsonElement type returns the tree node itself; this check sits after
            // JsonNull, so null still wins.
            JsonElement::class.java.isAssignableFrom(clazz) -> element
            element is JsonPrimitive -> readPrimitive(element, clazz)
            // For List<String> each element is read as String; a Set target gets toSet, any other
            // target a List.
            element is JsonArray -> element.map { read(it, typeArgument(type, 0)) }.let { if (Set::class.java.isAssignableFrom(clazz)) it.toSet() else it }
            // Keys stay strings and values use type argument 1, e.g. Int for Map<String, Int>; a
            // non-object element here throws ClassCastException.
            isMap(clazz) -> (element as JsonObject).mapValues { read(it.value, typeArgument(type, 1)) }
            else -> readObject(element as JsonObject, clazz)
        }
    }

    private fun readPrimitive(primitive: JsonPrimitive, clazz: Class<*>): Any = when {
        isString(clazz) -> primitive.asString
        isInt(clazz) -> primitive.asInt
        isLong(clazz) -> primitive.asLong
        isShort(clazz) -> primitive.asShort
        isFloat(clazz) -> primitive.asFloat
        isDouble(clazz) -> primitive.asDouble
        isBoolean(clazz) -> primitive.asBoolean
        isBigDecimal(clazz) -> primitive.asBigDecimal
        // Enum constants are matched by exact name; no match makes first throw
        // NoSuchElementException.
        clazz.isEnum -> clazz.enumConstants.first { (it as Enum<*>).name == primitive.asString }
        else -> throw JsonParseException("Cannot read $primitive as ${clazz.name}")
    }

    /** A key absent from [json] passes null. */
    private fun readObject(json: JsonObject, clazz: Class<*>): Any {
        // The first declared constructor whose every parameter is annotated wins; a constructor
        // without parameters never qualifies.
        val constructor = clazz.declaredConstructors.firstOrNull { constructor ->
            constructor.parameterCount > 0 && constructor.parameterAnnotations.all { annotations -> annotations.any { it is JsonDeserialize } }
        } ?: throw JsonParseException("${clazz.name} has no constructor with JsonDeserialize parameters")

        // genericParameterTypes keeps generic arguments, so a List<Item> parameter reads its
        // elements as Item; a missing key or JSON null passes null.
        val arguments = constructor.parameterAnnotations.mapIndexed { index, annotations ->
            json[annotations.filterIsInstance<JsonDeserialize>().first().value]?.let { read(it, constructor.genericParameterTypes[index]) }
        }
        // Lets private constructors be called.
        constructor.isAccessible = true
        // An exception thrown by the constructor arrives wrapped in InvocationTargetException.
        return constructor.newInstance(*arguments.toTypedArray())
    }

    /**
     * List<? extends Item> gives List and the wildcard gives Item; type variables and other types
     * give Object.
     */
    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> rawClass(type.rawType)
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    /**
     * A Class without type arguments yields Any, so elements and map values are then read against
     * Object.
     */
    private fun typeArgument(type: Type, index: Int): Type = when (type) {
        is ParameterizedType -> type.actualTypeArguments[index]
        is WildcardType -> typeArgument(type.upperBounds[0], index)
        else -> Any::class.java
    }
}
