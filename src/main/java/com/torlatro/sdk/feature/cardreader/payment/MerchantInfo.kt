/*
 * Wraps the merchant's public name as a single read-only string.
 */
package com.torlatro.sdk.feature.cardreader.payment

class MerchantInfo(val publicName: String)
