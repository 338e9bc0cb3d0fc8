package com.zalsavel.android.auth

import android.content.Context
import com.zalsavel.android.auth.repository.BaseUriRepository
import com.zalsavel.android.auth.repository.CodeVerifierRepository
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The parts the auth library works with, built once from its [configuration].
 */
internal class TorlatroAuthServices(val configuration: TorlatroAuth.Configuration) {
    val logger = configuration.logger
    val httpClient = configuration.httpClient
    val tokenStorage = configuration.tokenStorage
    val preferences = configuration.context.getSharedPreferences("zalsavel_auth", Context.MODE_PRIVATE)
    val clientDataProvider = ClientDataProvider(configuration)
    val baseUriRepository = BaseUriRepository(configuration.backendEnvironment, httpClient, tokenStorage)
    val oAuthUriManager = OAuthUriManager.create(baseUriRepository, CodeVerifierRepository(configuration.context), clientDataProvider)

    /**
     * Network calls, and the callbacks that answer them, run here one at a time.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
}
