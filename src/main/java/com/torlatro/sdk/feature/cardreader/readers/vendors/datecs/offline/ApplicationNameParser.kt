/*
 * Turns the raw EMV bytes for an application's name into display text. parse reads the first byte
 * of the issuer code table index, defaulting to 0 when absent. getApplicationPreferredName decodes
 * the preferred name only when that index is 1; otherwise parse falls back to the application
 * label as US-ASCII. cleanupWhitespaces then normalises the chosen string.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline

import com.torlatro.sdk.commons.util.Log

internal object ApplicationNameParser {
    private val Log.Companion.applicationNameParser by lazy { Log["ApplicationNameParser"] }

    private fun cleanupWhitespaces(text: String): String {
        val regex = " +".toRegex()
        val buffer = StringBuilder()
        for (char in text) {
            if (!char.isISOControl()) buffer.append(char)
        }
        return buffer.toString().replace(regex, " ").trim()
    }

    @Suppress("MagicNumber")
    private fun getApplicationPreferredName(applicationPreferredName: ByteArray?, issuerCodeTableIndex: Int): String? {
        return when {
            // Any other index, or a null or empty name, yields null, which makes parse use the
            // label.
            1 == issuerCodeTableIndex && applicationPreferredName != null && applicationPreferredName.isNotEmpty() -> try {
                String(applicationPreferredName, Charsets.ISO_8859_1)
            } catch (e: IllegalArgumentException) {
                Log.applicationNameParser.e("No support for code table", e)
                null
            }
            else -> null
        }
    }

    internal fun parse(
        issuerCodeTableIndex: ByteArray?,
        applicationPreferredName: ByteArray?,
        applicationLabel: ByteArray?
    ): String {
        val safeIssuerCodeTableIndex =
            if (issuerCodeTableIndex != null && issuerCodeTableIndex.isNotEmpty()) issuerCodeTableIndex[0].toInt() else 0
        val name = getApplicationPreferredName(applicationPreferredName, safeIssuerCodeTableIndex)
            ?: String(applicationLabel ?: byteArrayOf(), Charsets.US_ASCII)
        return cleanupWhitespaces(name)
    }
}
