/*
 * Defines the refunds API. Callers send Actions, observe a State listing active and finished
 * refunds, and look up card payments by reference through a success/failure callback. The
 * companion's create builds a RefundsManagerImpl and gives it a factory. That factory makes each
 * RefundImpl from the shared network module, translations, app info, location info and the
 * platform info.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.util.UUID

interface RefundsManager {
    /**
     * Result callback with payload type T and failure reason type E.
     */
    interface Callback<T, E> {
        fun onSuccess(payload: T)
        fun onFailure(reason: E)
    }

    /**
     * Possible states for [RefundsManager]
     */
    sealed class State {

        /**
         * Sent when the RefundManager has no refund information
         */
        object Empty : State() {
            override fun toString(): String = "Empty"
        }

        /**
         * Sent when there is refund information available.
         *
         * @property active: list of active refunds
         * @property finished: list of finished refunds
         */
        class HasRefunds(val active: List<Refund>, val finished: List<Refund>) : State() {
            override fun toString(): String = "HasRefunds"
        }
    }

    sealed class Action {
        /**
         * Schedules a new refund to be started.
         */
        class ScheduleRefund(val refundInfo: RefundInfo) : Action() {
            override fun toString(): String = "ScheduleRefund[${refundInfo.reference.id}]"
        }

        /**
         * Actions the manager sends to itself. RefundFinished carries the id of a refund to move
         * from active to finished.
         */
        sealed class Internal : Action() {
            class RefundFinished(val id: UUID) : Internal()
        }
    }

    /**
     * Observable holder of the current State, which the implementation starts at Empty.
     */
    val state: com.torlatro.sdk.commons.state.State<State>
    fun action(action: Action)

    /**
     * Retrieves a card payment for the specified reference id.
     *
     * Will trigger [RefundsManager.Callback] on success or failure.
     */
    fun retrieveCardPayment(
        referenceId: String,
        callback: Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
    )

    companion object {
        fun create(
            merchantConfig: MerchantConfig,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            locationInfo: LocationInfo,
            translations: Translations,
        ): RefundsManager {
            // Each scheduled RefundInfo gets a new Refund from this factory, so RefundsManagerImpl
            // uses the Refund interface and not RefundImpl's constructor.
            val factory = { refundInfo: RefundInfo ->
                RefundImpl(
                    networkModule,
                    translations,
                    refundInfo,
                    appInfo,
                    Platform.info,
                    locationInfo
                )
            }
            return RefundsManagerImpl(merchantConfig, networkModule, translations, factory)
        }
    }
}
