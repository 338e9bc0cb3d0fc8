package com.zalsavel.android.net

/**
 * Sees each request on its way to the server and may change it, or answer it, before passing it on
 * with [Chain.proceed].
 */
fun interface Interceptor {
    fun intercept(chain: Chain): Response<String>

    interface Chain {
        val request: Request

        fun proceed(request: Request): Response<String>
    }
}

/**
 * Hands [request] to the interceptor at [index]; that interceptor's chain continues at the next one.
 */
class InterceptorChain(
    private val interceptors: List<Interceptor>,
    private val index: Int = 0,
    override val request: Request
) : Interceptor.Chain {
    override fun proceed(request: Request): Response<String> =
        interceptors[index].intercept(InterceptorChain(interceptors, index + 1, request))
}

/**
 * Answers a 401 with the request to send instead, or null to give up.
 */
fun interface Authenticator {
    fun authenticate(response: Response<*>): Request?
}
