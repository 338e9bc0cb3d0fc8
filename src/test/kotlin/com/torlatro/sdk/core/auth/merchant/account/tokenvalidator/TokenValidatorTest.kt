/*
 * Runs the validator from createTokenValidator against a StandInBackend, through the real account
 * HTTP wrapper and service URL repository. A token the backend issued validates to Success with
 * its merchant id. An unknown token or a forced 403 gives InvalidatedByRemote, while a forced 503
 * gives CouldNotValidate. Each route override replaces the backend's answer to the account request
 * for the calls that follow, so the same valid token can be checked against each status in turn.
 */
package com.torlatro.sdk.core.auth.merchant.account.tokenvalidator

import android.app.Application
import com.torlatro.sdk.analytics.datadog.createDatadogUtil
import com.torlatro.sdk.config
import com.torlatro.sdk.core.auth.merchant.account.ServiceUrlRepositoryImpl
import com.torlatro.sdk.io.network.http.account.createAccountHttpWrapper
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.create
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.backend.StandInBackend
import stubs.backend.environment

/**
 * A connection token is rejected only when the account service says so (401, 403, 407); any other
 * failure leaves it to be tried again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenValidatorTest {

    @Test
    fun rejectsOnlyWhatTheAccountServiceRefuses(): Unit = StandInBackend().use { backend ->
        val context = RuntimeEnvironment.getApplication()
        val appInfo = AppInfo.create(context, "device")
        // The wrapper is built from the app info and a Datadog helper made with a config from an
        // empty block. The same wrapper serves both the URL repository and the validator.
        val http = createAccountHttpWrapper(context, appInfo, createDatadogUtil(config(context) {}, appInfo))
        val validator = createTokenValidator(ServiceUrlRepositoryImpl(backend.environment(""), http, false), http)
        backend.addAccount(StandInBackend.Account("merchant-1"))
        val token = backend.issueToken("merchant-1")

        runBlocking {
            assertEquals(ValidateResult.Success("merchant-1"), validator.validate(token))
            assertEquals(ValidateResult.Failure.InvalidatedByRemote, validator.validate("unknown"))
            // Overriding the GET /v1/account route makes the next validation of a valid token see
            // this status instead of the account.
            backend.routes["GET /v1/account"] = { StandInBackend.Reply(403) }
            assertEquals(ValidateResult.Failure.InvalidatedByRemote, validator.validate(token))
            backend.routes["GET /v1/account"] = { StandInBackend.Reply(503) }
            assertEquals(ValidateResult.Failure.CouldNotValidate, validator.validate(token))
        }
    }
}
