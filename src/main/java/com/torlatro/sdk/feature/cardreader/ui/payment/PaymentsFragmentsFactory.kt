/*
 * Chooses the fragment to show for a payment state. create wraps an ordered list of providers in
 * PaymentsFragmentsFactoryImpl.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel

internal interface PaymentsFragmentsFactory {

    companion object {

        fun create(providers: List<PaymentsFragmentsProvider>): PaymentsFragmentsFactory = PaymentsFragmentsFactoryImpl(providers)

    }

    /**
     * current is the class of the fragment on screen now and is used as the start of the enter
     * transition. The result is null if no provider supports the state.
     */
    fun onCreateFragmentContainer(context: Context,
                                  current: Class<out Fragment>?,
                                  state: PaymentViewModel.State): FragmentContainer?

}
