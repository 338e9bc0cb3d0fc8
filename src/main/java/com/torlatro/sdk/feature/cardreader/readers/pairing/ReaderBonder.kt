/*
 * Defines the bonding contract: a caller sends Actions to a bonder and watches its State, which
 * ends in Done with a tag and reader info or in Failed with an Error. The companion's create picks
 * the vendor implementation from the ReaderModel. The V3 and V2 bonders get one transport
 * repository, the shared EventsLoop.readers and a lambda that builds the matching reader only when
 * the bonder calls it. V1 instead wraps a Bluetooth peripheral directly. Two models have no bonder
 * and throw.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlinx.coroutines.Dispatchers

internal interface ReaderBonder {
    /**
     * Fully qualified because the nested State class below would otherwise shadow the commons
     * State type.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    enum class Error {
        Cancelled,
        Failed,
        TransportError,
        InvalidHardware,
        CodeRejected,
        ConfirmCodeTimeout,
        InvalidPublicKey,
        InvalidNonce,
        NoEncryption,
    }

    sealed class State {
        /**
         * Initial and Connecting do not override toString, so they print the default object form
         * with a hash, unlike the other states.
         */
        object Initial : State()
        object Connecting : State()

        /**
         * toString leaves out the code, so ConfirmCode(1234) logs as just "ConfirmCode" and the
         * code stays out of log text.
         */
        class ConfirmCode(
            val code: Int
        ) : State() {
            override fun toString() = "ConfirmCode"
        }

        class ConfirmCodeOnReader(
            val code: Int
        ) : State() {
            override fun toString() = "ConfirmCodeOnReader"
        }

        object AdvertisingStopNeeded : State() {
            override fun toString() = "AdvertisingStopNeeded"
        }

        object Finalizing : State() {
            override fun toString() = "Finalizing"
        }

        /**
         * toString omits tag and info, so a finished bonding logs only as "Done".
         */
        class Done(
            val tag: String,
            val info: CardReaderInfo,
        ) : State() {
            override fun toString() = "Done"
        }

        /**
         * Only this state puts its payload in the text: Failed(Error.CodeRejected) prints
         * "Failed[CodeRejected]".
         */
        class Failed(
            val error: Error
        ) : State() {
            override fun toString() = "Failed[$error]"
        }
    }

    sealed class Action {
        object Start : Action() {
            override fun toString() = "Start"
        }

        object Stop : Action() {
            override fun toString() = "Stop"
        }

        object ConfirmCode : Action() {
            override fun toString() = "ConfirmCode"
        }

        object ContinueBonding : Action() {
            override fun toString() = "ContinueBonding"
        }
    }

    companion object {
        /**
         * The when is an expression returning ReaderBonder, so it must cover every ReaderModel;
         * adding a model requires a branch here.
         */
        internal fun create(
            context: Context,
            bluetooth: Bluetooth,
            manager: ReadersManager,
            keyStorage: EncryptionKeysStorage,
            model: ReaderModel,
            name: String,
            address: String,
            color: ReaderColor,
            userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?>,
            usbManager: UsbManager,
            transactionsManager: TransactionsManager,
        ): ReaderBonder = when (model) {
            ReaderModel.DatecsV3 -> {
                // One repository instance goes both to the reader built by the factory and to the
                // bonder, so both work over the same transport state.
                val transportRepository = ReaderTransportRepository.create(context)
                val usbFeatureManager = UsbFeatureManager.create()
                val readers = EventsLoop.readers

                ReaderBonderV3(
                    readersManager = manager,
                    encryptionKeysStorage = keyStorage,
                    readers = readers,
                    bluetoothAddress = address,
                    readerFactory = {
                        DatecsReaderV3(
                            dispatcher = Dispatchers.IO,
                            name = name,
                            address = address,
                            color = color,
                            userConfigState = userConfigState,
                            readerTransportRepository = transportRepository,
                        )
                    },
                    readerTransportRepository = transportRepository,
                    usbFeatureManager = usbFeatureManager,
                )
            }
            // Unlike V3, this branch passes no repository or USB feature manager to the bonder
            // itself; only the reader receives the repository.
            ReaderModel.DatecsV2 -> {
                val transportRepository = ReaderTransportRepository.create(context)
                ReaderBonderV2(
                    readersManager = manager,
                    encryptionKeysStorage = keyStorage,
                    readers = EventsLoop.readers,
                    bluetoothAddress = address,
                    readerFactory = {
                        DatecsReaderV2(
                            dispatcher = Dispatchers.IO,
                            name = name,
                            address = address,
                            color = color,
                            userConfigState = userConfigState,
                            readerTransportRepository = transportRepository
                        )
                    }
                )
            }
            // AssertionError is an Error, not an Exception, so callers catching Exception will not
            // intercept it for these two models.
            ReaderModel.DatecsTouchV1,
            ReaderModel.DatecsTerminal2 -> throw AssertionError("Not supported reader")
            ReaderModel.DatecsV1 -> {
                // The V1 bonder gets neither key storage nor a reader factory, only Bluetooth, a
                // peripheral for the address, the name and the readers manager.
                ReaderBonderV1(bluetooth, bluetooth.peripheral(address, 1), name, manager)
            }
        }
    }
}
