/*
 * Contract for locking and unlocking the system UI.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

interface SystemUi {

    fun lockUi()

    fun unlockUi()
}
