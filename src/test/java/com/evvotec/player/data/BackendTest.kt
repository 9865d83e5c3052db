/*
 * Runs Backend against a MockWebServer: sync parsing, caching and error mapping, which update
 * offers and proxies are kept, and the metadata and season lookups. Backend's requests always
 * target API_BASE_URL, so an interceptor redirects scheme, host and port to the mock server but
 * keeps path and query. That lets the tests assert the exact paths sent. Each backend call
 * consumes one queued response, in the order they were enqueued.
 */
package com.evvotec.player.data

import androidx.test.core.app.ApplicationProvider
import com.evvotec.player.BuildConfig
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val server = MockWebServer()
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())
    private val backend = Backend(prefs, Identity("02:aa:bb:cc:dd:ee", "s3cret", "androidtv"), "UA")
    /** The app's requests go to API_BASE_URL; this client hands them to the mock server instead. */
    private val http = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        // Path, query, method and headers pass through unchanged, so takeRequest shows exactly
        // what Backend built.
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    /**
     * A sync answer whose update and proxy default to JSON null; callers splice in raw JSON text
     * for either.
     */
    private fun account(update: String = "null", proxy: String = "null") = """{
        "device": {"mac": "02:aa:bb:cc:dd:ee", "deviceKey": "K-1", "status": "expired", "expiresAt": null},
        "brand": {"name": "Brand", "primaryColor": "#112233", "logoUrl": ""},
        "proxy": $proxy, "update": $update, "portalUrl": "http://portal",
        "playlists": [{"id": 3, "name": "List", "type": "xtream", "url": "http://iptv", "username": "u", "password": "p"}],
        "features": {"tmdb": true}}"""

    /**
     * Queues one answer and syncs with a last-error text, which the request body must carry.
     */
    private fun sync(body: String, code: Int = 200): Account {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        return backend.sync(http, "E-1 last")
    }

    @After fun stop() = server.shutdown()

    @Test fun syncParsesTheAccountAndCachesIt() {
        val account = sync(account())
        // The licence server's stand-in refuses; the rest of its answer is parsed and cached all the same.
        assertEquals(DeviceInfo("02:aa:bb:cc:dd:ee", "K-1", "expired", null), account.device)
        assertEquals(BrandInfo("Brand", "#112233", null, null, null, null), account.brand)
        assertEquals(listOf(Playlist(3, "List", "xtream", "http://iptv", "u", "p")), account.playlists)
        assertEquals(listOf("http://portal", true), listOf(account.portalUrl, account.tmdb))
        assertEquals(account, backend.cached())
        val sent = server.takeRequest()
        assertEquals("/api/v1/device/sync", sent.path)
        val body = JSONObject(sent.body.readUtf8())
        // versionCode 4 is the app's own build number as sent; the update test below relies on 4
        // being current.
        assertEquals(listOf(BuildConfig.BRAND_SLUG, "02:aa:bb:cc:dd:ee", "s3cret", 4, "E-1 last"),
            listOf(body["brand"], body["mac"], body["secret"], body["versionCode"], body["lastError"]))
        // A cached account missing required fields reads back as null instead of throwing.
        prefs.accountJson = "{\"device\": {}}"
        assertNull(backend.cached())
    }

    @Test fun syncFailuresBecomeActivationErrors() {
        // Each status maps to its own activation code, whatever the error body says.
        for ((code, expected) in listOf(403 to "E-1004", 404 to "E-1003", 500 to "E-1002")) {
            val error = runCatching { sync("""{"error": "brand_disabled"}""", code) }.exceptionOrNull() as AppError
            assertEquals(expected, error.code)
        }
        // A body that is not JSON still fails, with the status as the hint.
        val error = runCatching { sync("oops", 502) }.exceptionOrNull() as AppError
        assertEquals("HTTP 502", error.hint)
        // A failed sync keeps nothing.
        assertNull(backend.cached())
    }

    @Test fun offersOnlyNewerUpdatesAndOnlyCompleteProxies() {
        val update = """{"versionCode": %d, "versionName": "1.0", "force": true, "url": "http://x/a.apk"}"""
        // An offer for version 4, the one already running, is dropped; 5 is newer and kept with
        // its fields.
        assertNull(sync(account(update = update.format(4))).update)
        assertEquals(UpdateInfo(5, "1.0", true, null, "http://x/a.apk"), sync(account(update = update.format(5))).update)
        // Each partial proxy lacks something: a port, a usable type, or any type; each yields no
        // proxy.
        for (partial in listOf("""{"type": "http", "host": "p"}""", """{"type": "none", "host": "p", "port": 8}""",
                """{"host": "p", "port": 8}""")) {
            assertNull(sync(account(proxy = partial)).proxy)
        }
        // A proxy with only a username keeps it and gets a null password.
        assertEquals(ProxyInfo("socks5", "p", 1080, "me", null),
            sync(account(proxy = """{"type": "socks5", "host": "p", "port": 1080, "username": "me"}""")).proxy)
    }

    @Test fun metadataAndSeasonsParseAMatchAndNothingOtherwise() {
        // The default locale fills the lang parameter as a language tag, pt-BR here.
        Locale.setDefault(Locale.forLanguageTag("pt-BR"))
        // The odd values show the clean-up: a zero runtime becomes null and a blank genre is
        // dropped.
        server.enqueue(MockResponse().setBody("""{"found": true, "tmdbId": 42, "type": "tv", "title": "Show",
            "overview": "Plot", "year": 2010, "runtime": 0, "rating": 7.25, "genres": ["Drama", ""],
            "cast": [{"name": "Ann", "character": "Queen"}], "seasons": [{"number": 1, "episodes": 8}], "trailer": "abc"}"""))
        val meta = backend.meta(http, true, "Show & Co", "2010")!!
        assertEquals(listOf(42L, true, "Show", "Plot", 2010, null, 7.25, listOf("Drama"), "abc"),
            listOf(meta.tmdbId, meta.isTv, meta.title, meta.overview, meta.year, meta.runtime, meta.rating, meta.genres, meta.trailer))
        assertEquals(listOf(CastMember("Ann", "Queen", null)), meta.cast)
        assertEquals(listOf(SeasonMeta(1, null, 8, null)), meta.seasons)
        val request = server.takeRequest()
        // The & in the title is encoded as %26 and the spaces as %20.
        assertEquals("/api/v1/meta/tv?title=Show%20%26%20Co&year=2010&lang=pt-BR", request.path)
        // Metadata requests carry the device secret in a header.
        assertEquals("s3cret", request.getHeader("X-Device-Secret"))

        server.enqueue(MockResponse().setBody("""{"found": false}"""))
        // A year that is not plain digits, such as 2019?, is left out of the query.
        assertNull(backend.meta(http, false, "Film", "2019?"))
        assertEquals("/api/v1/meta/movie?title=Film&lang=pt-BR", server.takeRequest().path)

        // The bare 7 in the episode list is not an object and is skipped.
        server.enqueue(MockResponse().setBody("""{"found": true, "episodes": [{"number": 2, "name": "Two", "runtime": 41, "rating": 8.5}, 7]}"""))
        assertEquals(listOf(EpisodeMeta(2, "Two", null, null, 41, null, 8.5)), backend.season(http, 42, 1))
        assertEquals("/api/v1/meta/tv/42/season/1?lang=pt-BR", server.takeRequest().path)
        // A failed season lookup yields an empty list, not an exception.
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(emptyList<EpisodeMeta>(), backend.season(http, 42, 2))
    }
}
