package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class DatecsReaderV2(
   private val name: String,
   private val readerTransportRepository: ReaderTransportRepository,
   private var serialNumber: String,
   private var scope: CoroutineScope,
) : DatecsReader, MultiTransportReader {

   // Internal state
   private var previousTransportType: TransportType? = null

   /**
    * Private: update internal transport state from repository.
    * Reactive stream drives the activeTransportType flow.
    */
   private fun updateTransportState() {
      // Each call starts another collector in scope that runs until scope is cancelled.
      readerTransportRepository.readerTransportTypeState(name)
         .onEach { transportType ->
            previousTransportType = activeTransportType.value
            activeTransportType.value = transportType
         }
         .launchIn(scope)
   }

   /*
    * Private: asks the repository to wake the reader with this serial number.
    * The wakeup chain itself is not passed on.
    */
   private fun wakeUpReader(wakeupChain: ByteArray) {
      // This returns at once and the repository call runs later in scope, so the reader need not
      // be awake on return.
      scope.launch {
         readerTransportRepository.wakeUpReader(serialNumber)
      }
   }
}
