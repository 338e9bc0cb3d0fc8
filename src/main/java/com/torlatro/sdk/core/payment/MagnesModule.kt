package com.torlatro.sdk.core.payment

import com.torlatro.sdk.core.Module

/**
 * Collects the device data that fraud checks of a payment rely on.
 */
interface MagnesModule : Module {

    /**
     * Collects and submits the device data; the id names that submission in a payment.
     */
    fun clientMetadataId(): String

    companion object {
        val TYPE: Class<MagnesModule> = MagnesModule::class.java
    }
}
