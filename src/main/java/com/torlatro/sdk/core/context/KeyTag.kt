package com.torlatro.sdk.core.context

/**
 * Key of an entry in TorlatroGlobalContext; keys of the same type are equal.
 */
data class KeyTag<T>(val type: Class<T>)
