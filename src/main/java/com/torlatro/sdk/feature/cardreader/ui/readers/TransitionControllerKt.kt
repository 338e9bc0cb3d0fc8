/*
 * Builds, but does not commit, a transaction from origin to destination, letting
 * TransitionController fragments set up their own exit and enter transitions.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

internal fun FragmentManager.beginSharedElementTransaction(
    context: Context,
    origin: Fragment?,
    destination: Fragment,
    onGetTransition: (Class<out Fragment>, Class<out Fragment>) -> Int,
): FragmentTransaction {
    val transaction = this.beginTransaction()
    if (origin != null) {
        if (origin is TransitionController) {
            origin.onSetupExitTransition(destination.javaClass)
            origin.sharedElementTags.forEach {
                // A new placeholder View carries each tag as its transition name, because
                // addSharedElement pairs a view with a target name.
                val view = View(context)
                ViewCompat.setTransitionName(view, it)
                transaction.addSharedElement(view, it)
            }
        }
        if (destination is TransitionController) {
            // The destination's enter setup is deferred until the transaction commits.
            transaction.runOnCommit {
                destination.onSetupEnterTransition(origin.javaClass)
            }
        }
        val transition = onGetTransition(origin.javaClass, destination.javaClass)
        // A zero from onGetTransition means no preset transition is applied.
        if (transition != 0) transaction.setTransition(transition)
    } else {
        // With no origin, the close transition is always used.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
    }
    destination.allowEnterTransitionOverlap = false
    destination.allowReturnTransitionOverlap = false
    transaction.setReorderingAllowed(true)
    return transaction
}
