package com.torlatro.sdk.feature.tipping.core

/**
 * How the reader asks for a tip. [hexCode] is the GRATUITY_TYPE sent to the reader (1 extra,
 * 2 total, 3 percent). [minPAVersion] is the lowest reader software version ("1.2.0.5") that
 * supports the style; [minPAVersionCode] packs it like the reader's softwareVersionCode, one byte
 * per part, and is 0 when no minimum is known.
 */
sealed class GratuityRequestType(val hexCode: Int, val minPAVersion: String?, val allowCents: Boolean) {

    val minPAVersionCode: Long
        get() {
            val parts = minPAVersion?.split('.') ?: return 0L
            return (0 until 4).fold(0L) { code, i -> (code shl 8) or ((parts.getOrNull(i)?.trim()?.toLongOrNull() ?: 0L) and 0xFF) }
        }

    /** The customer enters the tip on top of the amount. */
    class Extra(minimumVersion: String?, allowCents: Boolean) : GratuityRequestType(1, minimumVersion, allowCents)

    /** The customer enters the new total, tip included. */
    class Total(minimumVersion: String?, allowCents: Boolean) : GratuityRequestType(2, minimumVersion, allowCents)

    /** The customer picks one of the [options] percentages. */
    class Percent(val options: List<Int>, minimumVersion: String?, allowCents: Boolean) :
        GratuityRequestType(3, minimumVersion, allowCents)

    override fun toString(): String = "${javaClass.simpleName}(minPAVersion=$minPAVersion, allowCents=$allowCents)"
}
