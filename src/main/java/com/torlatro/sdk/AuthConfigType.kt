/*
 * Sealed marker type, so implementations stay within this module and package.
 */
package com.torlatro.sdk

sealed interface AuthConfigType
