/*
 * Declares two non-null boolean flags a config may expose.
 */
package com.torlatro.sdk.core.user.userconfig

interface PosAppFlags {
    val isGetStartedList: Boolean
    val isShowAdvance: Boolean
}
