package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent

internal interface DatecsReader: Reader {

    /**
     * Only classes that extend State() fall under an exhaustive when over State.
     * FetchingBatteryStats, FetchingCardPresenceStats and WaitingForGratuity are nested here but
     * do not extend it, so such a when never sees them.
     */
    sealed class State : ReaderState {

        /**
         * Only info is an override of ReaderState.Configuring. configuration and stats are plain
         * properties that this step carries forward.
         */
        class FetchingBatteryStats(override val info: CardReaderInfo, val configuration: ReaderConfiguration, val stats: CardReaderStats) :
            ReaderState.Configuring {

            override fun toString() = "FetchingBatteryStats"

        }

        /**
         * Same shape as FetchingBatteryStats: outside State, with configuration and stats carried
         * as plain properties.
         */
        class FetchingCardPresenceStats(
            override val info: CardReaderInfo,
            val configuration: ReaderConfiguration,
            val stats: CardReaderStats
        ) : ReaderState.Configuring {

            override fun toString() = "FetchingCardPresenceStats"

        }

        class Configured(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), ReaderState.Configured {

            override fun toString() = "Configured"

        }

        /**
         * Intermediate state when we have confirmed that reader is entering ready state
         */
        class SwitchingToReady(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null
        ) : State(), ReaderState.Ready {

            /**
             * Shares ReaderState.Ready with Ready but is not a
             * TransactionReaderStates.ReadyForTransaction. message and the optional readerPrompt
             * exist only on this intermediate step.
             */
            override fun toString() = "SwitchingToReady"
        }

        /**
         * Reader is ready to proceed with payment
         */
        class Ready(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), ReaderState.Ready, TransactionReaderStates.ReadyForTransaction {

            override fun toString() = "Ready"
        }

        /**
         * Intermediate state when we have confirmed that reader is waiting for amount
         */
        class SwitchingToWaitingForAmount(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null
        ) : State(), ReaderState.WaitingForAmount {

            /**
             * Shares ReaderState.WaitingForAmount with WaitingForAmount but, unlike it, is not a
             * ReadyForTransaction.
             */
            override fun toString() = "SwitchingToWaitingForAmount"
        }

        /**
         * Reader is waiting for payment amount
         */
        class WaitingForAmount(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), ReaderState.WaitingForAmount, TransactionReaderStates.ReadyForTransaction {

            override fun toString() = "WaitingForAmount"
        }

        /**
         * Intermediate state when we have confirmed that reader is updating
         */
        class SwitchingToUpdating(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null
        ) : State(), ReaderState.Updating {

            /**
             * This is a ReaderState.Updating, not an UpdateReaderStates.Started, and it is not a
             * ReadyForTransaction.
             */
            override fun toString() = "SwitchingToUpdating"
        }

        /**
         * UpdateStarted, UpdateBatch, UpdateBatching and UpdateFailed are all ReadyForTransaction
         * as well. The three rebooting states below are not.
         */
        class UpdateStarted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), UpdateReaderStates.Started, TransactionReaderStates.ReadyForTransaction {

            /**
             * The update states print stats.updateStatus so logs show progress. Every other state
             * prints a fixed name, so info and configuration never reach the string.
             */
            override fun toString() = "UpdateStarted [${stats.updateStatus}]"
        }

        class UpdateBatch(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), UpdateReaderStates.Started, TransactionReaderStates.ReadyForTransaction {

            override fun toString() = "UpdateBatch [${stats.updateStatus}]"
        }

        /**
         * This is the only update state that can hold a transaction. It defaults to null when none
         * is carried through batching.
         */
        class UpdateBatching(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val command: ParametrisedCommand.Builder,
            val transaction: TransactionInfo? = null
        ) : State(), UpdateReaderStates.Started, TransactionReaderStates.ReadyForTransaction {

            override fun toString() = "UpdateBatching [${stats.updateStatus}]"
        }

        /**
         * Stays a ReadyForTransaction even after failing, and exposes the cause as an
         * UpdateReaderError.
         */
        class UpdateFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val error: UpdateReaderError
        ) : State(), UpdateReaderStates.Failed, TransactionReaderStates.ReadyForTransaction {

            override fun toString() = "UpdateFailed [${stats.updateStatus}]"
        }

        /**
         * UpdateRebooting, UpdateApplying and UpdateReconnecting all share
         * UpdateReaderStates.Rebooting. Of the three, only UpdateRebooting keeps a command
         * builder.
         */
        class UpdateRebooting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val command: ParametrisedCommand.Builder
        ) : State(), UpdateReaderStates.Rebooting {

            override fun toString() = "UpdateRebooting"
        }

        class UpdateApplying(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), UpdateReaderStates.Rebooting {

            override fun toString() = "UpdateApplying"
        }

        class UpdateReconnecting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration
        ) : State(), UpdateReaderStates.Rebooting {

            override fun toString() = "UpdateReconnecting"
        }

        class TransactionStarted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo
        ) : State(), TransactionReaderStates.TransactionStarted {

            override fun toString() = "TransactionStarted"

        }

        /**
         * Implements the base TransactionReaderStates rather than one of its sub-states. mode and
         * configs have the types that SelectingAccessibilityMode overrides, so they can be passed
         * on unchanged.
         */
        class TransactionStoppingToSelectAccessibilityMode(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val mode: AccessibilityModeType,
            val configs: List<AccessibilityModeConfig>
        ) : State(), TransactionReaderStates {
            override fun toString() = "TransactionStoppingToSelectAccessibilityMode"
        }

        class SelectingAccessibilityMode(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val mode: AccessibilityModeType,
            override val configs: List<AccessibilityModeConfig>
        ) : State(), TransactionReaderStates.SelectingAccessibilityMode {
            override fun toString() = "SelectingAccessibilityMode"
        }

        /**
         * Implements GratuityManager.State.WaitingForGratuity instead of extending State. It keeps
         * the CroneCommand next to the gratuity limits, and tippingEvent stays null unless one is
         * supplied.
         */
        class WaitingForGratuity(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            val command: CroneCommand,
            override val tippingEvent: TippingEvent? = null
        ) : GratuityManager.State.WaitingForGratuity {

            override fun toString() = "WaitingForGratuity"
        }
    }
}
