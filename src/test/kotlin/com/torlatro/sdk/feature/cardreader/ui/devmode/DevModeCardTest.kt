/*
 * Runs the card reader dev-mode payment and refund screens inside a plain Robolectric activity,
 * clicks the view tagged with the chosen outcome, and checks what reaches the activity's
 * SdkViewModel. run() puts the action on that view model, adds the screen, lets the main looper
 * settle, clicks, and then advances the paused clock so delayed work can finish. find() is the
 * depth-first search that run() uses to locate the tagged view.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.devmode.payment.DevModeCardPaymentActivity
import com.torlatro.sdk.feature.cardreader.ui.devmode.refund.DevModeCardRefundActivity
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentResult
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundResult
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.ui.SdkViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevModeCardTest {

    /** Shows [screen] for [action] as the SDK's host screen does, picks [case] and returns what the host gets. */
    private fun run(action: Action, screen: Fragment, case: String?): SdkViewModel {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The view model is scoped to the activity, and the action is stored on it before the
        // screen is added, so it is already in place when the screen starts.
        val sdk = ViewModelProvider(activity)[SdkViewModel::class.java].apply { actionOrNull = action }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        // Outcome buttons are matched by a tag whose text is the case name. A null case clicks
        // nothing, for screens that close on their own. The !! fails the test when no view carries
        // the tag.
        if (case != null) find(screen.requireView()) { it.tag?.toString() == case }!!.performClick()
        // Advancing the looper clock by two seconds lets work posted with a delay of up to two
        // seconds run before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return sdk
    }

    /**
     * Returns the view itself when it matches. Otherwise it returns the first match among its
     * children, taken in order and searched depth-first. A non-group view that does not match
     * gives null.
     */
    private fun find(view: View, match: (View) -> Boolean): View? =
        if (match(view)) view else (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it, match) }

    @Test
    fun devModePaymentGivesThePickedOutcomeToTheHost() {
        val payment = CardReaderAction.Payment(TransactionReference.Builder("order-1").build(), 1500)
        val approved = run(payment, DevModeCardPaymentActivity(), "Approved")
        assertTrue(approved.finished.value!!)
        // The completed payload carries the action's amount and reference, 1500 and "order-1".
        val payload = (approved.result as CardPaymentResult.Completed).payload as Transaction.ResultPayload
        assertEquals(listOf(1500L, "order-1"), listOf(payload.amount, payload.reference.id))
        assertTrue(run(payment, DevModeCardPaymentActivity(), "CanceledByCustomer").result is CardPaymentResult.Canceled)
        assertTrue(run(payment, DevModeCardPaymentActivity(), "ReaderDisconnected").result is CardPaymentResult.Failed)
    }

    @Test
    fun devModeRefundGivesThePickedCaseToTheHost() {
        val refund = CardReaderAction.Refund(TransactionReference.Builder("refund-1").build(), 500, "order-7")
        val done = run(refund, DevModeCardRefundActivity(), "Success").result as RefundResult.Completed
        // A successful refund of 500 reports 500 both as the original amount and as the refunded
        // amount.
        assertEquals(listOf(500L, 500L), listOf(done.payload.originalAmount, done.payload.refundAmount))
        val failed = run(refund, DevModeCardRefundActivity(), "NotRefundable").result as RefundResult.Failed
        assertTrue(failed.reason is RefundFailureReason.NotRefundable)
        // A refund that names no payment is not run: the screen closes without a result.
        val invalid = run(refund.copy(paymentReferenceId = null), DevModeCardRefundActivity(), null)
        assertTrue(invalid.finished.value!!)
        assertNull(invalid.result)
    }
}
