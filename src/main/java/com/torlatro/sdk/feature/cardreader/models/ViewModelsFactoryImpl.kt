/*
 * Builds view models by matching the requested class exactly against two known classes. Each is
 * constructed from a manager taken from the card reader feature. The settings model also gets the
 * events loop.
 */
package com.torlatro.sdk.feature.cardreader.models

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

internal class ViewModelsFactoryImpl(
    private val cardReaderFeature: CardReaderFeature,
    private val eventsLoop: EventsLoop
) : ViewModelsFactory {
    /**
     * The unchecked cast to T holds because each branch returns an instance of the class it
     * matched.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel<*, *>> create(modelClass: Class<T>): T {
        // when compares Class objects by equality, so a subclass of a known class is not matched,
        // falls to else and throws IllegalArgumentException.
        return when (modelClass) {
            PaymentViewModel::class.java ->
                PaymentViewModel.create(cardReaderFeature.transactionsManager)

            ReadersSettingsViewModel::class.java ->
                ReadersSettingsViewModel(cardReaderFeature.pairingManager, eventsLoop = eventsLoop)

            else -> throw IllegalArgumentException("Unknown view ViewModel class ${modelClass.simpleName}")
        } as T
    }
}
