/*
 * Shows the on-reader payment step that waits for the customer to confirm, built through the
 * Factory companion. It postpones its enter transition at creation and starts it at the end of
 * onViewCreated, once the layout has been adjusted.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Guideline
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

internal class WaitingCustomerConfirmation : OnReaderPaymentFragment() {
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = WaitingCustomerConfirmation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a timeout of one second, the enter transition starts by itself after that time even
        // if startPostponedEnterTransition has not yet been reached.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.payment_fragment_onreader_waiting_customer_confirmation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // -1F serves as a marker for "no value", so the guideline keeps its layout-defined percent
        // unless a real percent is supplied.
        getGuideLineStartPercentOrDefault(this, -1F).takeIf { it != -1F }?.run {
            view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom).setGuidelinePercent(this)
        }

        super.onViewCreated(view, savedInstanceState)

        // Called last, so the transition runs on a view whose guideline is already set and whose
        // base-class setup has finished.
        startPostponedEnterTransition()
    }
}
