package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.cardreader.payment.BatteryStatus
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency

/**
 * Base of the on-reader pages: the pages shown while the customer deals with a reader that has a
 * display of its own (or is the terminal itself). They repeat what the reader shows: amount, tip,
 * instalments, what to do with the card and a low battery warning.
 */
abstract class OnReaderPaymentFragment : PaymentFragment() {

    /** Shown only while the reader reports a low battery. */
    protected fun ImageView.setLowBatteryIcon(readerInfo: SelectedReaderInfo) {
        isVisible = readerInfo.batteryStatus == BatteryStatus.LowLevel
    }

    /**
     * With a tip above zero this view shows the subtotal (the amount without the tip) and [tip]
     * the tip; otherwise both are hidden.
     */
    protected fun TextView.setGratuity(tip: TextView, info: TransactionInfo) {
        val gratuity = (info.gratuity as? GratuityInfo.Value)?.amount?.takeIf { it > 0 }
        isVisible = gratuity != null
        tip.isVisible = gratuity != null
        if (gratuity == null) return
        text = getString(R.string.payment_onreader_gratuity_subtotal, formatCurrency(info.currency, info.amount() - gratuity))
        tip.text = getString(R.string.payment_onreader_gratuity_tip, formatCurrency(info.currency, gratuity))
    }

    /** Shows the text [format] makes of the instalment option, hidden when there is none. */
    protected fun TextView.setInstallments(info: TransactionInfo, format: (TransactionInfo) -> String?) {
        val installments = format(info)
        isVisible = installments != null
        text = installments
    }

    /** What the customer is asked to do with the card, by the entry status and the reader's ways to read it. */
    protected fun TextView.setCardRequestMessage(readerInfo: SelectedReaderInfo, info: TransactionInfo) {
        setText(
            when (info.cardEntryStatus) {
                CardEntryStatus.TryAnotherCard -> R.string.accessibility_try_another_card
                CardEntryStatus.PresentChip, CardEntryStatus.ScaChallenge -> R.string.accessibility_present_chip
                CardEntryStatus.OnDeviceCVMRequired -> R.string.accessibility_confirm_on_device
                CardEntryStatus.None -> if (readerInfo.capabilities.hasContactless) {
                    R.string.accessibility_waiting_for_card
                } else {
                    R.string.payment_onreader_insert_or_swipe_card
                }
            }
        )
    }
}

/**
 * Where the outer (reader-like) area of an on-reader page ends, as a fraction of its height
 * (R.integer.guide_line_outer_area_bottom), or [default] when the
 * fragment has no context or the value is not a fraction.
 */
fun Fragment.getGuideLineStartPercentOrDefault(default: Float): Float {
    val resources = context?.resources ?: return default
    val value = TypedValue()
    resources.getValue(R.integer.guide_line_outer_area_bottom, value, true)
    return if (value.type == TypedValue.TYPE_FLOAT) value.float else default
}

@JvmName("guideLineStartPercentOrDefault")
fun getGuideLineStartPercentOrDefault(fragment: Fragment, default: Float): Float =
    fragment.getGuideLineStartPercentOrDefault(default)
