package com.torlatro.sdk.analytics

import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.meta.AppInfo

fun Herd.Adapter.Companion.create(userModule: UserModule, appInfo: AppInfo): Analytics.Adapter =
    Herd.Adapter({ userModule.userID }, { userModule.countryId?.name }, appInfo)

fun Gdp.Adapter.Companion.create(userModule: UserModule, appInfo: AppInfo): Analytics.Adapter =
    Gdp.Adapter({ userModule.userID }, { userModule.countryId?.name }, appInfo)
