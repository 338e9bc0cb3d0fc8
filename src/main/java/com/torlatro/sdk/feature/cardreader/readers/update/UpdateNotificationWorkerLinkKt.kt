/*
 * Names the unique work that both enqueue and cancel refer to.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

internal const val WORK_NAME_UPDATE_NOTIFICATION = "work_name_update_notification"
