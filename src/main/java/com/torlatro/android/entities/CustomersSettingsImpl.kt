/*
 * Internal data class backing CustomersSettings, compared by its isEnabled flag.
 */
package com.torlatro.android.entities

internal data class CustomersSettingsImpl(
    override val isEnabled: Boolean
) : CustomersSettings
