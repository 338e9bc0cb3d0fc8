/*
 * Shared string constants for card reader pairing analytics: the domain, subdomain and page names,
 * the action names for scanning and Bluetooth events, and the keys under which event properties
 * are stored.
 */
package com.torlatro.sdk.feature.cardreader.readers.analytics

internal const val DOMAIN_PAIRING = "CardReader"

internal const val SUBDOMAIN_PAIRING = "Pairing"

internal const val PAGE_SCANNING = "Scanning"

internal const val PAGE_PERMISSIONS = "Permissions"

internal const val ACTION_SCANNING_VIEWED_SCANNING: String = "ViewedScanning"

internal const val ACTION_SCANNING_CLICKED_START: String = "ClickedStartScanning"

internal const val ACTION_SCANNING_FOUND_DEVICE: String = "FoundDevice"

internal const val ACTION_SCANNING_EXITED_SCANNING: String = "ExitedScanning"

internal const val ACTION_VIEWED_BLUETOOTH_DISABLED: String = "ViewedBluetoothDisabled"

/**
 * The KEY_ constants name the property fields attached to an event, such as signal strength,
 * reader name and session.
 */
internal const val KEY_RSSI: String = "rssi"

internal const val KEY_NAME: String = "name"

internal const val KEY_COLOR: String = "color"

internal const val KEY_POWER_STATE: String = "powerState"

internal const val KEY_DIRECT_PAIR_TYPE: String = "directPairType"

internal const val KEY_READER_IDENTIFIER: String = "readerType"

internal const val KEY_SDK_VERSION_GDP: String = "sdkVersionV2"

internal const val KEY_SESSION_ID: String = "sessionId"

internal const val KEY_REASON: String = "reason"
