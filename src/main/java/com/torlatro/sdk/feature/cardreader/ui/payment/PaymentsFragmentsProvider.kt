/*
 * Contract for a source of payment screens. For a given state, a provider returns the fragment
 * class and a lambda that builds the fragment, or null so the factory moves on to the next
 * provider. The provider that supplied the fragment also supplies its enter and exit transitions.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.transition.Transition
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel

interface PaymentsFragmentsProvider {

    /**
     * Create container to show a fragment for given state. Null if state is not supported.
     */
    fun onCreateFragmentContainer(context: Context, state: PaymentViewModel.State): Pair<Class<out Fragment>, () -> Fragment>?

    /**
     * Enter transition for given fragments
     */
    fun onCreateEnterTransition(context: Context, from: Class<out Fragment>?, to: Class<out Fragment>): Transition?

    /**
     * Exit transition for given fragments
     */
    fun onCreateExitTransition(context: Context, from: Class<out Fragment>, to: Class<out Fragment>): Transition?

}
