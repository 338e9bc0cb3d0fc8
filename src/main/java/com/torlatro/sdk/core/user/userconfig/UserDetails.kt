/*
 * Declares optional public name, email, image template and country of a user.
 */
package com.torlatro.sdk.core.user.userconfig

import com.torlatro.sdk.core.user.CountryCode

interface UserDetails {
    val publicName: String?
    val emailAddress: String?
    val imageUrlTemplate: String?
    val countryId: CountryCode?
}
