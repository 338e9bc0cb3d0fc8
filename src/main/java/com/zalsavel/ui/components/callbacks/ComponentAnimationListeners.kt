/*
 * Declares one callback that is told when an animation has finished.
 */
package com.zalsavel.ui.components.callbacks

interface ComponentAnimationListeners {
    fun onAnimationEnd()
}
