/*
 * Order statuses, each carrying a string value equal to its name.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

enum class OrderStatus(val value: String) {
    ACCEPTED("ACCEPTED"),
    REJECTED("REJECTED"),
    PROCESSING("PROCESSING"),
}
