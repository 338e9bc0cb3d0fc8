package com.torlatro.sdk.features

/**
 * Builds a feature when the configuration is made, for features that are not singletons.
 */
interface FeatureConfig {
    val ID: String

    fun create(): FeatureConf
}
