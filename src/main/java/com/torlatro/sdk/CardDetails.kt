package com.torlatro.sdk

data class CardDetails(
    val entryMode: EntryMode,
) {
    /**
     * Records how the card was read during the payment.
     */
    enum class EntryMode {
        /**
         * A card with a magnetic stripe was swiped.
         */
        Magstripe,

        /**
         * A chip-enabled card.
         */
        Chip,

        /**
         * A card with an NFC antenna was contacted with the card reader.
         */
        Contactless
    }

}
