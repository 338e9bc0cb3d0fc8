/*
 * Stores approved and declined offline payments in an OfflinePaymentDatabase. It checks lookup by
 * transaction id, the total amount, the oldest unattempted time, forward-attempt counting, and
 * deletion by expiry time.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline

import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredDeclinedPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflinePaymentStorageTest {

    @Test
    fun storedPaymentsRoundTripAndExpireOnlyAfterTheirExpiryTime() {
        val db = OfflinePaymentDatabase.create(RuntimeEnvironment.getApplication())
        val approved = db.offlinePaymentStorage
        val declined = db.declinedOfflinePaymentStorage
        val session = UUID.randomUUID()
        // The asserts below read 1000 as the transaction time, 5000 as the expiry and 250 as the
        // amount.
        val a = StoredPayment("a", "user", session, "{}", 1000, 5000, 250, "{\"a\":1}")
        approved.store(a)
        approved.store(StoredPayment("b", "user", session, "{}", 2000, 9000, 100, "{}"))
        declined.store(StoredDeclinedPayment("d", 1000, 5000, "{}", session))

        assertEquals(a, approved.getByTxId("a"))
        // 250 + 100 from the two approved rows; the declined row is not counted.
        assertEquals(350L, approved.getTotalAmount())
        assertEquals(1000L, approved.getOldestTransactionTime())
        // After a forward attempt, a no longer counts as unattempted, so the oldest time becomes
        // b's 2000 and only b is left unattempted.
        approved.bumpForwardAttempts("a")
        assertEquals(2000L, approved.getOldestTransactionTime())
        assertEquals(1, approved.getTotalCountUnattempted())
        // A declined row starts with zero attempts.
        assertEquals(listOf("d" to 0), declined.getStoredPaymentItems().map { it.localTransactionId to it.attempts })
        assertEquals(session, declined.getByTxId("d")?.paymentSessionId)

        // Retention: a row expiring at 5000 is kept at 5000 and deleted from 5001 on.
        assertEquals(0, approved.deleteAllExpired(5000))
        // getAllExpired only lists rows: a's expiry of 5000 is below 5001, while b's 9000 is not.
        assertEquals(listOf("a"), approved.getAllExpired(5001).map { it.localTransactionId })
        assertEquals(1, approved.deleteAllExpired(5001))
        // The declined row also expires at 5000, so it goes at the same cutoff.
        assertEquals(1, declined.deleteAllExpired(5001))
        assertEquals(listOf("b"), approved.getAll().map { it.localTransactionId })
        assertEquals(emptyList<StoredDeclinedPayment>(), declined.getAll())
    }
}
