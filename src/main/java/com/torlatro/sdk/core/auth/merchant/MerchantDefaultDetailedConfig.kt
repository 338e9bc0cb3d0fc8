package com.torlatro.sdk.core.auth.merchant

import androidx.lifecycle.MutableLiveData
import com.torlatro.sdk.core.auth.User

@Volatile
internal var mutableUserConfigState: MutableUserConfigState? = null

/**
 * Every LiveData here receives each auth state that MutableUserConfigState posts.
 */
@Volatile
internal var publicApis: MutableSet<MutableLiveData<User.AuthState>> = mutableSetOf()
