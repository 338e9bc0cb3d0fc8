/*
 * Runs a Datecs card reader's software update by reacting to reader state changes and sending
 * commands back to the reader. register keeps one ReaderStateObserver per tag, and only for the
 * listed Datecs models. Each observer listens on the events loop and handles four update states.
 * In the started state it either reuses stored update commands whose hash matches the session, or
 * fetches them over the network and stores them before a restart. Batch commands then run one at a
 * time, chosen by the count of results so far, and the finalize command moves the reader to
 * rebooting, where a timeout is scheduled and the results are reported.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.storage.Update
import com.torlatro.sdk.feature.cardreader.readers.storage.UpdateStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.concurrent.TimeUnit

class DatecsSoftwareUpdaterImpl(
    private val storage: UpdateStorage,
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val locationInfo: LocationInfo,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {
    
    /**
     * Holds one observer per reader tag; it is read and written only inside synchronized(this) in
     * register and forget.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()
    
    override fun forget(tag: String) {
        // Only the map removal is locked, so removeObserver runs without holding this object's
        // monitor; an unknown tag does nothing.
        val observer = synchronized(this) {
            observers.remove(tag)
        }
        observer?.unregister()
    }
    
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val supportedModels = listOf(
            ReaderModel.DatecsTerminal2,
            ReaderModel.DatecsV1,
            ReaderModel.DatecsV2,
            ReaderModel.DatecsV3,
            ReaderModel.DatecsTouchV1,
        )
        
        // Any other model gets no observer, so a later forget for its tag finds nothing and does
        // nothing.
        if (model !in supportedModels) {
            return
        }
        
        val observer = synchronized(this) {
            // Registering the same tag twice throws, so forget must come first.
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            
            ReaderStateObserver(
                tag,
                reader,
                storage,
                networkModule,
                appInfo,
                platformInfo,
                locationInfo,
                eventsLoop
            ).also {
                observers[tag] = it
            }
        }
        // Observing starts only after the entry is in the map and the lock is released.
        observer.register()
    }
    
    class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val storage: UpdateStorage,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platformInfo: PlatformInfo,
        private val locationInfo: LocationInfo,
        private val eventsLoop: EventsLoop,
    ) {
        private val logger = Log.readerUpdater[tag]
        
        /**
         * The tag suffix lets each reader schedule and cancel its reboot timeout and batch delay
         * on the shared events loop without clashing with other readers.
         */
        private val rebootTask = REBOOT_TIMEOUT_TASK + tag
        private val batchDelayTask = DELAY_TIMEOUT_TASK + tag
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(value: ReaderState) {
                // All other states are ignored; callbacks arrive on eventsLoop because register
                // passes it to addObserver.
                when (value) {
                    is DatecsReader.State.UpdateStarted -> onStarted(value)
                    is DatecsReader.State.UpdateBatch -> onBatch(value)
                    is DatecsReader.State.UpdateRebooting -> onRebooting(value)
                    is DatecsReader.State.UpdateApplying -> onApplying(value)
                    else -> Unit
                }
            }
        }
        
        private fun onApplying(value: DatecsReader.State.UpdateApplying) {
            // Once the update is being applied, the reader is told to reconnect.
            reader.command(DatecsSoftwareUpdater.Command.Reconnect)
        }
        
        private fun onBatch(value: DatecsReader.State.UpdateBatch) {
            when (val status = value.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    // The count of collected results is the index of the next command. For
                    // example, with 3 commands and 2 results commands[2] runs next, and with 3
                    // results the finalize branch is taken instead.
                    val n = status.results.size
                    if (n < status.commands.size) {
                        // This cast throws ClassCastException if a batch command is not a
                        // ParametrisedCommand.
                        val command = status.commands[n] as ParametrisedCommand
                        val request: ParametrisedCommand.Builder = command.builder()
                        
                        when (value.info.model) {
                            // DatecsV2 gets the next batch command after a delay
                            ReaderModel.DatecsV2 -> {
                                // Cancelling first means that if batch states arrive faster than
                                // 750 ms, only the latest pending command for this reader is sent.
                                eventsLoop.cancel(batchDelayTask)
                                eventsLoop.schedule(batchDelayTask, DELAY_TIMEOUT_MS, TimeUnit.MILLISECONDS) {
                                    reader.command(
                                        DatecsSoftwareUpdater.Command.RunCommand(request)
                                    )
                                }
                            }
                            else -> {
                                reader.command(
                                    DatecsSoftwareUpdater.Command.RunCommand(request)
                                )
                            }
                        }
                    } else {
                        // Every command has a result, so the finalize builder goes with
                        // SetRebooting and onRebooting handles the rest.
                        val request = status.context.finalizeCommand.builder()
                        
                        reader.command(DatecsSoftwareUpdater.Command.SetRebooting(request))
                    }
                }
                else -> throw AssertionError("Not expected status [$status] for current state $value")
            }
        }
        
        private fun onInProgress() {
            reader.command(DatecsSoftwareUpdater.Command.SetBatch)
        }
        
        private fun onPreparing(value: DatecsReader.State.UpdateStarted, status: DatecsSoftwareUpdater.Status.Preparing) {
            // The session's string form is the key that a stored update's hash must equal before
            // the update is reused.
            val sessionKey = status.context.session.toString()
            
            val update: Update? = storage.get(tag)
            // When the hash matches, the stored commands are replayed. The new context keeps this
            // session, finalize command and network client but takes its context from storage.
            if (update != null && update.hash == sessionKey) {
                val context = DatecsSoftwareUpdater.UpdateContext(
                    session = status.context.session,
                    context = update.context,
                    finalizeCommand = status.context.finalizeCommand,
                    networkClient = status.context.networkClient
                )
                
                reader.command(DatecsSoftwareUpdater.Command.SetInProgress(update.commands, context))
            } else {
                // With no matching stored update and no connection, the update fails at once with
                // NetworkError instead of sending a request.
                if (networkModule.connection is Connection.Disconnected) {
                    reader.command(DatecsSoftwareUpdater.Command.SetFailed(UpdateReaderError.NetworkError))
                } else {
                    // On success, FetchCallback leads to onRequestSucceed, which stores the update
                    // and restarts, so the next started state can take the stored path above.
                    sendRequest(
                        status.context.networkClient,
                        UpdateRequest.Factory.create(appInfo, platformInfo)
                            .context(status.context.context)
                            .responses(status.responses)
                            .protocolState("RESPONSE_FROM_READER")
                            .serial(value.info.serial),
                        FetchCallback(logger, ::onRequestSucceed, ::onRequestFailed, sessionKey)
                    )
                }
            }
        }
        
        private fun onRebooting(value: DatecsReader.State.UpdateRebooting) {
            when (val status = value.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    // Unless it is cancelled elsewhere, RebootTimeout is sent 120 seconds after
                    // the rebooting state.
                    eventsLoop.schedule(rebootTask, REBOOT_TIMEOUT_SEC, TimeUnit.SECONDS) {
                        reader.command(DatecsSoftwareUpdater.Command.RebootTimeout)
                    }
                    
                    // Results are reported only when connected, and ReportCallback takes only the
                    // logger, so the reboot continues whether or not the report gets through.
                    if (networkModule.connection !is Connection.Disconnected) {
                        sendRequest(
                            status.context.networkClient,
                            UpdateRequest.Factory.create(appInfo, platformInfo)
                                .context(status.context.context)
                                .responses(status.results)
                                .protocolState("RESPONSE_FROM_READER")
                                .serial(value.info.serial),
                            ReportCallback(logger)
                        )
                    }
                }
                else -> throw AssertionError("Not expected status [$status] for current state $value")
            }
        }
        
        private fun onRequestFailed(error: UpdateReaderError) {
            reader.command(DatecsSoftwareUpdater.Command.SetFailed(error))
        }
        
        private fun onRequestSucceed(update: Update) {
            // The update is stored before Restart so that the restarted flow finds it by this tag.
            storage.store(tag, update)
            reader.command(DatecsSoftwareUpdater.Command.Restart)
        }
        
        private fun onStarted(value: DatecsReader.State.UpdateStarted) {
            // Preparing and InProgress return from inside the when, so only other statuses reach
            // the throw below.
            val error = when (val status = value.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.Preparing -> return onPreparing(value, status)
                
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    return onInProgress()
                }
                
                else -> AssertionError("Not expected status [$status] for current state $value")
            }
            
            throw error
        }
        
        private fun sendRequest(networkClient: NetworkClient, requestBody: UpdateRequest, callback: NetworkClient.Callback) {
            // The built body is posted to the relative update path, and the callback decides what
            // the reader is told next.
            networkClient.request(URL_DATECS_PAYMENT_UPDATE, requestBody.build(), callback)
        }
        
        fun register() {
            // Registers on eventsLoop, the same loop that runs the delay and reboot tasks, so
            // state handling and scheduled commands share one loop.
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }
        
        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }
}
