/*
 * Keeps a private five-minute installment timeout constant for this file.
 */
@file:JvmName("InstallmentManagerKt")

package com.torlatro.sdk.feature.cardreader.payment

private const val INSTALLMENT_TIMEOUT_INTERVAL_MINUTES = 5L
