/*
 * Adapts a library Response<String> to NetworkClient.Response by forwarding each accessor. It also
 * keeps the ServiceUrl the request used, so that URL can be invalidated later.
 */
package com.torlatro.sdk.commons.network

class ResponseWrapper(private val url: ServiceUrl?, private val response: com.zalsavel.android.net.Response<String>) : NetworkClient.Response {
    override fun isSuccessful(): Boolean = response.isSuccessful

    override fun body(): String? = response.body

    override val code: Int
        get() = response.code

    override fun errorBody(): String? = response.errorBody

    override fun headers(): Map<String, List<String>> = response.headers

    /**
     * Does nothing when the wrapper was built with a null ServiceUrl.
     */
    override fun invalidateUrl() {
        url?.invalidate()
    }
}
