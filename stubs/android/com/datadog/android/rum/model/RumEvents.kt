/*
 * Stand-in for the Datadog Android SDK's RUM event models (com.datadog.android.rum.model), which no
 * public registry serves: only the members that O11YConfiguration's event mappers read.
 */
package com.datadog.android.rum.model

class ActionEvent(val service: String? = null)

class ErrorEvent(val error: Error) {
    class Error(val stack: String? = null)
}
