/*
 * Three singleton SDK states; the class is sealed, so a when over them needs no else branch.
 */
package com.torlatro.sdk

sealed class SDKState {
    object STOPPED : SDKState()
    object DELAYED : SDKState()
    object STARTED : SDKState()
}
