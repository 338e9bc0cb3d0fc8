/*
 * Public snapshot of a reader's tag, info, battery state and online flag; the Reader it wraps and
 * its constructor stay internal to the SDK.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState

public class AvailableReader internal constructor(
    public val tag: String,
    public val info: CardReaderInfo,
    public val batteryState: ReaderBatteryState,
    public val isOnline: Boolean,
    internal val reader: Reader
) {
    /**
     * Leaves out info and the internal reader.
     */
    override fun toString(): String {
        return "AvailableReader(tag=$tag, batteryState=$batteryState, isOnline=$isOnline)"
    }
}
