/*
 * Declares a factory that builds view models by class, plus a companion builder that wires it to a
 * card reader feature and the main events loop.
 */
package com.torlatro.sdk.feature.cardreader.models

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

internal interface ViewModelsFactory {
    fun <T : ViewModel<*, *>> create(modelClass: Class<T>): T

    companion object {
        fun create(cardReaderFeature: CardReaderFeature): ViewModelsFactory {
            return ViewModelsFactoryImpl(cardReaderFeature, EventsLoop.main)
        }
    }
}
