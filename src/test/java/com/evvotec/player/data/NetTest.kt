/*
 * Checks that a client built by Net.client for an HTTP proxy with a user name and password answers
 * a 407 proxy challenge with Basic credentials once, using a MockWebServer that plays the proxy.
 */
package com.evvotec.player.data

import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NetTest {
    private val proxy = MockWebServer()

    @After fun stop() = proxy.shutdown()

    @Test fun anHttpProxyWithCredentialsAnswersTheChallengeOnce() {
        val client = Net.client(ProxyInfo("http", proxy.hostName, proxy.port, "me", "pw"))
        val challenge = MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic realm=\"p\"")
        proxy.enqueue(challenge)
        proxy.enqueue(MockResponse().setBody("ok"))
        client.newCall(Request.Builder().url("http://iptv.example/list").build()).execute().use {
            assertEquals("ok", it.body!!.string())
        }
        val first = proxy.takeRequest()
        // The first attempt goes to the proxy with the absolute URL in its request line and no
        // credentials; they are added only after the 407.
        assertEquals("GET http://iptv.example/list HTTP/1.1", first.requestLine)
        assertNull(first.getHeader("Proxy-Authorization"))
        assertEquals("Basic bWU6cHc=", proxy.takeRequest().getHeader("Proxy-Authorization"))
        // Rejected credentials are not sent over and over.
        proxy.enqueue(challenge)
        proxy.enqueue(challenge)
        client.newCall(Request.Builder().url("http://iptv.example/list").build()).execute().use {
            assertEquals(407, it.code)
        }
        // Each call makes two requests, one challenged and one retry, so a second 407 reaches the
        // caller instead of being retried again.
        assertEquals(4, proxy.requestCount)
    }
}
