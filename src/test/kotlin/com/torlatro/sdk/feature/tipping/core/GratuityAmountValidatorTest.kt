/*
 * Checks GratuityAmountValidator's limits for total and extra tip entries, and how a dotted
 * minimum reader version is packed into a number.
 */
package com.torlatro.sdk.feature.tipping.core

import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator.Result
import org.junit.Assert.assertEquals
import org.junit.Test

class GratuityAmountValidatorTest {

    private val validator = GratuityAmountValidator.create()
    private val total = GratuityRequestType.Total("1.2.0.5", true)
    private val extra = GratuityRequestType.Extra(null, false)

    @Test
    fun `a tip is checked against the amount and the maximum percentage`() {
        // Total: the entry is the new total, so the tip is the part above 1000.
        assertEquals(Result.TooLow, validator.validateGratuity(total, 999, 1000, 20))
        // An entry equal to the amount adds no tip, so the result is Skipped rather than TooLow.
        assertEquals(Result.Skipped, validator.validateGratuity(total, 1000, 1000, 20))
        // 1200 against 1000 is a tip of 200, exactly 20 percent, which is still valid; 1201 gives
        // a tip of 201, which is TooHigh.
        assertEquals(Result.Valid, validator.validateGratuity(total, 1200, 1000, 20))
        assertEquals(Result.TooHigh, validator.validateGratuity(total, 1201, 1000, 20))
        // Extra: the entry is the tip itself.
        assertEquals(Result.Valid, validator.validateGratuity(extra, 200, 1000, 20))
        assertEquals(Result.TooHigh, validator.validateGratuity(extra, 201, 1000, 20))
        // With no maximum percentage, the validator gives null instead of a result.
        assertEquals(null, validator.validateGratuity(extra, 200, 1000, null))
    }

    @Test
    fun `the minimum reader version packs like the reader's software version code`() {
        assertEquals(0x01020005L, total.minPAVersionCode)
        // A null version packs to 0.
        assertEquals(0L, extra.minPAVersionCode)
    }
}
