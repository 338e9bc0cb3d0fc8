package com.torlatro.android.entities

/**
 * Whether prices are entered with tax included or have it added.
 */
enum class TaxationMode {
    INCLUSIVE, EXCLUSIVE
}
