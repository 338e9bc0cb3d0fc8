/*
 * Opened from an update notification, this activity unpacks a settings intent and a launch intent
 * from its extras. When it is the root of its task, it starts launch then settings as a back
 * stack; otherwise it starts only settings. It finishes itself in every case, including when
 * either extra is missing.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Activity
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Bundle

private const val EXTRA_SETTINGS_INTENT = "EXTRA_SETTINGS_INTENT"

private const val EXTRA_LAUNCH_INTENT = "EXTRA_LAUNCH_INTENT"

class UpdateNotificationActivity : Activity() {

    companion object {
        /**
         * Both intents travel as Parcelable extras, and onCreate leaves without navigating if
         * either is absent.
         */
        fun newIntent(context: Context, settingsIntent: Intent, launchIntent: Intent): Intent {
            return Intent(context, UpdateNotificationActivity::class.java).apply {
                putExtra(EXTRA_SETTINGS_INTENT, settingsIntent)
                putExtra(EXTRA_LAUNCH_INTENT, launchIntent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val settingsIntent: Intent? = intent.getParcelableExtra(EXTRA_SETTINGS_INTENT)
        val launchIntent: Intent? = intent.getParcelableExtra(EXTRA_LAUNCH_INTENT)

        if (settingsIntent == null || launchIntent == null) {
            finish()
            return
        }

        settingsIntent.apply {
            // SINGLE_TOP with CLEAR_TOP reuses an existing settings activity and removes anything
            // above it instead of adding a copy.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        launchIntent.apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // True means nothing lies below in this task, so the launch intent is put under settings
        // to give back navigation a target.
        when (isTaskRoot) {
            true -> TaskStackBuilder.create(this).apply {
                addNextIntent(launchIntent)
                addNextIntent(settingsIntent)
                startActivities(intents)
            }
            false -> startActivity(settingsIntent)
        }

        finish()
    }

}
