/*
 * Holds the identifiers, environment and filter lists for a Datadog RUM setup, and builds lambdas
 * that keep or filter out error and action events. Each lambda runs its matching check and returns
 * the event on a pass, null otherwise. Both checks match against errorStackModulesToObserve, and
 * an empty list passes every event.
 */
package com.torlatro.o11y.android.core.configuration

import com.datadog.android.rum.model.ActionEvent
import com.datadog.android.rum.model.ErrorEvent

data class O11YConfiguration(
    val instanceName: String,
    val environment: O11YEnvironment,
    val applicationId: String,
    val clientToken: String,
    val appVariantName: String,
    val errorStackModulesToObserve: List<String> = listOf(),
    val tracedHosts :List<String> = listOf(),
    ) {
    internal fun errorEventMapper(): (ErrorEvent) -> ErrorEvent? {
        return { errorEvent: ErrorEvent ->
            val errorBelongsToUs = errorBelongsToUs(errorEvent.error)
            if (errorBelongsToUs) errorEvent else null
        }
    }

    internal fun errorBelongsToUs(error: ErrorEvent.Error): Boolean {
        // If empty then anything stack trace is ok
        if (errorStackModulesToObserve.isEmpty()) return true

        // A null stack fails; with the list ["com.torlatro"], a stack containing
        // "com.torlatro.app.Foo" passes, while one containing only "android.view" fails.
        return error.stack?.let { errorStack: String ->
            errorStackModulesToObserve.any { errorStack.contains(it) }
        } ?: false
    }
    internal fun actionEventMapper(): (ActionEvent) -> ActionEvent? {
        return { actionEvent: ActionEvent ->
            val actionEventEventBelongsToUs = actionEventEventBelongsToUs(actionEvent)
            if (actionEventEventBelongsToUs) actionEvent else null
        }
    }

    @Suppress("unused")
    internal fun actionEventEventBelongsToUs(actionEvent: ActionEvent): Boolean {
        // If empty then anything stack trace is ok
        if (errorStackModulesToObserve.isEmpty()) return true

        // Action events are matched on their service name instead of a stack, and a null service
        // never matches.
        return errorStackModulesToObserve.any { classPrefix ->
            actionEvent.service?.contains(classPrefix) ?: false }
    }
}
