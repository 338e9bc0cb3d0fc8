package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.transition.Fade
import androidx.transition.Transition
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentsFragmentsProvider

/**
 * The payment pages shown on the phone: one page for each state they are made for; any other state
 * keeps the page on screen (null). Pages fade in and out; a page fades in also as the first one,
 * since the pages start their animations when their enter transition ends.
 */
internal class OnPhonePaymentsFragmentsProvider : PaymentsFragmentsProvider {

    override fun onCreateFragmentContainer(context: Context, state: State): Pair<Class<out Fragment>, () -> Fragment>? =
        when (state) {
            is State.ConnectReader -> ConnectReaderFragment::class.java to ConnectReaderFragment
            is State.ConnectingToReader, is State.WakingUpReader ->
                ConnectingToReaderFragment::class.java to ConnectingToReaderFragment
            is State.ReaderIsSwitchedOff -> PowerOnReaderFragment::class.java to PowerOnReaderFragment
            is State.ReaderUpdating, is State.UpdateFailed, is State.ReaderRebooting ->
                UpdatingReaderFragment::class.java to UpdatingReaderFragment
            is State.SelectInstallment -> InstallmentsFragment::class.java to InstallmentsFragment
            is State.PresentCard, is State.CardPresented, is State.PaymentAppsList ->
                PresentCardFragment::class.java to PresentCardFragment
            is State.Authorizing -> ProcessingFragment::class.java to ProcessingFragment
            is State.Approved, is State.WaitingCardRemoval ->
                TransactionApprovedFragment::class.java to TransactionApprovedFragment
            else -> null
        }

    override fun onCreateEnterTransition(context: Context, from: Class<out Fragment>?, to: Class<out Fragment>): Transition? =
        Fade(Fade.IN).setDuration(context.resources.getInteger(R.integer.payment_enter_animation_duration).toLong())

    override fun onCreateExitTransition(context: Context, from: Class<out Fragment>, to: Class<out Fragment>): Transition? =
        Fade(Fade.OUT).setDuration(context.resources.getInteger(R.integer.payment_exit_animation_duration).toLong())
}
