/*
 * Holds card and receipt fields from a card read and checks them against an OfflineConfig.
 * verifyOnlineAuthEvent runs the entry mode, AID, TVR, TSI and expiry checks in that order and
 * returns the first failure, or Ok. The checks only read fields, and none of them uses the mutable
 * referenceNumber.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt

import com.torlatro.sdk.feature.cardreader.readers.core.offline.OfflineConfig
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import okio.ByteString.Companion.decodeHex

/**
 * Two-digit year, then month and day, for example "251231".
 */
private const val APPLICATION_EXPIRATION_DATE_FORMAT = "yyMMdd"

data class OfflineReceiptData(
    val cem: PaymentEntryMode? = null,
    val cvm: CardVerificationMethod? = null,
    val cardType: String? = null,
    val applicationName: String?= null,
    val aid: String?= null,
    val tsi: String?= null,
    val tvr: String?= null,
    val maskPan: String? = null,
    var referenceNumber: String? = null,
    val aed: String?= null
) {
    /**
     * Zeroes the time of day so that comparisons use the date alone.
     */
    private fun clearTime(calendar: Calendar) {
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
    }

    /**
     * Rejects a null or blank AID and any AID that begins with a listed prefix; an empty list
     * accepts every non-blank AID.
     */
    fun verifyAid(disallowedAids: List<String>): Boolean {
        if (aid.isNullOrBlank()) {
            return false
        }
        for (disallowedAid in disallowedAids) {
            if (aid.startsWith(disallowedAid)) {
                return false
            }
        }
        return true
    }

    /**
     * When unexpiredApplication is false, this returns true without reading aed; otherwise aed
     * must have six characters and parse to a date no earlier than today.
     */
    fun verifyApplicationExpired(unexpiredApplication: Boolean): Boolean {
        if (!unexpiredApplication) {
            return true
        }
        if (aed.isNullOrEmpty() || aed.length != 6) {
            return false
        }
        try {
            val todayCalendar = Calendar.getInstance()
            clearTime(todayCalendar)
            val formatter = SimpleDateFormat(APPLICATION_EXPIRATION_DATE_FORMAT, Locale.ROOT)
            val twoDigitStartDate = Calendar.getInstance()
            // Two-digit years map into 2000 through 2099, so "991231" parses as 2099-12-31, not
            // 1999.
            twoDigitStartDate[2000, Calendar.JANUARY] = 1
            formatter.set2DigitYearStart(twoDigitStartDate.time)

            val expireCalendar = Calendar.getInstance()

            // Parse failures and the cast are caught below and give false.
            val expireDate = formatter.parse(aed)
            expireCalendar.time = expireDate as Date
            clearTime(expireCalendar)
            // Equal dates pass, so an application that expires today still counts as valid.
            if (todayCalendar.timeInMillis <= expireCalendar.timeInMillis) {
                // The application has not expired yet.
                return true
            }
        } catch (ex: Exception) {
            // Ignore
        }
        return false
    }

    /**
     * Matches on the mode string such as "EMV"; a null cem never matches.
     */
    fun verifyCem(approveEntryModes: List<String>): Boolean {
        return approveEntryModes.contains(cem?.mode)
    }

    /**
     * A null config gives InvalidEvent, and the order of the branches decides which failure is
     * reported when several apply.
     */
    fun verifyOnlineAuthEvent(offlineConfig: OfflineConfig?): VerifyOnlineAuthEventResult {
        if (offlineConfig == null) {
            return VerifyOnlineAuthEventResult.InvalidEvent
        }
        return if (!verifyCem(offlineConfig.approveEntryModes)) {
            VerifyOnlineAuthEventResult.CemNotSupport
        } else if (!verifyAid(offlineConfig.disallowedAids)) {
            VerifyOnlineAuthEventResult.AidNotSupport
        } else if (!verifyTVR(offlineConfig.tvrMask)) {
            VerifyOnlineAuthEventResult.TvrCheckFailed
        } else if (!verifyTSI(offlineConfig.tsiMask)) {
            VerifyOnlineAuthEventResult.TsiCheckFailed
        } else if (!verifyApplicationExpired(offlineConfig.unexpiredApplication)) {
            VerifyOnlineAuthEventResult.ApplicationExpired
        } else {
            VerifyOnlineAuthEventResult.Ok
        }
    }


    /**
     * Only chip reads are checked, and any other or null entry mode passes. For example, mask
     * "E800" and TSI "F800" AND to "E800", which equals the mask and passes.
     */
    fun verifyTSI(tsiMask: String?): Boolean {
        if (cem != PaymentEntryMode.CHIP) {
            return true
        }
        if (tsiMask.isNullOrEmpty()) return false
        val mask = try {
            tsiMask.decodeHex().toByteArray()
        } catch (e: Exception) {
            return false
        }
        if (tsi.isNullOrEmpty()) return false
        val value = try {
            tsi.decodeHex().toByteArray()
        } catch (e: Exception) {
            return false
        }
        if (mask.size != value.size) return false

        // Every bit set in the mask must also be set in the TSI.
        val checkTSIResult = ByteArray(value.size) { index ->
            (value[index].toInt() and mask[index].toInt()).toByte()
        }
        return checkTSIResult.contentEquals(mask)
    }

    /**
     * Applies to every entry mode, and both hex strings must decode and have equal length. For
     * example, mask "0400000000" and TVR "0000008000" AND to all zeros and pass.
     */
    fun verifyTVR(tvrMask: String?): Boolean {
        if (tvrMask.isNullOrEmpty()) return false
        val mask = try {
            tvrMask.decodeHex().toByteArray()
        } catch (e: Exception) {
            return false
        }
        if (tvr.isNullOrEmpty()) return false
        val value = try {
            tvr.decodeHex().toByteArray()
        } catch (e: Exception) {
            return false
        }

        if (mask.size != value.size) return false

        // No bit set in the mask may be set in the TVR.
        val checkTVRResult = ByteArray(value.size) { index ->
            (value[index].toInt() and mask[index].toInt()).toByte()
        }
        return checkTVRResult.all { it == 0x00.toByte() }
    }

    /**
     * toString returns mode, so string templates print "EMV" rather than "CHIP".
     */
    enum class PaymentEntryMode(val mode: String) {
        CHIP("EMV"),
        CONTACTLESS("CONTACTLESS_EMV"),
        SWIPE("MAGSTRIPE");

        override fun toString(): String {
            return mode
        }
    }

    /**
     * OFFLINE_PIN and ONLINE_PIN both print as "PIN".
     */
    enum class CardVerificationMethod(val method: String) {
        OFFLINE_PIN("PIN"),
        ONLINE_PIN("PIN"),
        SIGNATURE("Signature"),
        ON_DEVICE("OnDevice"),
        NO_CVM("None");

        override fun toString(): String {
            return method
        }
    }
}
