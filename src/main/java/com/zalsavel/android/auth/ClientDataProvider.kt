package com.zalsavel.android.auth

import com.zalsavel.android.auth.dto.ClientInfo
import java.util.Locale

/**
 * What the sign-in service is told about the client: who it is, where to redirect, the app's locale.
 */
class ClientDataProvider(configuration: TorlatroAuth.Configuration) {
    val clientInfo = ClientInfo(configuration.backendEnvironment.clientId, configuration.appName, configuration.redirectUrl)
    val locale: Locale = configuration.appLocale
}
