/*
 * Watches the user config and sends one health report per merchant for each name-value event a
 * DetailedUserConfig lists. Sent events are recorded in private shared preferences, so a later
 * notice or restart does not repeat them. start and stop add and remove the single observer.
 */
package com.torlatro.sdk.core.log

import android.content.Context
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.core.user.userconfig.DetailedUserConfig
import com.torlatro.sdk.core.user.userconfig.UserConfig

/**
 * Reports, once per merchant, each app event its user config asks to have reported (name to
 * value, e.g. a setting the merchant should confirm), through the health monitor.
 */
class ManualAppEvents private constructor(
    context: Context,
    private val userConfigState: State<UserConfig?>,
    private val herd: HealthMonitor,
) {
    private val reported = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val observer = StateObserver<UserConfig?> { config ->
        val events = (config as? DetailedUserConfig)?.manualAppEvents.orEmpty()
        // A null config or one that is not a DetailedUserConfig yields no events, so config!! runs
        // only when a detailed config is present.
        events.forEach { (name, value) ->
            val key = "${config!!.userUUID}:$name:$value"
            // The key joins user, name and value, so a changed value or another merchant is
            // reported anew; e.g. user u1 with event x=1 and then x=2 gives two reports.
            if (!reported.getBoolean(key, false)) {
                herd.report("ManualAppEvents", name, value, mapOf("userUuid" to config.userUUID))
                reported.edit().putBoolean(key, true).apply()
            }
        }
    }

    fun start() = userConfigState.addObserver(observer)

    fun stop() = userConfigState.removeObserver(observer)

    companion object {
        private const val PREFS = "torlatro_manual_app_events"

        fun create(context: Context, userConfigState: State<UserConfig?>, herd: HealthMonitor) =
            ManualAppEvents(context, userConfigState, herd)
    }
}
