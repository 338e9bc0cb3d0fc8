/*
 * Wraps the list of pages passed to ActivationPagerView.setContent.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

internal class ActivationPagerContent(
    val items: List<ActivationPagerItem>
)
