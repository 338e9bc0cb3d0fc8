/*
 * Marks an Int as holding only one of the PREV_BACKGROUND codes, so lint can flag other values.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.annotation.IntDef

@IntDef(PREV_BACKGROUND_NONE, PREV_BACKGROUND_CONNECTING, PREV_BACKGROUND_POWER_ON, PREV_BACKGROUND_TIPPING, PREV_BACKGROUND_PRESENT_CARD, PREV_BACKGROUND_PROCESSING)
@Retention(AnnotationRetention.RUNTIME)
annotation class PreviousReaderBackground
