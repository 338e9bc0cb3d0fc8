package com.zalsavel.android.auth.tasks

import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.core.data.result.Result

/**
 * The result of a browser sign-in whose caller is gone, e.g. after the process was restarted
 * while the browser was open.
 */
data class RestoredAuthTaskResultInfo(val result: Result<AuthData, Throwable>)
