/*
 * Finds a card brand name by matching known RID and PIX codes inside an AID string.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline

object CardTypeParser {
    internal fun parse(aid: String?): String? {
        if (aid.isNullOrBlank()) {
            return null
        }
        val cardsType = CardType.values().filter { cardType -> aid.contains(cardType.rid.code) }
        val filteredCardsType = cardsType.filter { cardType -> aid.contains(cardType.rid.code + cardType.pix) }
        // For "A0000000032010", only VISA ELECTRON matches RID plus pix, so it wins; with no pix
        // match, the first RID match by declaration order is used.
        val cardType = filteredCardsType.maxByOrNull { cardType -> cardType.type.length } ?: cardsType.firstOrNull()
        return cardType?.type
    }
}
