package com.torlatro.sdk.feature.cardreader.readers.core

const val SIZE_DUKPT_KSN_P2PE_ELIGIBLE = 12 // 12 is minimal ksn eligible for FrontEndEncryption
// min pa version that pass dukpt info and has support of the P2PE
const val P2PE_MIN_PA_VERSION = 16_842_752L // minimal support of FE

val CardReaderInfo.isP2peEligible: Boolean
    get() {
        // Requires both a KSN size of exactly 12 and a software version at least
        // P2PE_MIN_PA_VERSION.
        return dukptKsnSize == SIZE_DUKPT_KSN_P2PE_ELIGIBLE &&
                software.softwareVersionCode >= P2PE_MIN_PA_VERSION
    }

const val SUPPORT_CANCEL_TX_NO_UI_MIN_PA_VERSION = 16_842_814L

/**
 * Plain numeric comparison against the software version code.
 */
fun CardReaderInfo.supportsCancelTxNoUI(): Boolean =
    software.softwareVersionCode >= SUPPORT_CANCEL_TX_NO_UI_MIN_PA_VERSION
