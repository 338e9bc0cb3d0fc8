/*
 * Defines the Bluetooth LE UUIDs for V3 and V2 readers: a main service, PW, CN, RX and TX
 * characteristics, and the notification descriptor. Both models use identical characteristic UUIDs
 * and differ only in the main service UUID.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import java.util.UUID

internal val DATECS_V3_MAIN_SERVICE_UUID = UUID.fromString("45839C65-9F4D-6A5F-2A43-A45B9532AAB4")

internal val DATECS_V3_CHARACTERISTIC_PW = UUID.fromString("5aaa36f3-663e-55dd-fe3b-eea441abf1ae")

internal val DATECS_V3_CHARACTERISTIC_CN = UUID.fromString("5e5314e2-2f7d-e430-550a-ff025e54feae")

internal val DATECS_V3_CHARACTERISTIC_RX = UUID.fromString("1fc1aa53-c454-cc24-2a76-e654afec4d9e")

internal val DATECS_V3_CHARACTERISTIC_TX = UUID.fromString("c20de3bd-f3ef-40aa-314e-fab34daba1d4")

/**
 * Built from its most and least significant 64-bit halves rather than parsed from a string like
 * the other constants.
 */
internal val DATECS_V2_MAIN_SERVICE_UUID = UUID(5009019170844404319L, 3045458486284692145L)

internal val DATECS_V2_CHARACTERISTIC_PW = UUID.fromString("5aaa36f3-663e-55dd-fe3b-eea441abf1ae")

internal val DATECS_V2_CHARACTERISTIC_RX = UUID.fromString("1fc1aa53-c454-cc24-2a76-e654afec4d9e")

internal val DATECS_V2_CHARACTERISTIC_TX = UUID.fromString("c20de3bd-f3ef-40aa-314e-fab34daba1d4")

internal val DATECS_V2_CHARACTERISTIC_CN = UUID.fromString("5e5314e2-2f7d-e430-550a-ff025e54feae")

/**
 * Standard Bluetooth Client Characteristic Configuration Descriptor (0x2902), which a client
 * writes to turn on notifications for a characteristic.
 */
internal val DESCRIPTOR_NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
