package com.zalsavel.android.auth

import android.app.Activity

/**
 * Where the next browser sign-in starts: the activity that opens the browser and the toolbar
 * colour of the Custom Tab it opens in, if any.
 */
class BrowserAuthTaskSpec(val activity: Activity, val toolbarColor: Int? = null)
