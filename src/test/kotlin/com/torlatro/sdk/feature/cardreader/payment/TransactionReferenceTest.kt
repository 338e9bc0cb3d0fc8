/*
 * Packs a TransactionReference into a JSON object and parses it back with fromJSON, checking that
 * the id and the data survive. It also checks the limits the Builder enforces on id length, data
 * size and reserved keys.
 */
package com.torlatro.sdk.feature.cardreader.payment

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransactionReferenceTest {

    @Test
    fun `a reference is packed into REFERENCES and read back from a reply`() {
        val reference = TransactionReference.Builder("order-17").addData("table", "4").build()
        // packToObject writes into the object it is given; gratuityAmount is put at the top level
        // only afterwards, yet fromJSON still reads it back as reference data, as the string
        // "150".
        val packed = JSONObject().apply { reference.packToObject(this) }
        packed.put("gratuityAmount", 150)

        // Parsing from toString() rather than reusing the same object means only what was
        // serialized is read back.
        val back = TransactionReference.fromJSON(JSONObject(packed.toString()))

        assertEquals("order-17", back.id)
        assertEquals("4", back["table"])
        assertEquals("150", back["gratuityAmount"])
        // JSON holding only data yields a null id rather than an exception.
        assertNull(TransactionReference.fromJSON(JSONObject("""{"table":"4"}""")).id)
    }

    @Test
    fun `the builder keeps the id and data limits and the reserved keys`() {
        // 128 characters is the longest id accepted; one more fails.
        TransactionReference.Builder("x".repeat(128)).build()
        assertThrows(IllegalArgumentException::class.java) { TransactionReference.Builder("x".repeat(129)).build() }
        // No build() is called here, so the reserved key is refused by addData itself.
        assertThrows(IllegalArgumentException::class.java) { TransactionReference.Builder("a").addData("gratuityAmount", "1") }
        assertThrows(IllegalArgumentException::class.java) {
            // A 4096-character value is over the data limit.
            TransactionReference.Builder("a").addData("note", "y".repeat(4096)).build()
        }
    }
}
