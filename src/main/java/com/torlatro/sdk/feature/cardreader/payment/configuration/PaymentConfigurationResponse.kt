/*
 * Holds a parsed payment configuration: a status code, an account-type selection flag, gratuity
 * and offline settings per reader model, installment options and shared offline timings. The
 * nested classes only hold values and enforce no ranges, so any checks on limits or amounts happen
 * wherever these objects are built or read. None of them is a data class, so equals compares
 * references, not contents.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal class PaymentConfigurationResponse(
    val code: Int,
    val accountTypeSelectionEnabled: Boolean,
    val readersPaymentConfiguration: Map<ReaderModel, ReaderPaymentConfiguration>,
    val installments: InstallmentsConfiguration,
    val offlineConfiguration: OfflineConfiguration?,
) {
    class ReaderPaymentConfiguration(
        val gratuityConfiguration: GratuityConfiguration?,
        val readerOfflineConfiguration: ReaderOfflineConfiguration?,
    )

    /**
     * Built with no arguments, this means offline is unavailable and neither policy is set.
     */
    class ReaderOfflineConfiguration(
        val isAvailable: Boolean = false,
        val storagePolicy: OfflineStoragePolicy? = null,
        val approvePolicy: OfflineApprovePolicy? = null,
    )

    class OfflineStoragePolicy(
        val countLimit: Int,
        val amountLimit: Long,
    )

    class OfflineApprovePolicy(
        val amountMin: Long,
        val amountMax: Long,
        val tvrMask: String,
        val tsiMask: String,
        val entryModes: List<String>,
        val disallowedAids: List<String>,
        val unexpiredApplication: Boolean,
    )

    /**
     * Because options is an IntArray, compare it with contentEquals rather than ==.
     */
    class InstallmentsConfiguration(
        val options: IntArray,
        val minAmount: Int
    )

    class OfflineConfiguration(
        val cacheTTL: Long,
        val maxTime: Long,
        val retentionTime: Long,
    )

    class GratuityConfiguration(
        val isGratuityAvailable: Boolean,
        val style: String,
        val availableStyles: List<GratuityStyle>,
        val currencyExponent: String
    )

    class GratuityStyle(
        val style: String,
        val allowCents: Boolean,
        val defaultPercentages: List<Int>,
        val minimumVersion: String?
    )
}
