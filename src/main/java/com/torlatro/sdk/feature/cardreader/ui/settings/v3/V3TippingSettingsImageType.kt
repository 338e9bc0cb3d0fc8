/*
 * Image kinds, each with the type segment used in its file name.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

internal enum class V3TippingSettingsImageType(val urlTypeParamValue: String) {
    Extra("extra_amount"), Total("total_amount"), Percentage("predefined_tip")
}
