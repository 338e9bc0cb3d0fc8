/*
 * Pairs a class and its generic type arguments with collected children.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Type

private data class PendingDeserialization(val clazz: Class<*>, val genericTypeArgs: Array<Type>, val children: List<Any>)
