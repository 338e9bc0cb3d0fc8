/*
 * Lets a developer pick how a mocked card payment ends, then hands that result to the SDK view
 * model after a one-second loading page. The fragment hosts a selection page and a loading page in
 * its own child container. A tap on a row in SelectionFragment calls back into onCaseClicked,
 * which builds the result, swaps in the loading page and posts sdkViewModel.finish on a
 * main-thread handler. The picked case is saved in the instance state and replayed on recreation,
 * because onDestroy drops the pending post.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.payment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.devmode.DevModeTransactionResult
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.payment.toPaymentResult
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

/**
 * Runs a card payment in dev mode, without reader or backend: the developer picks how the payment
 * ends, and after a short pretended payment the mocked result goes back to the host.
 */
internal class DevModeCardPaymentActivity : TorlatroFragment() {

    /**
     * Declaration order is the row order on the selection page. The name is what gets saved, and
     * Case.valueOf throws on a saved name that no constant has.
     */
    internal enum class Case { Approved, ReaderDisconnected, CanceledByCustomer }

    /**
     * Only the Approved branch reads this, so an action of another type fails only when Approved
     * is picked.
     */
    private val action by lazy {
        sdkViewModel.action as? CardAction.CardPayment ?: throw IllegalArgumentException("The Action must be of type CardPayment")
    }

    private val handler = Handler(Looper.getMainLooper())

    private var chosenCase: Case? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dev_mode_card_payment_activity, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar = view.findViewById(R.id.dev_mode_toolbar)
        toolbar.title = getString(R.string.dev_mode_card_payment_title)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        // A fresh start shows the picker. After recreation a saved case is replayed, which
        // restarts the loading page and the delay.
        if (savedInstanceState == null) show(SelectionFragment())
        else savedInstanceState.getString(KEY_CASE)?.let { onCaseClicked(Case.valueOf(it)) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending finish so it never runs on a destroyed fragment; the saved case posts
        // it again on recreation.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        chosenCase?.let { outState.putString(KEY_CASE, it.name) }
    }

    private fun onCaseClicked(case: Case) {
        // Set before the delay, so state saved during the delay keeps the choice.
        chosenCase = case
        val mocks = DevModeTransactionResult()
        val context = requireContext()
        val result: TorlatroResult = when (case) {
            Case.Approved -> CardPaymentResult.Completed(
                mocks.mockSuccessTransactionResult(action.reference.id ?: "", action.amount) as Transaction.ResultPayload,
                CONNECTION_TYPE
            )
            Case.ReaderDisconnected ->
                mocks.mockTransactionFailureReasonReaderDisconnected(context).toPaymentResult(CONNECTION_TYPE)
            Case.CanceledByCustomer ->
                mocks.mockTransactionFailureReasonCancelledByCustomer(context).toPaymentResult(CONNECTION_TYPE)
        }
        show(DevModeLoadingFragment())
        handler.postDelayed({ sdkViewModel.finish(result) }, MOCK_DELAY_MS)
    }

    private fun show(fragment: Fragment) {
        // Commits at once and does not throw once state is saved, since it runs both from taps and
        // from onViewCreated during a restore.
        childFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.dev_mode_container, fragment)
            .commitNowAllowingStateLoss()
    }

    internal class SelectionFragment : DevModeSelectionFragment() {
        override fun showCases() {
            // Rows are added only when this page is hosted in the payment fragment's child
            // container.
            val host = parentFragment as? DevModeCardPaymentActivity ?: return
            Case.values().forEach { case -> addCaseView(case) { host.onCaseClicked(case) } }
        }
    }

    private companion object {
        const val CONNECTION_TYPE = "DevMode"
        const val MOCK_DELAY_MS = 1000L
        const val KEY_CASE = "dev_mode_card_payment_case"
    }
}
