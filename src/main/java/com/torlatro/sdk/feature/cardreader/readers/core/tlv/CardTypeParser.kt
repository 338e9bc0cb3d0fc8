package com.torlatro.sdk.feature.cardreader.readers.core.tlv

internal object CardTypeParser {
    /**
     * Returns null for a blank AID or when no RID code occurs in it.
     */
    internal fun parse(aid: String?) : String? {
        if (aid == null || aid.isBlank()) return null
        val typesByRid = CardType.values()
            .filter {
                // Uses contains, not a prefix check, so the RID may appear anywhere in the AID
                // string.
                aid.contains(it.rid.code)
            }
        // Prefer the longest type name matching RID + PIX, otherwise the first RID match
        return (typesByRid
            .filter {
                aid.contains(it.rid.code + it.pix)
            }
            .maxByOrNull {
                it.type.length
            }
            ?: typesByRid.firstOrNull())?.type
    }
}
