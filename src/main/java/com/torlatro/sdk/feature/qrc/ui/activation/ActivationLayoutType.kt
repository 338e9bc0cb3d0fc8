/*
 * The two activation layouts that toLayoutType chooses between.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

internal enum class ActivationLayoutType {
    Accessibility, Default
}
