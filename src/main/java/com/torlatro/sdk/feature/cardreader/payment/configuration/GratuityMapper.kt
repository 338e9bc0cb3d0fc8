/*
 * Turns gratuity style descriptions from the payment configuration response into
 * GratuityRequestType values, and rebuilds a request type from an integer code. The style strings
 * EXTRA_AMOUNT, TOTAL_AMOUNT and PERCENTAGE map to Extra, Total and Percent, and unknown strings
 * give null. The Percent list comes either from TippingSettingsStorage, keyed by reader model and
 * user UUID, or from the style's own defaults with DEFAULT_PERCENTAGES as fallback. The integer
 * path throws IOException instead of returning null.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import java.io.IOException

internal object GratuityMapper {
    /**
     * Fallback tip percentages, used only by the one-argument styleToGratuityRequestType when the
     * style has no defaultPercentages.
     */
    val DEFAULT_PERCENTAGES: List<Int> = listOf(15, 20, 25)

    /**
     * Returns the first style whose style string equals styleId, or null when none matches; if
     * there are duplicates, the earliest in the list wins.
     */
    fun findGratuityStyle(styleId: String, availableStyles: List<PaymentConfigurationResponse.GratuityStyle>): PaymentConfigurationResponse.GratuityStyle? {
        return availableStyles.firstOrNull { it.style == styleId }
    }

    /**
     * In this variant the Percent list is resolved by tippingSettingsStorage from the reader
     * model, the user UUID and the style's defaultPercentages, while Extra and Total take only the
     * version and cents flag.
     */
    fun styleToGratuityRequestType(
        gratuityStyle: PaymentConfigurationResponse.GratuityStyle,
        readerModel: com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel,
        user: com.torlatro.sdk.core.user.userconfig.UserConfig,
        tippingSettingsStorage: com.torlatro.sdk.feature.cardreader.payment.configuration.TippingSettingsStorage
    ): com.torlatro.sdk.feature.tipping.core.GratuityRequestType? {
        return when (gratuityStyle.style) {
            "EXTRA_AMOUNT" -> com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Extra(
                gratuityStyle.minimumVersion,
                gratuityStyle.allowCents
            )
            "TOTAL_AMOUNT" -> com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Total(
                gratuityStyle.minimumVersion,
                gratuityStyle.allowCents
            )
            "PERCENTAGE" -> com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Percent(
                tippingSettingsStorage.getTippingPercentages(
                    readerModel,
                    user.userUUID,
                    gratuityStyle.defaultPercentages
                ),
                gratuityStyle.minimumVersion,
                gratuityStyle.allowCents
            )
            else -> null
        }
    }

    /**
     * Storage-free variant: Percent uses the style's defaultPercentages, or 15, 20 and 25 when
     * those are null.
     */
    fun styleToGratuityRequestType(
        gratuityStyle: PaymentConfigurationResponse.GratuityStyle
    ): com.torlatro.sdk.feature.tipping.core.GratuityRequestType? {
        return when (gratuityStyle.style) {
            "EXTRA_AMOUNT" -> com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Extra(
                gratuityStyle.minimumVersion,
                gratuityStyle.allowCents
            )
            "TOTAL_AMOUNT" -> com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Total(
                gratuityStyle.minimumVersion,
                gratuityStyle.allowCents
            )
            "PERCENTAGE" -> com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Percent(
                gratuityStyle.defaultPercentages ?: DEFAULT_PERCENTAGES,
                gratuityStyle.minimumVersion,
                gratuityStyle.allowCents
            )
            else -> null
        }
    }

    /**
     * Rebuilds a request type from a numeric code (1 Extra, 2 Total, 3 Percent), taking
     * minPAVersion and allowCents from the first entry of the matching kind in availableStyles;
     * Percent gets defaultTippingPercentages rather than that entry's own list.
     */
    @Throws(IOException::class)
    fun typeToGratuityRequestType(
        type: Int,
        defaultTippingPercentages: List<Int>,
        availableStyles: List<com.torlatro.sdk.feature.tipping.core.GratuityRequestType>
    ): com.torlatro.sdk.feature.tipping.core.GratuityRequestType {
        // Any code outside 1 to 3 throws here before the list is searched. For example, type 0x02
        // with availableStyles [Percent, Total] picks the Total entry.
        val alignTypeToStyle = when (type) {
            // EXTRA gratuity
            0x01 -> {
                availableStyles.firstOrNull { it is com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Extra }
            }
            // TOTAL gratuity
            0x02 -> {
                availableStyles.firstOrNull { it is com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Total }
            }
            // PERCENT gratuity
            0x03 -> {
                availableStyles.firstOrNull { it is com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Percent }
            }
            else -> throw IOException("Unknown gratuity type $type")
        }

        val minPAVersion = alignTypeToStyle?.minPAVersion
        // A missing entry of that kind and a null minPAVersion both lead to the IOException below,
        // so a result always carries a minimum version.
        if (alignTypeToStyle != null && minPAVersion != null) {
            return when (type) {
                // EXTRA gratuity
                0x01 -> com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Extra(
                    minPAVersion,
                    alignTypeToStyle.allowCents
                )

                // TOTAL gratuity
                0x02 -> com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Total(
                    minPAVersion,
                    alignTypeToStyle.allowCents
                )

                // PERCENT gratuity
                0x03 -> com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Percent(
                    defaultTippingPercentages,
                    minPAVersion,
                    alignTypeToStyle.allowCents
                )

                else -> throw IOException("Unknown gratuity type $type")
            }
        } else {
            throw IOException("Minimum PA version not found for gratuity type: $type")
        }
    }
}
