/*
 * Stands in for the touch reader manager on hardware that lacks the pinpad. Creating a reader
 * fails, `inject` registers nothing, and the accessibility manager, its delegate and the factory
 * are objects that do nothing. Code that holds the manager interface can therefore still read
 * these members without a null check.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.TransactionAccessibilityFactory
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

internal class DatecsReaderTouchV1ManagerNotSupportedHardImpl(
    override val info: DatecsReaderTouchV1Info
) : DatecsReaderTouchV1Manager {
    /**
     * This always throws `AssertionError`, which is an `Error`, so a caller that catches only
     * `Exception` will not stop it.
     */
    override fun createReader(): Reader {
        throw AssertionError("Bluepad is not support in this hardware")
    }

    /**
     * No readers-manager observer is added here, so the readers manager never reaches
     * `createReader` through this manager.
     */
    override fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager) {

    }

    override val accessibilityManager: PaymentsAccessibilityManager = object : PaymentsAccessibilityManager {
        override fun inject(transactions: TransactionsManager) = Unit
        override val delegate: PaymentsAccessibilityDelegate = object : PaymentsAccessibilityDelegate {
            override fun say(id: Long, message: CharSequence) = Unit
            override fun silent(id: Long) = Unit
            override fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?) = Unit
            override fun formatNumber(number: Long): String = ""
        }
    }
    override val transactionAccessibilityFactory: TransactionAccessibilityFactory = object : TransactionAccessibilityFactory {
        // Transactions therefore start with accessibility not requested.
        override fun initialAccessibilityConfig(): AccessibilityMode = AccessibilityMode.NotRequested
    }
}
