package com.torlatro.sdk.core.user

/**
 * Country of the merchant account. Codes the SDK does not know map to [OTHER].
 */
enum class CountryCode {
    US,
    GB,
    DE,
    FR,
    ES,
    IT,
    OTHER;

    companion object {
        fun fromCode(code: String?): CountryCode =
            values().firstOrNull { it.name.equals(code, ignoreCase = true) } ?: OTHER
    }
}
