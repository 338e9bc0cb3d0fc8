package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.transition.Fade
import androidx.transition.Transition
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State.*
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentsFragmentsProvider

private typealias Page = Pair<Class<out Fragment>, () -> Fragment>

/**
 * The pages of a payment on a reader with a display (model 3) or an integrated terminal (touch):
 * the state's reader tells which. For other readers, and for states with no on-reader page
 * (connecting, updating, signature, approved...), it returns null and the next provider decides.
 */
internal class OnReaderPaymentsFragmentsProvider : PaymentsFragmentsProvider {

    override fun onCreateFragmentContainer(
        context: Context,
        state: PaymentViewModel.State
    ): Pair<Class<out Fragment>, () -> Fragment>? {
        val reader = (state as? PaymentViewModel.StateWithReaderInfo)?.cardReaderInfo ?: return null
        if (!reader.hasDisplay()) return null
        return when (state) {
            is ConnectingToReader -> if (state.configuring) SpinnerFragment::class.java to SpinnerFragment else null
            is WaitingForGratuity, is SelectingGratuity, is WrongGratuityValue -> gratuityPage(reader)
            is PresentCard -> presentCardPage(state.info)
            // The sheet opens over the page that asked for it: the tip page or the card page.
            is SelectAccessibilityMode ->
                if (state.info.gratuity is GratuityInfo.Requested) gratuityPage(reader) else presentCardPage(state.info)
            is ConfigureAccessibilityMode ->
                AccessibilityHighContrastSelectorFragment::class.java to AccessibilityHighContrastSelectorFragment
            is CardPresented, is Authorizing -> AuthorizingFragment::class.java to AuthorizingFragment
            is PaymentAppsList, is PinEntrance, is WrongPinEntered -> SpinnerFragment::class.java to SpinnerFragment
            is WaitingCardRemoval -> RemoveCardFragment::class.java to RemoveCardFragment
            else -> null
        }
    }

    override fun onCreateEnterTransition(context: Context, from: Class<out Fragment>?, to: Class<out Fragment>): Transition =
        Fade(Fade.IN)

    override fun onCreateExitTransition(context: Context, from: Class<out Fragment>, to: Class<out Fragment>): Transition =
        Fade(Fade.OUT)

    private fun SelectedReaderInfo.hasDisplay() = when (model) {
        ReaderModel.DatecsV3, ReaderModel.DatecsTouchV1, ReaderModel.DatecsTerminal2 -> true
        ReaderModel.DatecsV1, ReaderModel.DatecsV2 -> false
    }

    /** The tip is entered in the app on a terminal without tipping of its own, else on the reader. */
    private fun gratuityPage(reader: SelectedReaderInfo): Page =
        if (reader.capabilities.useInAppTipping) InAppTippingFragment::class.java to InAppTippingFragment
        else WaitingCustomerConfirmation::class.java to WaitingCustomerConfirmation

    /** A chip to insert (also for a strong customer authentication) has its own page. */
    private fun presentCardPage(info: TransactionInfo): Page = when (info.cardEntryStatus) {
        CardEntryStatus.PresentChip, CardEntryStatus.ScaChallenge -> InsertFragment::class.java to InsertFragment
        else -> PresentCardFragment::class.java to PresentCardFragment
    }
}
