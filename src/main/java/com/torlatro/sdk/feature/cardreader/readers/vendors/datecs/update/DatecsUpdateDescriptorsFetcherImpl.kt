/*
 * Watches the state of each registered Datecs-family reader and drives the fetch phase of a
 * software update from it. A caller registers a reader under a tag. A ReaderStateObserver is
 * created and stored in the tag map under the lock, and is then subscribed to the reader's state
 * on the events loop. On a Fetch state the observer reports up to date, fails, or starts a Batch
 * with the SOFTWARE_UPDATE commands. Each Batch state then runs the next command until every
 * command has a result, and the results are then handed on as a Preparing status. forget removes
 * the tag and unsubscribes.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.network.ReaderServiceUrlRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher.Command
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher.State

internal class DatecsUpdateDescriptorsFetcherImpl(
  private val networkModule: NetworkModule,
  private val translations: Translations,
  private val eventsLoop: EventsLoop,
  private val updateDebugger: UpdateDebugger,
  private val readerServiceUrlRepository: ReaderServiceUrlRepository
) : DatecsUpdateDescriptorsFetcher {

  /**
   * Maps each tag to its observer. Both register and forget guard it with this instance's monitor.
   */
  private val observers = LinkedHashMap<String, ReaderStateObserver>()

  override fun forget(tag: String) {
    // The entry is removed under the lock, but unregister runs after the lock is released. An
    // unknown tag yields null, so nothing is unregistered.
    synchronized(this) { observers.remove(tag) }?.unregister()
  }

  override fun register(tag: String, model: ReaderModel, reader: Reader) {
    // Readers of any other model are silently ignored: no observer is created and no error is
    // raised.
    if (model == ReaderModel.DatecsV3 ||
      model == ReaderModel.DatecsV1 ||
      model == ReaderModel.DatecsV2 ||
      model == ReaderModel.DatecsTouchV1 ||
      model == ReaderModel.DatecsTerminal2
    ) {
      synchronized(this) {
        // Registering the same tag twice without a forget in between is treated as a programming
        // error.
        if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
        // The observer is built and stored inside the lock, but it subscribes to reader state only
        // after the lock is left. From then on its callbacks arrive on the events loop.
        ReaderStateObserver(
          networkModule = networkModule,
          reader = reader,
          translations = translations,
          updateDebugger = updateDebugger,
          readerServiceUrlRepository = readerServiceUrlRepository
        ).also {
          observers.put(tag, it)
        }
      }.register(eventsLoop)
    }
  }

  /**
   * Observes a single reader. It reacts only to Fetch and Batch states and answers each by sending
   * one command back to the same reader.
   */
  internal class ReaderStateObserver(
    private val networkModule: NetworkModule,
    private val reader: Reader,
    private val translations: Translations,
    private val updateDebugger: UpdateDebugger,
    private val readerServiceUrlRepository: ReaderServiceUrlRepository
  ) :
    StateObserver<ReaderState> {

    fun register(eventsLoop: EventsLoop) {
      reader.state.addObserver(this, eventsLoop)
    }

    fun unregister() {
      reader.state.removeObserver(this)
    }

    override fun onNext(state: ReaderState) {
      if (state is State.Fetch) {
        onFetch(state)
      } else if (state is State.Batch) {
        onBatch(state)
      }
    }

    private fun onFetch(state: State.Fetch) {
      // The debugger switch overrides everything else. Otherwise only the Available and Necessary
      // update states go on to a fetch.
      if (updateDebugger.forceUpToDate() || (
        state.configuration.softwareUpdate != ReaderSoftwareUpdate.Available &&
          state.configuration.softwareUpdate != ReaderSoftwareUpdate.Necessary
        )
      ) {
        reader.command(Command.Done(ReaderUpdateStatus.UpToDate))
        return
      }

      // A missing key and an empty command list both end in the same EmptySoftwareUpdateCommand
      // failure.
      val swUpdate = state.configuration.namedCommands["SOFTWARE_UPDATE"]

      if (swUpdate == null || swUpdate.commands.isEmpty()) {
        Log.readerUpdater.e("Missing software update named command")
        reader.command(
          Command.Failed(
            ReaderConfigurator.Error.EmptySoftwareUpdateCommand,
            translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
          )
        )
        return
      }

      // A null context fails with EmptyContext instead of starting the batch.
      swUpdate.context?.also {
        reader.command(Command.Batch(it, swUpdate.commands))
      } ?: run {
        reader.command(
          Command.Failed(
            ReaderConfigurator.Error.EmptyContext,
            translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
          )
        )
      }
    }

    private fun onBatch(state: State.Batch) {
      // The number of results so far is the index of the next command. With 3 commands and 1
      // result, command 1 runs next; with 3 results the reset step follows. This relies on one
      // Batch state arriving per completed command.
      if (state.results.size < state.commands.size) {
        val index = state.results.size
        // Every batch entry must be a ParametrisedCommand, because this cast throws for any other
        // type.
        reader.command(Command.RunCommand((state.commands[index] as ParametrisedCommand).builder()))
      } else {
        val resetDevice = state.configuration.namedCommands["RESET_DEVICE"]
        if (resetDevice == null || resetDevice.commands.isEmpty()) {
          Log.readerUpdater.e("Missing reset device named command")

          reader.command(
            Command.Failed(
              ReaderConfigurator.Error.EmptyResetDeviceCommand,
              translations.translate(LocaleSource.Account, R.string.reader_configuration_failed)
            )
          )
          return
        }

        // More than one reset command raises an AssertionError instead of sending a Failed
        // command.
        if (resetDevice.commands.size > 1) {
          throw AssertionError("Enforced by backend that reset named command will always be only one command")
        }

        // Each completed batch creates a new client for the configuration service URL in payment
        // scope. The client travels to the updater inside the update context.
        val networkClient: NetworkClient = networkModule.createNetworkClient(
          readerServiceUrlRepository.configurationService(),
          Scope.Payment
        )

        reader.command(
          Command.Done(
            DatecsSoftwareUpdater.Status.Preparing(
              state.results,
              DatecsSoftwareUpdater.UpdateContext(state.configuration.timestamp, state.context, resetDevice.commands[0], networkClient)
            )
          )
        )
      }
    }
  }
}
