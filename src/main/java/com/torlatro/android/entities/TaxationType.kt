package com.torlatro.android.entities

/**
 * How the organization's taxes are expressed: as VAT or as sales tax.
 */
enum class TaxationType {
    VAT, SALES_TAX
}
