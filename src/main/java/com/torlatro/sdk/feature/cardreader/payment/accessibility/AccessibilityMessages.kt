/*
 * Maps currencies and payment steps to Android string resource ids for accessibility messages.
 * CURRENCY_FORMS gives the unit words of a spoken amount by plural category, and the two step maps
 * give the message for each Step.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager.Step
import java.util.Currency

/**
 * The keys are the CLDR plural categories one and other. For example, forms(a, b) gives {one=a,
 * other=b}, so a caller picks the id by the category of the number.
 */
private fun forms(one: Int, other: Int) = mapOf("one" to one, "other" to other)

/**
 * The dollar forms serve USD, CAD and AUD, and the cent forms also serve EUR.
 */
private val DOLLAR = forms(R.string.accessibility_dollar_one, R.string.accessibility_dollar_other)
private val CENT = forms(R.string.accessibility_cent_one, R.string.accessibility_cent_other)

/**
 * Per currency, the spoken forms of its major and of its minor unit, keyed by plural keyword;
 * each takes the number as its one argument.
 */
internal val CURRENCY_FORMS: Map<Currency, Pair<Map<String, Int>, Map<String, Int>>> = mapOf(
    Currency.getInstance("USD") to (DOLLAR to CENT),
    Currency.getInstance("CAD") to (DOLLAR to CENT),
    Currency.getInstance("AUD") to (DOLLAR to CENT),
    Currency.getInstance("EUR") to (forms(R.string.accessibility_euro_one, R.string.accessibility_euro_other) to CENT),
    Currency.getInstance("GBP") to (forms(R.string.accessibility_pound_one, R.string.accessibility_pound_other) to
        forms(R.string.accessibility_penny_one, R.string.accessibility_penny_other)),
    Currency.getInstance("SEK") to (forms(R.string.accessibility_krona_one, R.string.accessibility_krona_other) to
        forms(R.string.accessibility_ore_one, R.string.accessibility_ore_other)),
)

/**
 * Holds every value of Step, so a lookup with any current Step finds an id. A Step added later
 * gets null from get until it is added here. HIGHCONTRAST_MODE_MESSAGES changes with it, being
 * this same map.
 */
internal val SPEECH_MODE_MESSAGES: Map<Step, Int> = mapOf(
    Step.WaitingForCard to R.string.accessibility_waiting_for_card,
    Step.SelectPercentageTipping to R.string.accessibility_select_percentage_tipping,
    Step.Approved to R.string.accessibility_approved,
    Step.ApprovedWithTip to R.string.accessibility_approved_with_tip,
    Step.Authorizing to R.string.accessibility_authorizing,
    Step.CardRead to R.string.accessibility_card_read,
    Step.Canceled to R.string.accessibility_canceled,
    Step.Declined to R.string.accessibility_declined,
    Step.SelectApp to R.string.accessibility_select_app,
    Step.TryAnotherCard to R.string.accessibility_try_another_card,
    Step.PresentChip to R.string.accessibility_present_chip,
    Step.ConfirmOnDevice to R.string.accessibility_confirm_on_device,
    Step.RemoveCard to R.string.accessibility_remove_card,
    Step.SignatureChip to R.string.accessibility_signature_chip,
    Step.SignatureNoChip to R.string.accessibility_signature_no_chip,
    Step.LastPinAttempt to R.string.accessibility_last_pin_attempt,
    Step.WrongPin to R.string.accessibility_wrong_pin,
)

/**
 * High contrast mode gives the same messages at the same steps.
 */
internal val HIGHCONTRAST_MODE_MESSAGES: Map<Step, Int> = SPEECH_MODE_MESSAGES
