package com.torlatro.sdk.feature.cardreader.ui.applink

import android.net.Uri
import android.os.Parcel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLinkReaderPairDataTest {

    @Test
    fun `a direct pair link gives the reader's code, colour, model, address and pair type`() {
        val link = Uri.parse("https://pair.example/reader?device=DEV123&color=2&model=v2&bt-address=AA:BB&pair-type=usb")
        val data = link.toAppLinkReaderPairData()!!
        assertEquals(AppLinkReaderPairData("123", 2, ReaderModel.DatecsV2, "AA:BB", DirectPairType.USB), data)
        // It survives the fragment arguments it travels in.
        val parcel = Parcel.obtain().apply { data.writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(data, AppLinkReaderPairData.createFromParcel(parcel))

        // Unknown or missing values fall back: colour 0, model 3, pair by QR code.
        assertEquals(AppLinkReaderPairData("456", 0, ReaderModel.DatecsV3, null, DirectPairType.QRC),
            Uri.parse("https://pair.example/reader?device=456&color=7&model=v9").toAppLinkReaderPairData())
        // Without a device the link names no reader: the direct pair action is not valid.
        val noDevice = Uri.parse("https://pair.example/reader?model=v3")
        assertNull(noDevice.toAppLinkReaderPairData())
        assertFalse(noDevice.isActionValid())
    }
}
