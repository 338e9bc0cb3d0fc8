/*
 * Pairs a fragment class tag with its factory and transitions; the exit transition depends on the
 * destination fragment class.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.fragment.app.Fragment
import androidx.transition.Transition

internal class FragmentContainer(
    val tag: Class<out Fragment>,
    val factory: () -> Fragment,
    val enterTransition: Transition?,
    val exitTransition: (to: Class<out Fragment>) -> Transition?
)
