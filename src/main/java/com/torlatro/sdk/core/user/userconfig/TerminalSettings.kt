/*
 * Declares optional terminal locale text plus feature and reader name sets.
 */
package com.torlatro.sdk.core.user.userconfig

interface TerminalSettings {
    val terminalLocaleString: String?
    val features: Set<String>?
    val supportedReaders: Set<String>?
}
