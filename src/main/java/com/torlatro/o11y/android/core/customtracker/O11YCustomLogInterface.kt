package com.torlatro.o11y.android.core.customtracker

/**
 * Interface for Crash reporting and breadcrumbs Tracking
 */
interface O11YCustomLogInterface {

    /**
     * Crash-reporting tracking method
     *
     * @param attributes default [empty]
     */
    fun addNonFatalError(
        throwable: Throwable,
        message: String? = null,
        attributes: Map<String, String> = emptyMap()
    )

    /**
     * Crash reporting breadcrumbs tracking method
     *
     * @param message message for the breadcrumb log
     * @param attributes  default [empty]
     */
    fun addAction(
        message: String,
        attributes: Map<String, String> = emptyMap()
    )
}
