package com.torlatro.sdk

/**
 * Configuration settings for the Torlatro SDK.
 */
interface ConfigurationSettings {

    /**
     * Indicates whether the SDK is in UAT (User Acceptance Testing) mode.
     */
    val isUatMode: Boolean

    /**
     * When enabled, reader settings are shared with all logged-in users instead of being
     * user-specific.
     */
    val isSimplifiedUserConfig: Boolean

    /**
     * If enabled you can use reader immediately after bootstrapping, even if you're not logged in.
     */
    val allowUserAgnosticReaderConfig: Boolean
}
