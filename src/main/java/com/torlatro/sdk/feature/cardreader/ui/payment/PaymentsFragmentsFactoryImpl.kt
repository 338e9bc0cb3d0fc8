/*
 * Builds a FragmentContainer by asking each provider in turn for the fragment that matches a
 * payment state. The winning provider also supplies the transitions for that fragment.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel

internal class PaymentsFragmentsFactoryImpl(private val providers: List<PaymentsFragmentsProvider>) : PaymentsFragmentsFactory {

    /**
     * Providers are tried in list order, and the first non-null result wins, so earlier providers
     * take precedence. The enter transition is resolved right away from current to the chosen
     * class.
     */
    override fun onCreateFragmentContainer(context: Context, current: Class<out Fragment>?, state: PaymentViewModel.State): FragmentContainer? =
            providers.firstNotNullOfOrNull { provider -> provider.onCreateFragmentContainer(context, state)?.let { provider to it } }
                    ?.let { (provider, container) ->
                        FragmentContainer(container.first, container.second, provider.onCreateEnterTransition(context, current, container.first)) {
                            // The exit transition is built only when this lambda runs. It receives
                            // the class of the fragment that replaces this one.
                            provider.onCreateExitTransition(context, container.first, it)
                        }
                    }

}
