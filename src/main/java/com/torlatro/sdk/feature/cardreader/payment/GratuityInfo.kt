package com.torlatro.sdk.feature.cardreader.payment

/**
 *  Holds whether gratuity was requested or not
 */
sealed class GratuityInfo {

    object Requested : GratuityInfo()
    object NotRequested : GratuityInfo()
    /**
     * Only Value carries an amount. Requested and NotRequested carry none.
     */
    class Value(val amount: Long) : GratuityInfo()
}
