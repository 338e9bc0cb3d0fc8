/*
 * Checks the client built by httpClient against a MockWebServer bound to 127.0.0.1. The tests
 * cover interceptors, JSON deserialization, query encoding, request bodies, a retry through the
 * authenticator after a 401, error bodies on async calls, and cookie storage. Each test queues its
 * responses first and then takes the recorded requests in the same order they were sent.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonDeserializer
import com.zalsavel.android.serialization.annotations.JsonDeserialize
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import java.net.HttpCookie
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Fields are filled from the JSON keys named in the annotations; locale may be null.
 */
class Account(@JsonDeserialize("account_id") val id: String, @JsonDeserialize("locale") val locale: String?)

class HttpClientTest {

    @get:Rule
    val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    /**
     * Turns the mock server's address into the client's own HttpUrl type.
     */
    private fun url(path: String) = HttpUrl.parse(server.url(path).toString())

    @Test
    fun `GET and POST go through the interceptors to the server`() {
        val client = httpClient {
            interceptors.add(Interceptor { chain ->
                val headers = Headers().apply { putAll(chain.request.headers); put("X-App", listOf("pos")) }
                chain.proceed(Request(chain.request.url, chain.request.method, headers, chain.request.body))
            })
        }
        server.enqueue(MockResponse().setBody("""[{"account_id":"a1","locale":"en_US"}]"""))
        server.enqueue(MockResponse().setResponseCode(201).setBody("created"))

        // The anonymous TypeWrapper subclass keeps the generic List<Account> type available to the
        // deserializer at run time.
        val accounts = client.executeRequest(
            request { setUrl(HttpUrl.Builder(url("/v1/account")).queryParam("q", "a b").build()) },
            object : JsonDeserializer.TypeWrapper<List<Account>>() {}
        )
        val json = """{"n":"é"}"""
        val created = client.executeRequest(request {
            setUrl(url("/v1/items"))
            setMethod(HttpMethod.POST)
            setBody(object : RequestBody {
                override val contentType = ContentType.APPLICATION_JSON
                // The length is in bytes, not characters: the nine characters of the JSON become
                // ten bytes because é takes two bytes in UTF-8.
                override val contentLength = json.toByteArray().size.toLong()
                // The getter opens a fresh stream on every read.
                override val inputStream get() = json.byteInputStream()
            })
        })

        assertEquals("a1" to "en_US", accounts.body!!.single().let { it.id to it.locale })
        assertEquals(201 to "created", created.code to created.body)
        server.takeRequest().run {
            // The space in the query value is sent as %20.
            assertEquals("GET /v1/account?q=a%20b", "$method $path")
            assertEquals("pos", getHeader("X-App"))
        }
        server.takeRequest().run {
            assertEquals("POST" to json, method to body.readUtf8())
            // The client adds a charset to the JSON content type.
            assertEquals("application/json; charset=UTF-8" to "pos", getHeader("Content-Type") to getHeader("X-App"))
        }
    }

    @Test
    fun `a 401 is answered through the authenticator and an error keeps its body`() {
        val client = httpClient {
            // Retries only once: if the 401 already came from a retry, null gives up. The retry
            // copies the URL and adds the fresh bearer token.
            authenticator = Authenticator { response ->
                if (response.priorResponse != null) null
                else request { setUrl(response.request.url); header("Authorization", "Bearer fresh") }
            }
        }
        server.enqueue(MockResponse().setResponseCode(401).setBody("expired"))
        server.enqueue(MockResponse().setBody("ok"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("boom"))

        val response = client.executeRequest(request { setUrl(url("/v1/account")) })
        val failed = CompletableFuture<Response<String>>()
        // The 500 arrives through the success callback; the failure callback completes the future
        // only on an exception.
        client.executeRequestAsync(request { setUrl(url("/v1/account")) }, { failed.complete(it) }, { failed.completeExceptionally(it) })
        val error = failed.get(5, TimeUnit.SECONDS)

        assertEquals(200 to "ok", response.code to response.body)
        assertEquals(401 to "expired", response.priorResponse!!.code to response.priorResponse!!.errorBody)
        // The first request went out without Authorization; only the retry carried it.
        assertNull(server.takeRequest().getHeader("Authorization"))
        assertEquals("Bearer fresh", server.takeRequest().getHeader("Authorization"))
        assertFalse(error.isSuccessful)
        assertEquals(500 to "boom", error.code to error.errorBody)
        // For an unsuccessful response the text is in errorBody and body is null.
        assertNull(error.body)
    }

    @Test
    fun `a body keeps its line breaks and the Cookie header is the caller's or the stored cookies joined by semicolons`() {
        val client = httpClient {
            cookiesStorage = object : CookiesStorage {
                // An in-memory store that replaces its whole list on each save.
                var cookies = emptyList<HttpCookie>()
                override fun load() = cookies
                override fun save(cookies: List<HttpCookie>) { this.cookies = cookies }
            }
        }
        // Two cookies with different paths, /v1 and /.
        server.enqueue(MockResponse().setBody("a\nb\n").addHeader("Set-Cookie", "s=1; Path=/v1").addHeader("Set-Cookie", "t=2; Path=/"))
        server.enqueue(MockResponse())

        // Stored cookies are found by domain, so the address names the server by IP; the longer cookie path goes first.
        val account = HttpUrl.parse("http://127.0.0.1:${server.port}/v1/account")
        // A Cookie header set by the caller is sent as it stands; the stored cookies are used for
        // the next request, which sets none.
        val response = client.executeRequest(request { setUrl(account); header("Cookie", "c=3") })
        client.executeRequest(request { setUrl(account) })

        assertEquals("a\nb\n", response.body)
        assertEquals("c=3", server.takeRequest().getHeader("Cookie"))
        // Both stored cookies match /v1/account, joined with "; ", and the one with the longer
        // path, /v1, comes first.
        assertEquals("s=1; t=2", server.takeRequest().getHeader("Cookie"))
    }
}
