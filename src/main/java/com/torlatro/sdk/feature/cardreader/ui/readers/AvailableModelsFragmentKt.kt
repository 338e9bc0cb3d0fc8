/*
 * Integer tags for the three list row kinds: header, button and reader.
 */
@file:JvmName("AvailableModelsFragmentKt")

package com.torlatro.sdk.feature.cardreader.ui.readers

private const val VIEW_TYPE_HEADER = 0

private const val VIEW_TYPE_BUTTON = 1

private const val VIEW_TYPE_READER = 2
