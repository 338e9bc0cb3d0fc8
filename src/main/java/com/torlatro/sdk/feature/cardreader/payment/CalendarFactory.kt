/*
 * Function object that builds US-locale Calendars in a stored time zone. The zone starts as the
 * system default and becomes providedTimeZone whenever the profile state emits on the loop,
 * whatever the config value.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

public class CalendarFactory(
    profile: State<UserConfig?>,
    loop: EventsLoop,
    providedTimeZone: TimeZone = TimeZone.getDefault()
) : () -> Calendar {

    /**
     * Volatile because the observer writes it on the loop while invoke may run on other threads.
     */
    @Volatile
    private var timeZone: TimeZone = TimeZone.getDefault()

    private var profileObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            timeZone = providedTimeZone
        }
    }

    init {
        profile.addObserver(profileObserver, loop)
    }

    override fun invoke(): Calendar {
        return Calendar.getInstance(timeZone, Locale.US)
    }
}
