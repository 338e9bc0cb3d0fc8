/*
 * Converts any object into a JsonElement by recursion, and into text through that element's
 * toString. The cases are tried in a fixed order: class objects, BigDecimal, enums, primitives and
 * strings, then iterables, arrays and maps. Anything left is read by reflection. Its fields that
 * carry JsonSerialize, or that annotated methods point to, become members named by the
 * annotation's value.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonSerialize
import java.math.BigDecimal
import kotlin.reflect.KClass

class JsonSerializerImpl : JsonSerializer {
    /**
     * Serializes the provided object into a [String].
     *
     * This function uses reflection to obtain the required data.
     *
     * @param obj The object to serialize.
     *
     * @return a String representation of the serialized object.
     */
    override fun serializeToString(obj: Any?): String {
        return serializeToJson(obj).toString()
    }

    override fun serializeToJson(obj: Any?): JsonElement {
        // A null input yields JsonNull.
        if (obj != null && obj::class.java != null) {
            val clazz = obj::class.java

            return when {
                // Class objects are checked before the reflective fallback, so they serialize as
                // their name, such as "java.lang.String", rather than as fields.
                obj is Class<*> -> JsonPrimitive(obj.name)
                obj is KClass<*> -> JsonPrimitive(obj.java.name)
                isBigDecimal(clazz) -> JsonPrimitive(obj as BigDecimal)
                // An enum constant serializes as its name, so RED becomes "RED".
                clazz.isEnum -> JsonPrimitive((obj as Enum<*>).name)
                isBoolean(clazz) -> JsonPrimitive(obj as Boolean)
                isInt(clazz) -> JsonPrimitive(obj as Int)
                isLong(clazz) -> JsonPrimitive(obj as Long)
                isShort(clazz) -> JsonPrimitive(obj as Short)
                isFloat(clazz) -> JsonPrimitive(obj as Float)
                isDouble(clazz) -> JsonPrimitive(obj as Double)
                isString(clazz) -> JsonPrimitive(obj as String)
                // Each element recurses, so nested collections become nested arrays and null
                // elements become JsonNull.
                isIterable(clazz) -> {
                    val arrayValue = JsonArray()

                    (obj as Iterable<*>)
                        .forEach { arrayValue.push(serializeToJson(it)) }

                    arrayValue
                }
                // Reflective Array access also covers primitive arrays such as IntArray, boxing
                // each element before it recurses.
                clazz.isArray -> {
                    val arrayValue = JsonArray()

                    (0 until java.lang.reflect.Array.getLength(obj))
                        .forEach { arrayValue.push(serializeToJson(java.lang.reflect.Array.get(obj, it))) }
                    arrayValue
                }
                // Keys become strings through toString, so the key 1 becomes the name "1".
                isMap(clazz) -> {
                    val arrayValue = JsonObject()

                    (obj as Map<*, *>)
                        .forEach { (key, value) -> arrayValue.put(key.toString(), serializeToJson(value)) }
                    arrayValue
                }
                else -> {
                    val jsonObject = JsonObject()

                    val propertyFields = getAllFields(clazz)
                        .filter { it.isAnnotationPresent(JsonSerialize::class.java) }
                        .associate { it to it.getAnnotation(JsonSerialize::class.java) }

                    // Annotated methods are mapped to the field named by the part before "$annotations"
                    val propertyGetters = getAllMethods(clazz)
                        .filter { it.isAnnotationPresent(JsonSerialize::class.java) }
                        .associate { findField(clazz, it.name.split("\$annotations")[0]) to it.getAnnotation(JsonSerialize::class.java) }

                    // Both maps are keyed by Field. When the same field appears in both, the entry
                    // from propertyGetters replaces the one from propertyFields.
                    val driver = propertyFields + propertyGetters

                    driver.forEach { (field, serialize) ->
                        if (field != null) { // shouldn't be null here but checking anyway
                            // The field's previous accessibility is saved so it can be restored
                            // after the value is read.
                            val isAccessible = field.isAccessible

                            field.isAccessible = true
                            // The member name comes from the annotation's value, not from the
                            // field name.
                            jsonObject.put(serialize.value, serializeToJson(field.get(obj)))
                            field.isAccessible = isAccessible
                        }
                    }

                    jsonObject
                }
            }
        } else {
            return JsonNull()
        }
    }
}
