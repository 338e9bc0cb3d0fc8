/*
 * Registers a Touch V1 terminal with the readers manager whenever its state is empty or lists
 * readers without one of model DatecsTouchV1; every other state is ignored.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

internal class ReadersManagerObserver(val info: DatecsReaderTouchV1Info, val readersManager: ReadersManager, val factory: () -> Reader) : StateObserver<ReadersManager.State> {

    override fun onNext(value: ReadersManager.State) {
        when (value) {
            is ReadersManager.State.HasReaders -> {
                // Any existing reader of this model stops the save, so the terminal is not
                // registered twice.
                if (value.readers.any { it.info.model == ReaderModel.DatecsTouchV1 }) return
            }
            is ReadersManager.State.Empty -> {
            }
            else -> return
        }

        val model = CardReaderInfo(
            ReaderModel.DatecsTouchV1,
            info.name,
            ReaderColor.Unknown,
            "",
            ReaderCapabilities(false, true, true, true, false),
            ReaderSoftwareInfo(0L, "", "")
        )

        // factory is called on each save, so every registration gets a fresh Reader, stored under
        // info.tag.
        readersManager.action(ReadersManager.Action.Save(info.tag, model, factory()))
    }
}
