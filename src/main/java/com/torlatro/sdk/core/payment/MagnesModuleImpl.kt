/*
 * Gets the fraud metadata id from the Magnes SDK's collectAndSubmit, called afresh on each
 * request.
 */
package com.torlatro.sdk.core.payment

import android.content.Context
import lib.android.paypal.com.magnessdk.MagnesSDK

internal class MagnesModuleImpl(private val magnes: MagnesSDK, private val context: Context) : MagnesModule {
    override fun clientMetadataId(): String = magnes.collectAndSubmit(context).paypalClientMetaDataId
}
