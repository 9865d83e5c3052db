/*
 * Tests Catalog against a MockWebServer that answers each request by its action query parameter
 * and returns 404 for actions with no answer. It covers parsing live sections and categories, the
 * memory and disk caches, and HTTP error mapping. It also covers short EPG and archive listings
 * with Base64 text and second-based timestamps, and the stream, episode and catch-up URL formats.
 * The playlist's URL is the server's root and its username contains a space, so each URL check
 * also tests percent-encoding.
 */
package com.evvotec.player.data

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val server = MockWebServer()
    /**
     * Answers keyed by action; each test fills in the ones its calls need.
     */
    private val answers = HashMap<String, MockResponse>()
    /**
     * Seconds, as the EPG timestamps are; now is fixed once per test, and listings are placed
     * around it.
     */
    private val hour = 3_600L
    private val now = System.currentTimeMillis() / 1000

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                answers[request.requestUrl!!.queryParameter("action")] ?: MockResponse().setResponseCode(404)
        }
    }

    /**
     * Without the trailing slash the base joins paths as base/live/..., matching the expected URLs
     * below.
     */
    private val playlist = Playlist(7, "P", "xtream", server.url("/").toString().trimEnd('/'), "u s", "p")
    /**
     * Each call makes a fresh Catalog with an empty memory; files an earlier one wrote stay on
     * disk.
     */
    private fun catalog() = Catalog(ApplicationProvider.getApplicationContext(), { OkHttpClient() }, "UA")
    private fun answer(action: String, body: Any) { answers[action] = MockResponse().setBody(body.toString()) }
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    /**
     * One EPG listing with Base64 title and description and timestamps as strings; has_archive is
     * added only when given.
     */
    private fun listing(start: Long, stop: Long, title: String, archive: Int? = null) = JSONObject()
        .put("title", b64(title)).put("description", b64("About $title"))
        .put("start_timestamp", "$start").put("stop_timestamp", "$stop").apply { archive?.let { put("has_archive", it) } }

    @After fun stop() = server.shutdown()

    @Test fun loadsAnXtreamSectionWithItsCategories() {
        answer("get_live_categories", """[{"category_id":"1","category_name":" News "},{"category_id":2,"category_name":"Sport"}]""")
        // Mixes numeric and string ids, padded names, a relative icon, a zero rating and a
        // non-object entry, to show how each is normalised.
        answer("get_live_streams", """[
            {"stream_id":101,"name":" One ","stream_icon":"http://img/1.png","category_id":"1","tv_archive":1,"tv_archive_duration":"3","epg_channel_id":"one.tv","rating":"0"},
            {"stream_id":"102","name":"Two","stream_icon":"logo.png","category_id":"2","rating":"7.5","releaseDate":"2019-05-01"},
            "not an object"]""")
        val section = catalog().load(playlist, Kind.LIVE, force = false)
        assertEquals(listOf(Category("1", "News"), Category("2", "Sport")), section.categories)
        // Only two items result; the non-object entry is skipped.
        val (one, two) = section.items
        // The string 3 becomes archiveDays 3, and a zero rating becomes null.
        assertEquals(listOf("101", "One", "http://img/1.png", "1", 3, "one.tv", null),
            listOf(one.id, one.name, one.icon, one.categoryId, one.archiveDays, one.epgId, one.rating))
        // A relative icon path becomes null, and the year is taken from the release date.
        assertEquals(listOf(null, "7.5", "2019"), listOf(two.icon, two.rating, two.year))
        assertEquals(listOf("102"), section.inCategory("2").map { it.id })
        assertEquals(2, section.inCategory(Section.ALL).size)
        // The first request fetches categories, with the space in the username encoded as %20.
        assertTrue(server.takeRequest().path!!.contains("username=u%20s&password=p&action=get_live_categories"))
    }

    @Test fun answersFromTheDiskCacheAndFallsBackToAStaleCopy() {
        answer("get_vod_categories", "[]")
        answer("get_vod_streams", """[{"stream_id":5,"name":"Film","category_id":"9","container_extension":"mkv"}]""")
        // Loading a section costs two requests: categories and streams.
        catalog().load(playlist, Kind.MOVIE, force = false)
        assertEquals(2, server.requestCount)
        // A new catalog has no memory, so this comes from the files on disk.
        assertEquals("Film", catalog().load(playlist, Kind.MOVIE, force = false).items.single().name)
        assertEquals(2, server.requestCount)
        // With the server down, a forced reload falls back to the stale copy on disk.
        server.shutdown()
        assertEquals("Film", catalog().load(playlist, Kind.MOVIE, force = true).items.single().name)
    }

    @Test fun httpFailuresBecomePlaylistErrors() {
        // 401 and 403 share one code; 404 and 500 each have their own.
        for ((status, code) in listOf(401 to "E-2002", 403 to "E-2002", 404 to "E-2005", 500 to "E-2006")) {
            answers["get_series_categories"] = MockResponse().setResponseCode(status)
            val error = runCatching { catalog().load(playlist, Kind.SERIES, force = true) }.exceptionOrNull()
            assertEquals(code, (error as AppError).code)
        }
    }

    @Test fun shortEpgDecodesTitlesAndKeepsSixProgrammesNotEnded() {
        // Eleven hour-long programmes offset by half an hour: Show -3 to -1 have ended, Show 0
        // runs from now-30min to now+30min, so Show 0 to 5 are the six kept.
        val listings = JSONArray((-3..7).map { i -> listing(now + i * hour - 1800, now + (i + 1) * hour - 1800, "Show $i") })
        answer("get_short_epg", JSONObject().put("epg_listings", listings))
        val entry = MediaEntry("101", "One", null, "1", null, null, archiveDays = 2)
        val epg = catalog().shortEpg(playlist, entry)
        assertEquals((0..5).map { "Show $it" }, epg.map { it.title })
        assertEquals("About Show 0", epg[0].description)
        // Without a has_archive flag a programme is archived when the channel keeps an archive.
        assertTrue(epg.all { it.hasArchive })
    }

    @Test fun archiveHoldsPastArchivedProgrammesOfTheArchiveWindowNewestFirst() {
        // With a one-day window, only ended programmes marked has_archive 1 from the last 24 hours
        // stay: Too old is 30 hours back, Not kept is 0, and On air has not ended.
        answer("get_simple_data_table", JSONObject().put("epg_listings", JSONArray(listOf(
            listing(now - 30 * hour, now - 29 * hour, "Too old", 1),
            listing(now - 5 * hour, now - 4 * hour, "Earlier", 1),
            listing(now - 3 * hour, now - 2 * hour, "Not kept", 0),
            listing(now - 2 * hour, now - hour, "Later", 1),
            listing(now - 600, now + 600, "On air", 1),
        ))))
        val entry = MediaEntry("101", "One", null, "1", null, null, archiveDays = 1)
        // The two kept programmes come newest first.
        assertEquals(listOf("Later", "Earlier"), catalog().archive(playlist, entry).map { it.title })
    }

    @Test fun buildsStreamEpisodeAndCatchupUrls() {
        val c = catalog()
        val base = playlist.url
        val channel = MediaEntry("101", "One", null, "1", null, null)
        assertEquals("$base/live/u%20s/p/101", c.urls(playlist, Kind.LIVE, channel).first())
        assertEquals(listOf("$base/movie/u%20s/p/5.mkv"), c.urls(playlist, Kind.MOVIE, MediaEntry("5", "F", null, "9", "mkv", null)))
        assertEquals(listOf("http://direct/x.ts"), c.urls(playlist, Kind.LIVE, MediaEntry("x", "X", null, "1", null, "http://direct/x.ts")))
        assertEquals(listOf("$base/series/u%20s/p/77.mp4"), c.episodeUrls(playlist, Episode("77", "Pilot", 1, 1, "mp4")))
        // Catch-up times are formatted in the default zone, so UTC is set for the check and
        // restored in finally.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // The start is formatted to the minute, as the expected URLs show, and the 45-minute span
        // gives duration 45.
        val programme = Programme("News", null, 1_700_000_000_000, 1_700_000_000_000 + 45 * 60_000, true)
        try {
            // Two forms come back in this order: the path-style timeshift URL, then timeshift.php
            // with query parameters.
            assertEquals(listOf("$base/timeshift/u%20s/p/45/2023-11-14:22-13/101",
                "$base/streaming/timeshift.php?username=u%20s&password=p&stream=101&start=2023-11-14:22-13&duration=45"),
                c.catchupUrls(playlist, channel, programme))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun aPlaylistWithoutXtreamCredentialsHasNoXtreamUrls() {
        val m3u = Playlist(8, "M", "m3u", "http://host/list.m3u", null, null)
        // With a null username and password no Xtream stream URL is built, so the list is empty.
        assertTrue(catalog().urls(m3u, Kind.LIVE, MediaEntry("1", "A", null, "c", null, null)).isEmpty())
        assertSame(null, catalog().xmltvUrl(playlist))
        // Movie details also need Xtream credentials, so the m3u playlist gets null.
        assertNull(catalog().movieDetails(m3u, MediaEntry("1", "A", null, "c", null, null)))
    }
}
