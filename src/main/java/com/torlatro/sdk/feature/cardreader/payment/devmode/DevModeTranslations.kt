package com.torlatro.sdk.feature.cardreader.payment.devmode

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/**
 * Dev-mode translations that resolve an id to the context's resource string. Neither overload uses
 * the locale source or the args.
 */
internal class DevModeTranslations(val context: Context) : Translations {
    override fun translate(source: Translations.LocaleSource, id: Int, vararg args: Any?): String {
        return context.getString(id)
    }

    override fun translate(
        source: Translations.LocaleSource,
        key: String,
        vararg args: Any?
    ): String {
        // Keyed lookups return the key itself, so the caller sees the raw key text.
        return key
    }
}
