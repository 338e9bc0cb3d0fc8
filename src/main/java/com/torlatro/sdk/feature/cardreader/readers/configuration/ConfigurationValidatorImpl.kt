/*
 * Accepts a payload only when every mandatory name is a key of its named commands; an empty set
 * accepts any payload.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

internal class ConfigurationValidatorImpl(
    private val mandatoryNamedCommands: Set<String>
) : ConfigurationValidator {

    override fun isValid(payload: ConfigPayload): Boolean {
        // Check all mandatory named commands exist.
        return mandatoryNamedCommands.all { payload.namedCommands.containsKey(it) }
    }
}
