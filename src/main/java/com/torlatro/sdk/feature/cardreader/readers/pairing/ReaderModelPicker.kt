/*
 * Defines the contract for choosing which reader model to pair. Callers send Actions through
 * action and observe a state holder whose value is one of Initial, Loading, SelectModel, Done or
 * Failed. The companion create wires up the implementation with a supported-models filter, the
 * user configuration state and one scanner for each of DatecsV2 and DatecsV3. All of these share
 * the same events loop and scanner factory.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal interface ReaderModelPicker {

    /**
     * The fully qualified holder type keeps it apart from the nested State class declared below.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class State {
        object Initial : State() {
            override fun toString(): String = "Initial"
        }

        object Loading : State() {
            override fun toString(): String = "Loading"
        }

        class SelectModel(val availableModels: List<AvailableModel>) : State() {
            /**
             * Only the count is printed, so three models show as "SelectModel[3]".
             */
            override fun toString(): String = "SelectModel[${availableModels.size}]"
        }

        class Done(
            val model: ReaderModel,
            val selectionSkipped: Boolean,
        ) : State() {
            override fun toString(): String = "Done[${model}]"
        }

        class Failed(val error: Error) : State() {
            override fun toString() = "Failed[${error}]"
        }
    }

    fun action(action: Action)

    companion object {
        internal fun create(
            userConfig: com.torlatro.sdk.commons.state.State<UserConfig?>,
            eventsLoop: EventsLoop,
            readerScannerFactory: (ReaderModel) -> ReaderScanner,
        ): ReaderModelPicker = ReaderModelPickerImpl(
            eventsLoop = eventsLoop,
            supportedModelsProvider = {
                PAIRING_SUPPORTED_MODELS.filter { readerModel ->
                    any { identifier ->
                        readerModel.hasIdentifier(identifier)
                    }
                }
            },
            userConfig = userConfig,
            scanners = listOf(
                ReaderModelPickerScannerImpl(
                    readerModel = ReaderModel.DatecsV2,
                    eventsLoop = eventsLoop,
                    readerScannerFactory = readerScannerFactory
                ),
                ReaderModelPickerScannerImpl(
                    readerModel = ReaderModel.DatecsV3,
                    eventsLoop = eventsLoop,
                    readerScannerFactory = readerScannerFactory
                ),
            )
        )
    }

    sealed class Action {
        object Start : Action() {
            override fun toString(): String = "Start"
        }

        object Stop : Action() {
            override fun toString(): String = "Stop"
        }

        class Select(val model: ReaderModel) : Action() {
            override fun toString(): String = "Select[$model]"
        }

        /**
         * Internal actions carry results such as a missing user config, the model list or detected
         * devices, and are kept apart from the public Start, Stop and Select.
         */
        sealed class Internal : Action() {
            object NoUserConfig : Internal() {
                override fun toString(): String = "NoUserConfig"
            }

            object NoAvailableModels : Internal() {
                override fun toString(): String = "NoAvailableModels"
            }

            class AvailableModels(val availableModels: List<ReaderModel>) : Internal() {
                /**
                 * The list contents are left out of toString; Detected likewise prints only its
                 * name.
                 */
                override fun toString(): String = "AvailableModels"
            }

            class Detected(
                val readerModel: ReaderModel,
                val detected: List<Device>,
            ) : Internal() {
                override fun toString(): String = "Detected"
            }
        }
    }

    /**
     * These values reach callers through State.Failed.
     */
    enum class Error {
        Cancelled,
        NoAvailableModel,
        NotAuthenticated,
    }
}
