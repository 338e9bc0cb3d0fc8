/*
 * Two values that distinguish a powered-off reader from a powered-on one.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

enum class ReaderPowerState {
	PowerOff, PowerOn
}
