package com.torlatro.android.entities

/**
 * Version of the German technical security system the cash register signs with.
 */
enum class TssVersion {
    V1,
    V2
}
