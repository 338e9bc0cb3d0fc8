package com.torlatro.sdk.feature.cardreader.readers.core

import android.content.Context
import androidx.annotation.StringRes
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig

/**
 * Strings for the reader's display (account locale) and for the app (device locale). Each "%@"
 * in a string takes the next argument.
 */
interface Translations {
    enum class LocaleSource {
        Account,
        Device,
    }

    fun translate(source: LocaleSource, @StringRes id: Int, vararg args: Any?): String

    fun translate(source: LocaleSource, key: String, vararg args: Any?): String

    companion object {
        fun create(context: Context, userConfig: State<UserConfig?>): Translations =
            TranslationsImpl(context, userConfig, null, EventsLoop.background)
    }
}
