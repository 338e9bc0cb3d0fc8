/*
 * Describes which features a reader has and packs them into a bit mask, one bit per flag in bits 0
 * to 4. encodeToLong and decodeFromInt use the same constants, so encoding and then decoding
 * restores every flag, while decoding ignores any higher bits. useInAppTipping is derived from two
 * of the flags rather than stored in the mask.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

class ReaderCapabilities internal constructor(
    val hasMagstripe: Boolean,
    val hasContactless: Boolean,
    val hasGratuitySupport: Boolean,
    val isIntegratedReader: Boolean,
    @Deprecated("Can't be removed, but not used anymore")
    val hasBarcodeScanner: Boolean
) {
    @Suppress("MemberVisibilityCanBePrivate")
    val useInAppTipping = !hasGratuitySupport && isIntegratedReader

    //bit0 magstripe, bit1 contactless, bit2 gratuity support, bit3 integrated reader, bit4 barcode reader
    fun encodeToLong(): Long {
        // Example: magstripe, contactless and integrated reader give 0x01 or 0x02 or 0x08 = 0x0B,
        // which is 11.
        var result = 0L
        if (hasMagstripe) result = result or FLAG_MAGSTRIPE
        if (hasContactless) result = result or FLAG_CONTACTLESS
        if (hasGratuitySupport) result = result or FLAG_HAS_GRATUITY_SUPPORT
        if (isIntegratedReader) result = result or FLAG_INTEGRATED_READER
        if (hasBarcodeScanner) result = result or FLAG_BARCODE_SCANNER
        return result
    }

    companion object {
        private const val FLAG_MAGSTRIPE = 0x01L
        private const val FLAG_CONTACTLESS = 0x02L
        private const val FLAG_HAS_GRATUITY_SUPPORT = 0x04L
        private const val FLAG_INTEGRATED_READER = 0x08L
        @Deprecated("Can't be removed, but not used anymore")
        private const val FLAG_BARCODE_SCANNER = 0x10L

        //bit0 magstripe, bit1 contactless, bit2 gratuity support, bit3 integrated reader, bit4 barcode reader
        @JvmStatic
        fun decodeFromInt(flags: Long): ReaderCapabilities {
            // Each flag is tested by masking its bit, so 0x2B decodes the same as 0x0B.
            return ReaderCapabilities(
                hasMagstripe = flags and FLAG_MAGSTRIPE != 0L,
                hasContactless = flags and FLAG_CONTACTLESS != 0L,
                hasGratuitySupport = flags and FLAG_HAS_GRATUITY_SUPPORT != 0L,
                isIntegratedReader = flags and FLAG_INTEGRATED_READER != 0L,
                hasBarcodeScanner = flags and FLAG_BARCODE_SCANNER != 0L
            )
        }
    }

}
