/*
 * Reflection helpers for the deserializer: walking a class and its superclasses for fields or
 * methods, and classifying a class as a JSON scalar. The number and boolean checks accept both the
 * primitive and the boxed class, since a parameter may be declared as either, e.g. int or Integer.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.math.BigDecimal

/** The fields declared by [clazz] and by each of its superclasses. */
internal fun getAllFields(clazz: Class<*>): List<Field> = generateSequence(clazz) { it.superclass }.flatMap { it.declaredFields.asSequence() }.toList()

/**
 * The walk ends after Object, whose superclass is null; interfaces are not visited, and an
 * overridden method appears once per declaring class.
 */
internal fun getAllMethods(clazz: Class<*>): List<Method> = generateSequence(clazz) { it.superclass }.flatMap { it.declaredMethods.asSequence() }.toList()

/**
 * The most derived class comes first, so its field hides a superclass field of the same name.
 */
internal fun findField(clazz: Class<*>, name: String): Field? = getAllFields(clazz).firstOrNull { it.name == name }

/**
 * Subclasses of BigDecimal match too.
 */
internal fun isBigDecimal(clazz: Class<*>) = BigDecimal::class.java.isAssignableFrom(clazz)

internal fun isBoolean(clazz: Class<*>) = clazz == Boolean::class.javaPrimitiveType || clazz == Boolean::class.javaObjectType

internal fun isInt(clazz: Class<*>) = clazz == Int::class.javaPrimitiveType || clazz == Int::class.javaObjectType

internal fun isLong(clazz: Class<*>) = clazz == Long::class.javaPrimitiveType || clazz == Long::class.javaObjectType

internal fun isShort(clazz: Class<*>) = clazz == Short::class.javaPrimitiveType || clazz == Short::class.javaObjectType

internal fun isFloat(clazz: Class<*>) = clazz == Float::class.javaPrimitiveType || clazz == Float::class.javaObjectType

internal fun isDouble(clazz: Class<*>) = clazz == Double::class.javaPrimitiveType || clazz == Double::class.javaObjectType

/**
 * Only String itself matches, not other CharSequence types.
 */
internal fun isString(clazz: Class<*>) = clazz == String::class.java

internal fun isIterable(clazz: Class<*>) = Iterable::class.java.isAssignableFrom(clazz)

internal fun isMap(clazz: Class<*>) = Map::class.java.isAssignableFrom(clazz)
