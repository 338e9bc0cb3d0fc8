package com.zalsavel.android.auth.dto

/**
 * The client as the sign-in service knows it.
 */
data class ClientInfo(val clientId: String, val appName: String, val redirectUrl: String)
