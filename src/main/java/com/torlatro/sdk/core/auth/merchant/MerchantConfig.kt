package com.torlatro.sdk.core.auth.merchant

/**
 * Readers and writers of the cached user config must use this same key.
 */
const val USER_CONFIG_KEY = "cached_user_config"
