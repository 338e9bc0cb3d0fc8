package com.torlatro.sdk.core.auth

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import org.json.JSONObject

/**
 * Reports each check of a sign-in token: started, accepted, or found invalid and why.
 */
interface AuthAnalyticsReporter {
    fun reportVerifyStarted()
    fun reportVerifySuccess()
    fun reportVerifySuccessTokenInvalid(reason: String)

    companion object {
        fun create(analytics: Analytics): AuthAnalyticsReporter = object : AuthAnalyticsReporter {
            override fun reportVerifyStarted() = dispatch("VerifyStarted")

            override fun reportVerifySuccess() = dispatch("VerifySuccess")

            override fun reportVerifySuccessTokenInvalid(reason: String) =
                dispatch("VerifySuccessTokenInvalid", JSONObject().put("reason", reason))

            private fun dispatch(action: String, details: JSONObject = JSONObject()) = analytics.dispatch(
                Gdp.Event(domain = "Authentication", subdomain = "Token", page = "Verify", action = action, payload = details)
            )
        }
    }
}
