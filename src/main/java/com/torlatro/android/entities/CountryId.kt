package com.torlatro.android.entities

/**
 * Country of a merchant account, by its ISO 3166 code.
 */
enum class CountryId {
    AT, AU, BE, BR, CA, CH, DE, DK, ES, FI, FR, GB, IE, IT, MX, NL, NO, PL, PT, SE, US, UNKNOWN
}
