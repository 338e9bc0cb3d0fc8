/*
 * Deployment environments, each with its lowercase name in envName.
 */
package com.torlatro.o11y.android.core.configuration

enum class O11YEnvironment ( val envName: String) {
    PRODUCTION("production"),
    SANDBOX("sandbox"),
    STAGING("staging"),
}
