/*
 * Carries one enabled flag; CustomersSettings(true) calls the companion, which builds
 * CustomersSettingsImpl.
 */
package com.torlatro.android.entities

interface CustomersSettings {
    val isEnabled: Boolean

    companion object : (Boolean) -> CustomersSettings {
        override fun invoke(isEnabled: Boolean): CustomersSettings =
            CustomersSettingsImpl(isEnabled)
    }
}
