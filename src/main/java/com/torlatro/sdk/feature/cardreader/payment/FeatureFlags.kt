/*
 * UserConfig helpers; hasFeature returns null when features() is null rather than false.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.features

public fun UserConfig.hasBetaFeature(feature: String): Boolean = betaFeatures.contains(feature)

public fun UserConfig.hasFeature(feature: String): Boolean? = this.features()?.contains(feature)
