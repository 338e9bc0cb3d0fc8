/*
 * Holds debug and public flags; the name is "External" only when public.
 */
package com.torlatro.sdk.extensions

class Flavor(val isDebug: Boolean, val isPublic: Boolean = false) {

    val name = if (isPublic) {
        "External"
    } else {
        "Internal"
    }
}
