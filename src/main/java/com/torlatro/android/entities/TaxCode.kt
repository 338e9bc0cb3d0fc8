package com.torlatro.android.entities

import java.math.BigDecimal

/**
 * A tax rate the organization may apply, under its code.
 */
data class TaxCode(val code: String, val name: String?, val percentage: BigDecimal)
