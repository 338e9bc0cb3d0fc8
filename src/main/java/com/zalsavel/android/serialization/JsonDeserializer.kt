package com.zalsavel.android.serialization

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass

/**
 * Provides functionality for JSON deserialization of objects.
 *
 * A class is built through its constructor whose parameters all carry the `JsonDeserialize`
 * annotation, each naming the key it is read from.
 */
interface JsonDeserializer {

    fun <T : Any> deserialize(json: String, type: KClass<T>): T

    fun <T : Any> deserialize(json: String, typeWrapper: TypeWrapper<T>): T

    /**
     * Keeps a generic type for reading, e.g. `object : TypeWrapper<List<Item>>() {}`.
     */
    abstract class TypeWrapper<T> {
        val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
    }

    companion object {
        fun create(): JsonDeserializer = JsonDeserializerImpl()
    }
}
