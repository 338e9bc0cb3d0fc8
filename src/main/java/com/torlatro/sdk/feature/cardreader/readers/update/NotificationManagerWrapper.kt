package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Notification
import android.content.Context

internal interface NotificationManagerWrapper {
    fun notify(id: Int, builder: NotificationBuilder)

    companion object {
        operator fun invoke(context: Context): NotificationManagerWrapper = NotificationManagerWrapperImpl(context.applicationContext)
    }
}

/**
 * Builds the notification when it is shown, with the values known then.
 */
internal fun interface NotificationBuilder {
    fun build(): Notification
}
