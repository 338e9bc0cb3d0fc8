package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.appcompat.app.AlertDialog
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * Asks whether to cancel the running payment: [onPositive] cancels it, [onNegative] (also on Back)
 * goes on with it.
 */
internal fun cancelPaymentPrompt(
    builder: AlertDialog.Builder,
    onPositive: () -> Unit,
    onNegative: () -> Unit
): AlertDialog.Builder = builder
    .setTitle(R.string.payment_cancel_prompt_title)
    .setMessage(R.string.payment_cancel_prompt_message)
    .setPositiveButton(R.string.payment_cancel_prompt_confirm) { _, _ -> onPositive() }
    .setNegativeButton(R.string.payment_cancel_prompt_dismiss) { _, _ -> onNegative() }
    .setOnCancelListener { onNegative() }
