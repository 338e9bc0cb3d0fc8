/*
 * Carries card fields kept for an online auth event and rebuilds a masked PAN from them.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt

data class OnlineAuthEventSafData(
    val aid: String? = null,
    val aidTerminal: String? = null,
    val tsi: String? = null,
    val tvr: String? = null,
    val applicationName: String?= null,
    val last4Pan: String? = null,
    val panLength: Int? = null,
    val cardType: String? = null,
    val aed: String?= null
){
    fun getMaskPan(): String? {
        if (last4Pan == null) return null
        // For example, last4Pan "1234" and panLength 16 give twelve asterisks followed by "1234".
        if (panLength == null || panLength <= 4) return last4Pan
        return "*".repeat(panLength - 4) + last4Pan
    }
}
