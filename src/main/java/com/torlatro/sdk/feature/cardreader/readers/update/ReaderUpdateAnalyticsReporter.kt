/*
 * Turns each transition between two consecutive CardReaderState values into at most one analytics
 * event about a reader software update. report compares the old and new state and picks started,
 * reboot-started, failed or, after a reboot, finished or failed. dispatch then builds a JSON
 * payload of reader details plus an optional reason, progress, elapsed seconds and power-save
 * flag. A Session id, regenerated whenever an update starts, ties one attempt's events together.
 * The start time saved at that moment is the base for later elapsed times, so callers must feed
 * every transition in order.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import android.os.PowerManager
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.toAnalyticsConnectionType
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.meta.Platform
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Domain, subdomain and page are the same for every event; only the action constant differs
 * between them.
 */
private const val DOMAIN = "CardReader"
private const val SUBDOMAIN = "Update"
private const val PAGE = "Background"

private const val ACTION_STARTED = "Started"

private const val ACTION_STARTED_REBOOT = "StartedReboot"

private const val ACTION_FINISHED = "Finished"

private const val ACTION_FAILED = "Failed"

private const val KEY_READER_SERIAL_NUMBER = "serialNumber"

private const val KEY_READER_IDENTIFIER = "readerType"

private const val KEY_READER_SOFTWARE_VERSION = "softwareVersion"

private const val KEY_READER_BLUETOOTH_VERSION = "bluetoothVersion"

private const val KEY_READER_FIRMWARE_VERSION = "firmwareVersion"

private const val KEY_REASON = "reason"

private const val KEY_PROGRESS = "progress"

private const val KEY_ELAPSED_TIME = "elapsedTime"

private const val KEY_LOW_POWER_MODE_ENABLED = "isLowPowerModeEnabled"

private const val KEY_READER_CONNECTION_TYPE = "readerConnectionType"

private const val KEY_SDK_VERSION = "sdkVersionV2"

private const val KEY_SESSION_ID = "updateSessionId"

internal interface ReaderUpdateAnalyticsReporter {
    fun report(old: CardReaderState, state: CardReaderState)

    companion object {
        operator fun invoke(
            analytics: Analytics,
            context: Context,
            reader: Reader,
        ): ReaderUpdateAnalyticsReporter = ReaderUpdateAnalyticsReporterImpl(analytics, context, reader)
    }
}

internal class ReaderUpdateAnalyticsReporterImpl(
    private val analytics: Analytics,
    private val context: Context,
    private val reader: Reader,
) : ReaderUpdateAnalyticsReporter {
    /**
     * One instance serves every event from this reporter; the started branch of report replaces
     * its id, so each update attempt gets a fresh one.
     */
    private val session = Session()

    /**
     * The as? cast yields null when the service is missing or of another type, and
     * getIsLowPowerModeEnabled then reports false.
     */
    private val powerManager: PowerManager? = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

    /**
     * Guards a random UUID with a lock so id reads and invalidate calls from different threads
     * each see one whole value.
     */
    class Session {
        private var _id = UUID.randomUUID()

        val id: String
            get() = synchronized(this) { _id }.toString()

        fun invalidate() {
            synchronized(this) { _id = UUID.randomUUID() }
        }
    }

    /**
     * Elapsed-realtime milliseconds at which the current attempt started, copied from the
     * InProgress state; it stays 0 until the first start is seen.
     */
    internal var updateStartTimeInElapsedRealtime: Long = 0

    /**
     * Reader identity fields are always written, while reason, progress, time and isLowPowerMode
     * are added only when non-null, so absent values are left out rather than written as null. The
     * connection type is added only when the reader maps to one. Every call site passes
     * reportUiMode = true.
     */
    private fun dispatch(
        action: String,
        info: CardReaderInfo,
        reason: String? = null,
        progress: Double? = null,
        time: Long? = null,
        isLowPowerMode: Boolean? = null,
        reportUiMode: Boolean,
    ) {
        val payload = JSONObject().apply {
            put(KEY_SESSION_ID, session.id)
            put(KEY_READER_IDENTIFIER, info.model.identifier(info.capabilities))
            put(KEY_READER_SERIAL_NUMBER, info.serial)
            put(KEY_READER_SOFTWARE_VERSION, info.software.softwareVersionName)
            put(KEY_READER_FIRMWARE_VERSION, info.software.firmwareVersion)
            put(KEY_READER_BLUETOOTH_VERSION, info.software.bluetoothVersion)
            put(KEY_SDK_VERSION, "2.52.0")
            reason?.let { put(KEY_REASON, it) }
            progress?.let { put(KEY_PROGRESS, it) }
            time?.let { put(KEY_ELAPSED_TIME, it) }
            isLowPowerMode?.let { put(KEY_LOW_POWER_MODE_ENABLED, it) }
            reader.toAnalyticsConnectionType()?.let { put(KEY_READER_CONNECTION_TYPE, it) }
            if (reportUiMode) put("uiMode", "Headful")
        }
        val event = Gdp.Event(DOMAIN, SUBDOMAIN, PAGE, action, payload)
        analytics.dispatch(event)
    }

    /**
     * Read at dispatch time, so the flag reflects power-save mode when the event is sent, not when
     * the update began.
     */
    private fun getIsLowPowerModeEnabled(): Boolean = powerManager?.isPowerSaveMode ?: false

    /**
     * BackendError is matched by type, so whatever it carries does not reach the reason string.
     */
    private fun UpdateReaderError.toReasonDescription(): String =
        when (this) {
            UpdateReaderError.EmptyContext -> "EmptyContext"
            UpdateReaderError.AuthRequired -> "AuthRequired"
            UpdateReaderError.EmptyResponse -> "EmptyResponse"
            UpdateReaderError.EmptyDescriptor -> "EmptyDescriptor"
            is UpdateReaderError.BackendError -> "BackendError"
            UpdateReaderError.EmptyPayload -> "EmptyPayload"
            UpdateReaderError.EmptyCommands -> "EmptyCommands"
            UpdateReaderError.NetworkError -> "NetworkError"
            UpdateReaderError.UnsupportedConversation -> "UnsupportedConversation"
        }

    /**
     * Branches are tried in order and each returns after dispatching. Example: Connected/UpToDate
     * to Connected/InProgress with start 10_000 ms starts a session. Connected/InProgress to
     * Connected/Rebooting at 70_500 ms then reports progress 100 and time 60 seconds, because
     * toSeconds truncates 60.5.
     */
    override fun report(old: CardReaderState, state: CardReaderState) {
        val oldConnected = old is CardReaderState.Connected

        // started update
        if ((old !is CardReaderState.Connected || old.updateState is ReaderSoftwareUpdateState.Unknown || old.updateState is ReaderSoftwareUpdateState.UpToDate || old.updateState is ReaderSoftwareUpdateState.Failed) && state is CardReaderState.Connected && state.updateState is ReaderSoftwareUpdateState.InProgress) {
            // Renewed before the Started event so this event and all later ones of the attempt
            // share the id; a retry out of Failed also comes through here.
            session.invalidate()
            // The reboot, failure and disconnect branches measure elapsed time from this value.
            updateStartTimeInElapsedRealtime = state.updateState.startTimeInElapsedRealtime
            dispatch(ACTION_STARTED, state.info, reportUiMode = true)
            return
        }

        // rebooting
        if (oldConnected && old.updateState !is ReaderSoftwareUpdateState.Rebooting && state is CardReaderState.Connected && state.updateState is ReaderSoftwareUpdateState.Rebooting) {
            // Time is sent only when the reader went straight from InProgress to Rebooting; from
            // any other earlier state it is left out.
            val time = if (old.updateState is ReaderSoftwareUpdateState.InProgress) {
                val deltaMs = state.updateState.rebootingTimeInElapsedRealtime - updateStartTimeInElapsedRealtime
                TimeUnit.MILLISECONDS.toSeconds(deltaMs)
            } else null
            // Progress is always 100 here, whatever the last InProgress value was.
            dispatch(ACTION_STARTED_REBOOT, state.info, progress = 100.0, time = time, isLowPowerMode = getIsLowPowerModeEnabled(), reportUiMode = true)
            return
        }

        // failed
        if (oldConnected && old.updateState !is ReaderSoftwareUpdateState.Failed && state is CardReaderState.Connected && state.updateState is ReaderSoftwareUpdateState.Failed) {
            // Progress and time come only from an InProgress state being left; failing from any
            // other state sends neither.
            var progress: Double? = null
            var time: Long? = null
            if (old.updateState is ReaderSoftwareUpdateState.InProgress) {
                progress = old.updateState.progress
                // Ends at the failure's own stop timestamp, e.g. start 5_000 and stop 12_999 ms
                // give 7 seconds.
                val deltaMs = state.updateState.stopTimeInElapsedRealtime - updateStartTimeInElapsedRealtime
                time = TimeUnit.MILLISECONDS.toSeconds(deltaMs)
            }
            dispatch(ACTION_FAILED, state.info, state.updateState.error.toReasonDescription(), progress, time, getIsLowPowerModeEnabled(), true)
            return
        }

        // disconnected while during update
        if (oldConnected && (old.updateState is ReaderSoftwareUpdateState.InProgress || old.updateState is ReaderSoftwareUpdateState.Rebooting) && state !is CardReaderState.Connected) {
            // Both interrupted transfers and readers lost while rebooting report reason
            // Disconnected; only the former carries progress and time.
            var progress: Double? = null
            var time: Long? = null
            if (old.updateState is ReaderSoftwareUpdateState.InProgress) {
                progress = old.updateState.progress
                // The new state is not Connected and has no stop timestamp, so the current time
                // since boot serves as the end point.
                val deltaMs = (Platform.clock.timeSinceBoot - updateStartTimeInElapsedRealtime)
                time = TimeUnit.MILLISECONDS.toSeconds(deltaMs)
            }
            dispatch(ACTION_FAILED, state.info, reason = "Disconnected", progress = progress, time = time, isLowPowerMode = getIsLowPowerModeEnabled(), reportUiMode = true)
            return
        }

        // outcome after reboot
        if (oldConnected && old.updateState is ReaderSoftwareUpdateState.Rebooting && state is CardReaderState.Connected) {

            //failed
            if (state.updateState is ReaderSoftwareUpdateState.Unknown) {
                // A reader that comes back from Rebooting in Unknown state counts as a failure.
                // Any new state other than Unknown or UpToDate sends nothing.
                dispatch(ACTION_FAILED, state.info, reason = "Unknown", isLowPowerMode = getIsLowPowerModeEnabled(), reportUiMode = true)
            }

            //finished
            if (state.updateState is ReaderSoftwareUpdateState.UpToDate) {
                // Finished carries no timing or power-save fields.
                dispatch(ACTION_FINISHED, state.info, reportUiMode = true)
            }
        }
    }

}
