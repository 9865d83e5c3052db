/*
 * Acts as the HTTP proxy between the app and the backend. A MockWebServer dispatcher logs each
 * requested URL and counts concurrent requests. It can also delay or refuse a request before
 * OkHttp replays it to its real target, and it copies the answer back. Successful sync answers get
 * a proxy block naming this server. accountJson applies the same rewrite to an account fetched
 * directly, so it can be cached before launch. The log and counters are read on test threads while
 * dispatch runs on the server's threads.
 */
package com.evvotec.player

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/**
 * An HTTP proxy for an account to name: it passes each request on to the stubs and records it.
 * Its sync answers name itself as the account's proxy, and pass the update offer through [edit]
 * (the backend's data as an operator would set it).
 */
class Relay(
    private val delayMs: (String) -> Long = { 0 },
    private val refuse: (String) -> Boolean = { false },
    private val edit: (JSONObject) -> Unit = {},
) {
    val server = MockWebServer()
    // Request targets in arrival order; these are absolute URLs, because a client talking to a
    // proxy puts the full URL in the request line.
    val seen = CopyOnWriteArrayList<String>()
    // Requests currently inside dispatch; mostAtOnce keeps the peak, so a test can see how many
    // requests overlapped.
    private val running = AtomicInteger()
    val mostAtOnce = AtomicInteger()
    private val client = OkHttpClient()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The second token of the request line is the target; Request.Builder.url below
                // needs it absolute.
                val url = request.requestLine.split(' ')[1]
                seen += url
                // Raises the peak if the new in-flight count is higher: with two requests still
                // running, a third makes running 3 and mostAtOnce at least 3.
                mostAtOnce.accumulateAndGet(running.incrementAndGet(), ::maxOf)
                try {
                    // The delay happens inside the counted section, so slow URLs overlap and push
                    // up mostAtOnce.
                    Thread.sleep(delayMs(url))
                    // A refused request is still logged, and finally still frees its slot.
                    if (refuse(url)) return MockResponse().setResponseCode(500)
                    // Only a non-empty body is forwarded; OkHttp rejects a body on GET, so an
                    // empty one must stay null.
                    val body = if (request.bodySize > 0) request.body.readByteArray()
                        .toRequestBody(request.getHeader("Content-Type")?.toMediaTypeOrNull()) else null
                    val forward = Request.Builder().url(url).method(request.method!!, body)
                    // Host and connection headers are dropped; OkHttp sets its own for the new
                    // request.
                    request.headers.filter { it.first !in setOf("Host", "Proxy-Connection", "Connection") }
                        .forEach { forward.header(it.first, it.second) }
                    client.newCall(forward.build()).execute().use { answer ->
                        var bytes = answer.body!!.bytes()
                        // Only successful sync answers are parsed and rewritten; an error body
                        // need not be JSON.
                        if (url.endsWith("/device/sync") && answer.isSuccessful) {
                            bytes = JSONObject(String(bytes)).apply {
                                put("proxy", JSONObject().put("type", "http").put("host", server.hostName).put("port", server.port))
                                // getJSONObject throws when update is missing, so this expects
                                // sync answers that carry an update object.
                                edit(getJSONObject("update"))
                            }.toString().toByteArray()
                        }
                        val response = MockResponse().setResponseCode(answer.code)
                        // Content-Length is left out because the rewrite can change the body's
                        // size; setBody supplies the new length.
                        answer.headers.filter { it.first != "Content-Length" }.forEach { response.addHeader(it.first, it.second) }
                        return response.setBody(Buffer().write(bytes))
                    }
                } finally {
                    // Runs on every exit, including the 500 return and exceptions, so running
                    // never drifts upward.
                    running.decrementAndGet()
                }
            }
        }
    }

    /** The stand-in's refusal for this device, with this relay as its proxy: what an app caches. */
    fun accountJson(mac: String, secret: String): String {
        // Goes to the backend directly, not through this relay, so it adds nothing to seen.
        val sync = Request.Builder().url(BuildConfig.API_BASE_URL + "/api/v1/device/sync")
            .post(JSONObject().put("mac", mac).put("secret", secret).toString().toRequestBody())
            .build()
        val json = JSONObject(client.newCall(sync).execute().body!!.string())
        // Same proxy block and edit as dispatch applies, giving the JSON an app would have cached
        // after a sync through this relay.
        json.put("proxy", JSONObject().put("type", "http").put("host", server.hostName).put("port", server.port))
        edit(json.getJSONObject("update"))
        return json.toString()
    }
}
