/*
 * Counts per-tag failures from a V2 reader and logs each one as a HealthMonitorException with the
 * response container. When that reader later reports ready after at least one counted failure, it
 * logs once more and clears the tag's count. The map is a singleton field and lives as long as the
 * process, shared by every tag.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.HealthMonitorException
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.DecryptedResponseContainer

object DatecsV2CrashHub {
    private val logger = Log["DatecsV2CrashHub"]
    private val map = LinkedHashMap<String, Int>()

    fun onArrayIndexOutOfBoundsException(tag: String, container: DecryptedResponseContainer) {
        val count = map.getOrElse(tag) { 0 } + 1
        map[tag] = count

        logger.e(
            "DatecsV2CrashHub:onArrayIndexOutOfBoundsException",
            HealthMonitorException(
                message = "DatecsV2CrashHub:onArrayIndexOutOfBoundsException",
                reason = "Received not parsable command\n" +
                        "data=${container}"
            )
        )
    }

    fun onChannelEncryptionAndroid10Exception(tag: String, container: DecryptedResponseContainer) {
        val count = map.getOrElse(tag) { 0 } + 1
        map[tag] = count

        logger.e(
            "DatecsV2CrashHub:onChannelEncryptionAndroid10Exception",
            HealthMonitorException(
                message = "DatecsV2CrashHub:onChannelEncryptionAndroid10Exception",
                reason = "Can't initializes the cipher\n" +
                        "data=$container"
            )
        )
    }

    fun onReaderReady(tag: String) {
        // A tag with no counted failures returns quietly; e.g. two failures then onReaderReady log
        // once and remove the tag, so a second onReaderReady logs nothing.
        if (map.getOrElse(tag) { 0 } == 0) {
            return
        }

        map.remove(tag)

        logger.e(
            "DatecsV2CrashHub:onReaderReady",
            HealthMonitorException(
                message = "DatecsV2CrashHub:onReaderReady",
                reason = "Reader could not recover from restarting"
            )
        )
    }
}
