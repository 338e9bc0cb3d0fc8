/*
 * Publishes an observable list of paired card readers for the headless API, built from a readers
 * info loader supplied by the pairing manager. The loader is created lazily by the first observe
 * or forget call. Its states arrive in onNext on the main events loop and become either an active
 * PairedReaders value or INACTIVE after a failure, published through one StateFlow. A connected
 * reader's transport can change, so each update starts a coroutine on the manager thread that
 * rebuilds the list whenever any reader's transport type emits. The loader reference, the current
 * update job and the flow value form the state shared between these paths.
 */
package com.torlatro.sdk.feature.cardreader.readers.headless

import android.util.Log

import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderConfigurationState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReadersInfoLoader
import com.torlatro.sdk.headless.readers.BatteryInfo
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.PairedReader
import com.torlatro.sdk.headless.readers.PairedReaders
import com.torlatro.sdk.headless.readers.ReaderConnectionState
import com.torlatro.sdk.headless.readers.ReaderDisconnectionReason
import com.torlatro.sdk.headless.readers.ReaderId
import com.torlatro.sdk.headless.readers.ReaderSoftwareUpdateState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

import kotlin.coroutines.CoroutineContext

/**
 * Acts as both the observer of loader states and the coroutine scope that runs the rebuild jobs.
 */
internal class PairedHeadlessReaderManager(
    managerThread: EventsLoop,
    private val pairingManager: PairingManager,
    private val datadogUtil: DatadogUtil,
) : StateObserver<ReadersInfoLoader.State>, CoroutineScope {
    /**
     * A null value means no loader is running, either because none was created yet or because the
     * last one reported Failed and was dropped. The next observe or forget call then creates a new
     * one.
     */
    private var readersInfoLoader: ReadersInfoLoader? = null
    /**
     * Starts as INACTIVE until the loader reports its first state.
     */
    private val _pairedReaders = MutableStateFlow(PairedReaders.INACTIVE)
    /**
     * Holds only the most recent rebuild job. Each update cancels it before starting another, so
     * at most one job writes _pairedReaders at a time.
     */
    private var readersUpdateJob: Job? = null

    /**
     * Creates and starts the loader on first use, then returns a read-only view. Calling it again
     * while a loader exists reuses that loader rather than restarting it.
     */
    fun observePairedReaders(): StateFlow<PairedReaders> {
        if (readersInfoLoader == null) {
            setupReadersInfoLoader()
        }
        return _pairedReaders.asStateFlow()
    }

    /**
     * Forgetting needs a live loader, so one is created and started first if none exists. The
     * Forget action is then sent keyed by the reader's tag, and the resulting state change reaches
     * onNext like any other state.
     */
    fun forget(reader: PairedReader) {
        if (readersInfoLoader == null) {
            setupReadersInfoLoader()
        }
        readersInfoLoader?.action(ReadersInfoLoader.Action.Forget(reader.tag))
    }

    /**
     * Initial, Loading and Empty all publish an active but empty list, not INACTIVE. Only Failed
     * switches the flow to INACTIVE.
     */
    override fun onNext(state: ReadersInfoLoader.State) {
        when (state) {
            is ReadersInfoLoader.State.Initial -> updatePairedReaders(emptyList())
            is ReadersInfoLoader.State.Loading -> updatePairedReaders(emptyList())
            is ReadersInfoLoader.State.Empty -> updatePairedReaders(emptyList())
            is ReadersInfoLoader.State.Failed -> {
                // After a failure the manager stops observing this loader and forgets it, so the
                // next observe or forget call builds a fresh loader instead of reusing the failed
                // one.
                readersInfoLoader?.state?.removeObserver(this)
                updatePairedReadersInactive()
                readersInfoLoader = null
            }
            is ReadersInfoLoader.State.Readers -> updatePairedReaders(state.readers)
            is ReadersInfoLoader.State.Forgetting -> updatePairedReaders(state.readers)
            is ReadersInfoLoader.State.BluetoothDisabled -> updatePairedReaders(state.readers)
        }
        Log.d("HeadlessReaderMgr", "ReadersInfoLoader state: $state")
    }

    /**
     * Detaches from and stops any previous loader before replacing it, so an old loader cannot
     * keep pushing states into onNext. The observer is added before Start is sent, so states
     * emitted by starting are delivered on the main events loop.
     */
    private fun setupReadersInfoLoader() {
        readersInfoLoader?.state?.removeObserver(this@PairedHeadlessReaderManager)
        readersInfoLoader?.action(ReadersInfoLoader.Action.Stop)
        readersInfoLoader = pairingManager.createReaderInfoLoader().also {
            it.state.addObserver(this@PairedHeadlessReaderManager, EventsLoop.main)
            it.action(ReadersInfoLoader.Action.Start)
        }
    }

    /**
     * Builds one flow per reader from its transport-type StateFlow and merges them. Each emission,
     * whether the initial value of a StateFlow or a later change, triggers a full rebuild of the
     * list from the same readers snapshot.
     */
    private fun updatePairedReaders(readers: List<CardReaderState>) {
        // Cancels the job built for the previous readers list so that stale readers cannot
        // overwrite the newer list.
        readersUpdateJob?.cancel()
        // Rebuild the paired readers whenever any reader's transport type changes
        readersUpdateJob = readers.asFlow()
            .flatMapMerge { getTransportType(it).map { } }
            .onStart { emit(Unit) }
            .onEach {
                // Each rebuild reads every reader's current transport value through
                // toPairedReader. For example, if a multi-transport reader switches from Bluetooth
                // to USB, its id and connection type change together.
                val pairedReaders = PairedReaders.active(readers.map { toPairedReader(it) })
                // Because several readers emit their initial values, one update can rebuild the
                // list several times. The analytics action is therefore sent only when the rebuilt
                // value is not equal to the one already published.
                if (_pairedReaders.value != pairedReaders) {
                    pairedReaders.trackDatadogAction(datadogUtil)
                }
                _pairedReaders.value = pairedReaders
            }
            .launchIn(this@PairedHeadlessReaderManager)
    }

    /**
     * Cancels the pending rebuild job first, so that it cannot republish an active list after
     * INACTIVE is set.
     */
    private fun updatePairedReadersInactive() {
        readersUpdateJob?.cancel()
        _pairedReaders.value = PairedReaders.INACTIVE
    }

    /**
     * Only a connected MultiTransportReader has a live, changing transport. Every other case gets
     * a fixed one-value flow chosen by the integrated-reader capability (Integrated if set,
     * otherwise Bluetooth), which emits once and never changes.
     */
    private fun getTransportType(readerState: CardReaderState): StateFlow<TransportType?> = when (readerState) {
        is CardReaderState.Connected -> when (val reader = readerState.reader) {
            is MultiTransportReader -> reader.activeTransportType
            else -> MutableStateFlow(
                if (readerState.info.capabilities.isIntegratedReader) TransportType.Integrated else TransportType.Bluetooth
            )
        }
        is CardReaderState.Disconnected, is CardReaderState.Sleeping -> MutableStateFlow(
            if (readerState.info.capabilities.isIntegratedReader) TransportType.Integrated else TransportType.Bluetooth
        )
    }

    /**
     * Reads only the current value at call time. Later changes are picked up through the rebuild
     * job in updatePairedReaders.
     */
    private fun getConnectionType(readerState: CardReaderState) = toConnectionType(getTransportType(readerState).value)

    /**
     * A null transport, which only a multi-transport reader's flow can hold, maps to Unknown.
     */
    private fun toConnectionType(transportType: TransportType?): ConnectionType {
        return when (transportType) {
            TransportType.Usb -> ConnectionType.Usb
            TransportType.Dock -> ConnectionType.Dock
            TransportType.Bluetooth -> ConnectionType.Bluetooth
            TransportType.Integrated -> ConnectionType.Integrated
            null -> ConnectionType.Unknown
        }
    }

    /**
     * Assembles the public reader from the loader's reader info plus the connection, battery and
     * update state derived below, and keeps the tag so that forget can target this reader.
     */
    internal fun toPairedReader(readerState: CardReaderState): PairedReader {
        return PairedReader(
            id = createReaderId(readerState),
            state = getConnectionState(readerState),
            name = readerState.info.name,
            model = readerState.info.model.toHeadlessReaderModel(),
            color = readerState.info.color.toHeadlessReaderColor(),
            serialNumber = readerState.info.serial,
            paVersion = readerState.info.software.softwareVersionName,
            firmwareVersion = readerState.info.software.firmwareVersion,
            bluetoothVersion = readerState.info.software.bluetoothVersion,
            connectionType = getConnectionType(readerState),
            battery = getBatteryInfo(readerState),
            update = getUpdateInfo(readerState),
            tag = readerState.tag
        )
    }

    /**
     * Update progress is only meaningful for a connected reader, so any other state reports
     * Unknown. isSoftwareUpdateRequired is true only when softwareUpdate equals Necessary, and it
     * is passed into every in-progress, rebooting and failed result.
     */
    private fun getUpdateInfo(readerState: CardReaderState): ReaderSoftwareUpdateState {
        return when (readerState) {
            is CardReaderState.Connected -> {
                readerState.run {
                    val isSoftwareUpdateRequired = softwareUpdate == ReaderSoftwareUpdate.Necessary
                    when (updateState) {
                        is com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState.InProgress -> {
                            // The internal progress value is converted with toInt before being
                            // exposed.
                            ReaderSoftwareUpdateState.InProgress(
                                (updateState as com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState.InProgress).progress.toInt(),
                                isSoftwareUpdateRequired,
                            )
                        }

                        is com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState.Rebooting -> {
                            ReaderSoftwareUpdateState.Rebooting(
                                isSoftwareUpdateRequired,
                            )
                        }

                        is com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState.Failed -> {
                            (updateState as com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState.Failed).error.toApiFailure(
                                isSoftwareUpdateRequired
                            )
                        }

                        // Unknown and UpToDate carry no required flag, so isSoftwareUpdateRequired
                        // is dropped for these two states.
                        com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState.Unknown -> {
                            ReaderSoftwareUpdateState.Unknown
                        }

                        com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState.UpToDate -> {
                            ReaderSoftwareUpdateState.UpToDate
                        }
                    }
                }
            }

            else -> ReaderSoftwareUpdateState.Unknown
        }
    }

    /**
     * Battery data exists only for a connected reader with a known battery state. Otherwise the
     * result is null, not a default level.
     */
    private fun getBatteryInfo(readerState: CardReaderState): BatteryInfo? {
        return when (readerState) {
            is CardReaderState.Connected -> when (val batteryState = readerState.batteryState) {
                is ReaderBatteryState.NotCharging -> BatteryInfo(
                    batteryState.level,
                    false
                )

                is ReaderBatteryState.Charging -> BatteryInfo(
                    batteryState.level,
                    true,
                )

                // An unknown battery state gives null, just as a disconnected or sleeping reader
                // does.
                ReaderBatteryState.Unknown -> null
            }

            else -> null
        }
    }

    /**
     * Connected readers are split by configuration state, and a configuration failure carries its
     * error through. A disconnected reader's reason goes through map(), which converts a lost
     * connection's transport with the same rules as toConnectionType.
     */
    private fun getConnectionState(readerState: CardReaderState): ReaderConnectionState {
        return when (readerState) {
            is CardReaderState.Connected -> when (val configurationState = readerState.configurationState) {
                is ReaderConfigurationState.Failed -> ReaderConnectionState.Connected.ConfigurationFailed(
                    configurationState.error
                )

                is ReaderConfigurationState.Configuring -> ReaderConnectionState.Connected.Configuring
                is ReaderConfigurationState.Configured -> ReaderConnectionState.Connected.Configured
                is ReaderConfigurationState.Idle -> ReaderConnectionState.Connected.Idle
            }

            is CardReaderState.Disconnected -> ReaderConnectionState.Disconnected(readerState.reason.map())

            is CardReaderState.Sleeping -> ReaderConnectionState.Sleeping
        }
    }

    /**
     * The id is the connection-type prefix joined to the serial number. For example, a Bluetooth
     * reader with serial ABC123 gets "bluetooth-ABC123". The prefix follows the current transport,
     * so a reader that moves from Bluetooth to USB gets a different id.
     */
    private fun createReaderId(readerState: CardReaderState): ReaderId {
        return when (getConnectionType(readerState)) {
            ConnectionType.Bluetooth -> "bluetooth-${readerState.info.serial}"
            ConnectionType.Usb -> "usb-${readerState.info.serial}"
            ConnectionType.Dock -> "dock-${readerState.info.serial}"
            ConnectionType.Integrated -> "integrated-${readerState.info.serial}"
            // A null transport still yields an id, using "???" as the prefix.
            ConnectionType.Unknown -> "???-${readerState.info.serial}"
        }.let {
            ReaderId.fromString(it)
        }
    }

    /**
     * Translates each internal disconnection reason into its public counterpart. Only
     * LostConnection carries data, which is its transport converted to a connection type.
     */
    private fun com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason.map(): ReaderDisconnectionReason {
        return when (this) {
            is com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason.Initial -> ReaderDisconnectionReason.Initial
            is com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason.LostConnection -> ReaderDisconnectionReason.LostConnection(toConnectionType(type))
            is com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason.Restarting -> ReaderDisconnectionReason.Restarting
            is com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason.UnexpectedReaderState -> ReaderDisconnectionReason.UnexpectedReaderState
        }
    }

    /**
     * Rebuild jobs run on the manager thread's dispatcher under one parent Job, while loader
     * states arrive on the main events loop.
     */
    override val coroutineContext: CoroutineContext = managerThread.asDispatcher() + Job()
}

/**
 * NetworkError and AuthRequired keep their own public types. BackendError becomes ServerError with
 * the fixed code "BackendError" and its traceId. Any other error becomes ServerError whose code is
 * the error class's simple name, with no trace id. In every case isRequired is passed through
 * unchanged.
 */
internal fun UpdateReaderError.toApiFailure(isRequired: Boolean) = when (this) {
    UpdateReaderError.NetworkError -> ReaderSoftwareUpdateState.Failed.NetworkError(isRequired)
    UpdateReaderError.AuthRequired -> ReaderSoftwareUpdateState.Failed.AuthRequired(isRequired)
    is UpdateReaderError.BackendError -> ReaderSoftwareUpdateState.Failed.ServerError(errorCode = "BackendError", traceId = traceId, isRequired = isRequired)
    else -> ReaderSoftwareUpdateState.Failed.ServerError(errorCode = this::class.simpleName, isRequired = isRequired)
}
