/*
 * Holds the fixed notification id and the tagged logger that the worker uses.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.util.Log

private const val TAG = "UpdateNotificationWorker"

internal const val NOTIFICATION_ID = -1231646415

internal val Log.Companion.NotificationWorker: Log by lazy { Log[TAG] }
