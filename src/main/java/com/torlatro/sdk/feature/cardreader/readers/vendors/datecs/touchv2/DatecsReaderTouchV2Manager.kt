/*
 * Picks the reader-manager implementation at creation time: the info factory's hardware check
 * decides whether a pinpad-backed manager or an inert one is built. Callers get a manager from
 * create, then call inject to hook it into readers management, and createReader supplies Reader
 * instances.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import android.content.Context
import com.android.pinpad.PinpadManager
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.meta.Platform

internal interface DatecsReaderTouchV2Manager {
    val info: DatecsReaderTouchV2Info

    fun createReader(): Reader

    fun inject(readersManager: ReadersManager, transactionsManager: TransactionsManager)

    companion object {
        fun create(context: Context, eventsLoop: EventsLoop): DatecsReaderTouchV2Manager = DatecsReaderTouchV2Info
            .create(context)
            .run {
                // Only when the hardware is detected is the pinpad singleton requested and wrapped
                // with the platform clock; otherwise no pinpad instance is touched.
                if (isDatecsReaderTouchV2Hardware) context
                    .let(PinpadManager::getInstance)
                    .let { PinpadManagerWrapperV2Impl(it, context, Platform.clock) }
                    .let { DatecsReaderTouchV2ManagerImpl(this, it, eventsLoop) }
                else
                    DatecsReaderTouchV2ManagerNotSupportedHardImpl(this)
            }
    }
}
