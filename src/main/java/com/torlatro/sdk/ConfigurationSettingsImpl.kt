/*
 * Mutable settings whose flags all stay false until a caller sets them.
 */
package com.torlatro.sdk

class ConfigurationSettingsImpl : ConfigurationSettings {
    override var isUatMode: Boolean = false
    override var isSimplifiedUserConfig: Boolean = false
    override var allowUserAgnosticReaderConfig: Boolean = false
}
