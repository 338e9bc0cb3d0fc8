/*
 * Posts notifications built from a NotificationBuilder through the system NotificationManager,
 * which is fetched lazily on the first notify call.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.NotificationManager
import android.content.Context

internal class NotificationManagerWrapperImpl(private val context: Context) : NotificationManagerWrapper {
    val manager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun notify(id: Int, builder: NotificationBuilder) {
        manager.notify(id, builder.build())
    }
}
