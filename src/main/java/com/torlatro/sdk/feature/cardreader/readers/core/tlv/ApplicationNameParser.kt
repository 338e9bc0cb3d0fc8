/*
 * Builds a display name for a card application from raw tag bytes. The preferred name is decoded
 * as ISO-8859-1 only when the issuer code table index is 1; otherwise the label is decoded as
 * US-ASCII. Either result has control characters removed and runs of spaces collapsed.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.tlv

import com.torlatro.sdk.commons.util.Log

import java.nio.charset.StandardCharsets

internal object ApplicationNameParser {
    private val log by lazy {
        Log.get("ApplicationNameParser")
    }

    private fun cleanupWhitespaces(text: String): String {
        val whitespacesREgex = Regex(" +")
        val buffer = StringBuilder()
        for (i in text.indices) {
            val ch = text[i]

            if (Character.isISOControl(ch)) {
                continue
            }

            buffer.append(ch)
        }

        return buffer.toString().replace(whitespacesREgex, " ").trim()
    }

    private fun getApplicationPreferredName(
        applicationPreferredName: ByteArray?,
        issuerCodeTableIndex: Int
    ): String? {
        // Any other index, a null array or an empty array returns null, so parse falls back to the
        // label.
        if ((1 == issuerCodeTableIndex) && applicationPreferredName != null && applicationPreferredName.isNotEmpty()) {
            try {
                return String(applicationPreferredName, StandardCharsets.ISO_8859_1)
            } catch (e: IllegalArgumentException) {
                log.e("No support for code table", e)
            }
        }
        return null
    }

    internal fun parse(
        issuerCodeTableIndex: ByteArray?,
        applicationPreferredName: ByteArray?,
        applicationLabel: ByteArray?
    ): String {
        // A null or empty index array leaves the table at 0, which never selects the preferred
        // name.
        var codeTable = 0
        if (issuerCodeTableIndex != null && issuerCodeTableIndex.isNotEmpty()) {
            codeTable = issuerCodeTableIndex[0].toInt()
        }
        val name: String? = getApplicationPreferredName(applicationPreferredName, codeTable)
        // A non-null preferred name wins even when cleanup leaves it empty; the label is then not
        // consulted.
        if (name != null) {
            return cleanupWhitespaces(name)
        }

        // A null label decodes as an empty array, so parse never returns null and yields "" when
        // nothing usable is present.
        return cleanupWhitespaces(
            String(
                applicationLabel ?: byteArrayOf(),
                StandardCharsets.US_ASCII
            )
        )
    }
}
