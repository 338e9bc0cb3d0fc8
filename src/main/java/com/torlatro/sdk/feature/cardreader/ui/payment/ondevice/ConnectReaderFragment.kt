/*
 * Shows the screen used when a payment needs a card reader connected. It announces the
 * insert-reader prompt to accessibility services and lets the back button send a Cancel intent to
 * the payment view model. Its other button swaps this fragment for the card reader screen in the
 * parent's container. Its entry transition waits until the view model reports the ConnectReader
 * state.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity
import com.torlatro.sdk.ui.TorlatroFragment
import java.util.concurrent.TimeUnit

/**
 * Fragment that will be shown when there's no connected card readers.
 *
 * It contains a button that will navigate user to
 * [CardReadersActivity] to connect to available readers.
 */
class ConnectReaderFragment : PaymentFragment() {

    /**
     * Because the companion is itself a () -> ConnectReaderFragment, the class name can be passed
     * wherever a function producing this fragment is expected.
     */
    companion object Factory : (() -> ConnectReaderFragment) {
        override operator fun invoke(): ConnectReaderFragment = ConnectReaderFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The enter transition is held until onConnectReader calls startPostponedEnterTransition,
        // or it starts on its own after one second if that state never arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        return inflater.inflate(
            R.layout.payment_fragment_connect_card_reader,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // let the system know we need to announce text
        val am =
            requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        am?.announceText(getString(R.string.insert_card_reader_text))
        view.findViewById<View>(R.id.back_button).setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }
        view.findViewById<View>(R.id.payment_connect_card_reader_button)
            .setOnClickListener {
                navigateToCardReaders()
            }
    }

    override fun onConnectReader(state: PaymentViewModel.State.ConnectReader) {
        startPostponedEnterTransition()
    }

    private fun navigateToCardReaders() {
        val cardReadersFragment: TorlatroFragment = CardReadersActivity()
        // card readers fragment is being launch as a fragment inside the fragment container (will replace it)
        // -> add the required arguments
        val arguments = Bundle()
        // Arguments from prepareArguments become the new fragment's own bundle (it has none yet).
        prepareArguments(arguments)
        cardReadersFragment.arguments = arguments
        onDetaching()
        // Allowing reordering lets the manager optimise the replace. Committing now runs it
        // synchronously and does not throw if state has already been saved.
        parentFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(
                R.id.cardreader_root_container,
                cardReadersFragment,
            )
            .commitNowAllowingStateLoss()
    }
}
