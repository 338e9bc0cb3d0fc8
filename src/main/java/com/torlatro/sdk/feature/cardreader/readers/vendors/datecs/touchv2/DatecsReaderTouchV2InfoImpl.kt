/*
 * Info holding a caller-supplied hardware flag plus a fixed name and tag.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

class DatecsReaderTouchV2InfoImpl(override val isDatecsReaderTouchV2Hardware: Boolean) :
    DatecsReaderTouchV2Info {
    override val name: String = NAME_TOUCH_READER_V2
    override val tag: String = TAG_TOUCH_READER_V2
}
