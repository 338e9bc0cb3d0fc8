/*
 * Parcelable money value pairing a Long amount with a Currency.
 */
package com.torlatro.sdk

import android.os.Parcelable

import java.util.Currency

import kotlinx.parcelize.Parcelize

@Parcelize
data class Amount(val value: Long, val currency: Currency) : Parcelable
