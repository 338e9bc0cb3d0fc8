/*
 * Resolves Android string resources into text in either the device locale or the locale taken from
 * the user config, then fills each "%@" placeholder with the next argument. A StateObserver,
 * registered on the given EventsLoop during construction, rebuilds the account-locale Context each
 * time the config changes. It falls back to the application context when the config is null.
 * Lookups by string key go through a replaceable key-to-resource-id map before reaching the
 * id-based translate.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.terminalLocal

internal class TranslationsImpl(context: Context, userConfig: State<UserConfig?>, default: Map<String, Int>?, loop: EventsLoop) : Translations {
    private val deviceLocaleContext: Context = context.applicationContext
    private var dynamicStrings: Map<String, Int> = default ?: emptyMap()
    private var accountLocaleContext = deviceLocaleContext
    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(event: UserConfig?) {
            // The new Context copies the device configuration and overrides only the locale, so
            // other resource qualifiers still follow the device.
            accountLocaleContext = if (event == null) {
                deviceLocaleContext
            } else {
                val config = Configuration(deviceLocaleContext.resources.configuration)
                config.setLocale(event.terminalLocal())
                deviceLocaleContext.createConfigurationContext(config)
            }
        }
    }

    init {
        userConfig.addObserver(userConfigObserver, loop)
    }

    override fun translate(source: LocaleSource, @StringRes id: Int, vararg args: Any?): String {
        val context = when (source) {
            LocaleSource.Account -> accountLocaleContext
            LocaleSource.Device -> deviceLocaleContext
        }
            .getString(id)
            .let { translation -> if (source == LocaleSource.Account) prepareForReader(translation) else translation }
        if (args.isEmpty()) {
            return context
        } else {
            // Each "%@" placeholder is replaced by the next argument in order
            val segments = context.split("%@", limit = args.size + 1)
            val iter = segments.asSequence().take(segments.lastIndex).iterator()
            val args = args.iterator()
            return StringBuilder()
                .also {
                    while (iter.hasNext()) {
                        it.append(iter.next())
                        if (args.hasNext()) it.append(args.next().toString())
                    }
                }
                .append(segments.last())
                .toString()
        }
    }


    /**
     * An unknown key is logged and the key itself is returned as the text, so the caller never
     * gets an exception.
     */
    override fun translate(source: LocaleSource, key: String, vararg args: Any?): String {
        val id = dynamicStrings[key]
        if (id == null) {
            Log.get(tag).e("Unknown translation key $key")
            return key
        }
        return translate(source, id, *args)
    }

    private fun prepareForReader(text: String) = text.replace("\u2026", "...")

    /**
     * Replaces the whole key map; entries from the previous map or from the constructor default
     * are not kept.
     */
    fun setDynamicString(value: Map<String, Int>) {
        dynamicStrings = value
    }

    private companion object {
        private const val tag = "Translations"
    }
}
