/*
 * Turns one playlist, either an Xtream-style account or a plain M3U file, into browsable sections,
 * item details, programme guides and playable URLs. Every network read goes through fetch, which
 * keeps each answer as a disk file named by a digest of playlist identity plus request, then
 * parsed or smallJson turns that file into objects. Parsed sections stay in memory until clear()
 * or a forced load. The M3U parse also fills the guide-URL and episode maps, so seriesInfo and
 * xmltvUrl call load first when those maps are still empty. Stream URLs are rebuilt from the
 * credentials on every call.
 */
package com.evvotec.player.data

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Catalogue and stream-URL resolution for Xtream (JSON `player_api`) and M3U playlists.
 * Responses are cached to disk, and the large lists are parsed as a stream.
 * Stream URLs are built from ids each time and never stored.
 */
class Catalog(context: Context, private val httpProvider: () -> OkHttpClient, private val userAgent: String) {

    /**
     * Disk cache for raw answers; files are named by fetch and emptied only by clear().
     */
    private val dir = File(context.cacheDir, "catalog").apply { mkdirs() }
    /**
     * Parsed sections keyed "playlistId:KIND", for example "7:LIVE".
     */
    private val memory = ConcurrentHashMap<String, Section>()
    /**
     * Filled only while an M3U header is parsed; read by xmltvUrl.
     */
    private val m3uGuideUrl = ConcurrentHashMap<Long, String>()
    /**
     * Per playlist, series key to its sorted episodes; written at the end of loadM3u and read by
     * seriesInfo.
     */
    private val m3uEpisodes = ConcurrentHashMap<Long, Map<String, List<Episode>>>()
    /**
     * Built XMLTV guides, reused by xmltv while younger than GUIDE_REBUILD_MS.
     */
    private val guides = ConcurrentHashMap<Long, GuideData>()
    /**
     * One lock object per playlist, so two guide builds for the same playlist never run at once
     * while different playlists build in parallel.
     */
    private val guideLocks = ConcurrentHashMap<Long, Any>()

    /**
     * Builds a fresh client on each access from the provider's client, with a 90-second read
     * timeout for large lists.
     */
    private val http get() = httpProvider().newBuilder().readTimeout(90, TimeUnit.SECONDS).build()

    /**
     * u and p are URL-encoded on each read, so credentials with '&' or '/' stay one query value or
     * path segment.
     */
    private class Xtream(val base: String, val user: String, val pass: String) {
        val u get() = Uri.encode(user)
        val p get() = Uri.encode(pass)
        fun api(action: String, extra: String = "") =
            "$base/player_api.php?username=$u&password=$p&action=$action$extra"
    }

    /**
     * Returns null when the playlist is neither typed "xtream" with credentials nor a URL carrying
     * them; callers treat null as "plain M3U".
     */
    private fun xtream(pl: Playlist): Xtream? {
        if (pl.type == "xtream" && pl.username != null && pl.password != null) {
            return Xtream(pl.url.trimEnd(*charArrayOf()), pl.username, pl.password)
        }
        // Otherwise take the credentials from the playlist URL's query, if it carries them.
        return runCatching {
            // Any parse failure inside this block gives null rather than an exception.
            val u = Uri.parse(pl.url)
            val user = u.getQueryParameter("username")
            val pass = u.getQueryParameter("password")
            if (u.path?.endsWith("") == true && !user.isNullOrEmpty() && !pass.isNullOrEmpty()) {
                // Rebuilds scheme, host and explicit port only, dropping path and query; getPort
                // is -1 when absent, so no colon is added then.
                val base = "${u.scheme}://${u.host}${if (u.port > 0) ":${u.port}" else ""}"
                Xtream(base, user, pass)
            } else null
        }.getOrNull()
    }

    /**
     * Decided from the stored fields and URL alone, with no network call.
     */
    fun isXtream(pl: Playlist) = xtream(pl) != null

    fun clear() {
        memory.clear()
        guides.clear()
        m3uGuideUrl.clear()
        m3uEpisodes.clear()
        // Removes cached answers too, so the next load of every playlist goes to the network.
        dir.listFiles()?.forEach { it.delete() }
    }

    /**
     * With force false a section already in memory is returned without touching disk or network.
     */
    fun load(pl: Playlist, kind: Kind, force: Boolean): Section {
        val key = "${pl.id}:$kind"
        if (!force) memory[key]?.let { return it }
        val x = xtream(pl)
        if (x == null) {
            // An M3U file yields all three kinds in one pass, so each is stored and the requested
            // one is read back; loadM3u always returns all three keys, so getValue finds it.
            for ((k, sec) in loadM3u(pl, force)) memory["${pl.id}:$k"] = sec
            return memory.getValue(key)
        }
        val (catAction, streamAction) = when (kind) {
            Kind.LIVE -> "get_live_categories" to "get_live_streams"
            Kind.MOVIE -> "get_vod_categories" to "get_vod_streams"
            Kind.SERIES -> "get_series_categories" to "get_series"
        }
        // Categories are fetched and parsed first; a failure here throws before the stream list is
        // requested.
        val cats = parsed(x.api(catAction), cacheKey(pl, catAction), force, ::parseCategories)
        val items = parsed(x.api(streamAction), cacheKey(pl, streamAction), force, ::parseStreams)
        val section = Section(cats, items)
        memory[key] = section
        return section
    }

    /** Full VOD details, loaded on demand. */
    fun movieDetails(pl: Playlist, entry: MediaEntry): MediaDetails? {
        // Returns null for M3U playlists and for answers without an "info" object.
        val x = xtream(pl) ?: return null
        val info = smallJson(
            x.api("get_vod_info", "" + Uri.encode(entry.id)),
            cacheKey(pl, "" + entry.id)
        ).optJSONObject("info") ?: return null
        return details(info, info.optJSONArray("backdrop_path"), entry.icon)
    }

    /** Series attributes and the episode list, loaded on demand. */
    fun seriesInfo(pl: Playlist, seriesId: String): SeriesInfo {
        // M3U series are answered from the episode map, which a non-forced load fills as a side
        // effect when it is still empty.
        if (seriesId.startsWith(M3U_SERIES)) {
            if (m3uEpisodes[pl.id] == null) load(pl, Kind.SERIES, false)
            return SeriesInfo(null, m3uEpisodes[pl.id]?.get(seriesId).orEmpty())
        }
        val x = xtream(pl) ?: return SeriesInfo(null, emptyList())
        val json = smallJson(
            x.api("get_series_info", "&series_id=${Uri.encode(seriesId)}"),
            cacheKey(pl, "series:$seriesId")
        )
        // The cover serves as the poster fallback when neither image field holds an http link.
        val info = json.optJSONObject("info")?.let {
            details(it, it.optJSONArray("backdrop_path"), it.text("cover"))
        }
        // Episodes are ordered by season, then by number within a season.
        return SeriesInfo(info, parseEpisodes(json).sortedWith(compareBy({ it.season }, { it.number })))
    }

    /**
     * Each field takes the first non-empty of its alternative keys, since servers name them
     * differently.
     */
    private fun details(info: JSONObject, backdrops: JSONArray?, fallbackPoster: String?): MediaDetails {
        // The duration text prefers "duration", then whole seconds split into hours and minutes
        // (5400 gives 1 and 30), then "episode_run_time" in minutes.
        val seconds = info.text("duration_secs")?.toLongOrNull()
        val duration = info.text("duration")?.takeIf { it != "" }
            ?: seconds?.let { "${it / 3600}" + "" + "${(it % 3600) / 60}min" }
            ?: info.text("episode_run_time")?.let { "$it min" }
        return MediaDetails(
            plot = info.text("plot") ?: info.text("description"),
            cast = info.text("cast") ?: info.text("actors"),
            director = info.text("director"),
            genre = info.text("genre"),
            releaseDate = info.text("releasedate") ?: info.text("release_date") ?: info.text("releaseDate"),
            rating = info.text("rating")?.takeIf { it != "0" && it != "0.0" },
            durationText = duration,
            backdrop = backdrops?.optString(0)?.takeIf { it.startsWith("http") },
            poster = info.text("movie_image")?.takeIf { it.startsWith("http") }
                ?: info.text("cover")?.takeIf { it.startsWith("http") } ?: fallbackPoster
        )
    }

    /** Up to six programmes of the channel's guide that have not ended yet; empty when there is no guide. */
    fun shortEpg(pl: Playlist, entry: MediaEntry): List<Programme> {
        val now = System.currentTimeMillis()
        // Programmes that already ended are dropped; of the rest the first six in list order are
        // kept.
        return guide(pl, entry).filter { it.end > now }.take(6)
    }

    /**
     * An XMLTV URL takes precedence over the Xtream short EPG; either branch turns any failure
     * into an empty list.
     */
    fun guide(pl: Playlist, entry: MediaEntry): List<Programme> =
        if (xmltvUrl(pl) != null) runCatching { xmltv(pl)?.programmes(entry) }.getOrNull().orEmpty()
        else xtream(pl)?.let { x ->
            runCatching {
                programmes(
                    smallJson(
                        x.api("get_short_epg", "&stream_id=${Uri.encode(entry.id)}&limit=40"),
                        cacheKey(pl, "" + entry.id),
                        ttl = 15L * 60 * 1000
                    ).optJSONArray("epg_listings"),
                    archiveDefault = entry.archiveDays > 0
                ).sortedBy { it.start }
            }.getOrDefault(emptyList())
        } ?: emptyList()

    /**
     * True when no XMLTV build is needed or one is already held; the URL lookup may itself load
     * the live section.
     */
    fun guideReady(pl: Playlist): Boolean = guides[pl.id] != null || xmltvUrl(pl) == null

    /** Explicit guide URL, or the one found in the M3U header (kept in memory only). */
    fun xmltvUrl(pl: Playlist): String? {
        // An explicit guide URL always wins; Xtream accounts otherwise have none.
        pl.epgUrl?.let { return it }
        if (xtream(pl) != null) return null
        // The M3U header URL is only known after the live section is parsed, so it is loaded once
        // here; failures are ignored and give null.
        if (!memory.containsKey("${pl.id}:${Kind.LIVE}")) runCatching { load(pl, Kind.LIVE, false) }
        return m3uGuideUrl[pl.id]
    }

    fun xmltv(pl: Playlist): GuideData? {
        val raw = xmltvUrl(pl) ?: return null
        // Checked before locking, then again inside the lock, so threads that waited for a build
        // reuse its result.
        guides[pl.id]?.takeIf { System.currentTimeMillis() - it.builtAt < GUIDE_REBUILD_MS }?.let { return it }
        return synchronized(guideLocks.getOrPut(pl.id) { Any() }) {
            guides[pl.id]?.takeIf { System.currentTimeMillis() - it.builtAt < GUIDE_REBUILD_MS }?.let { return it }
            val file = fetch(raw, cacheKey(pl, "" + raw), false)
            // The live list supplies the channel ids and names the guide is filtered to; without
            // it both sets stay empty.
            val live = runCatching { load(pl, Kind.LIVE, false) }.getOrNull()
            val allowedIds = hashSetOf<String>()
            val allowedNames = hashSetOf<String>()
            live?.items?.forEach {
                it.epgId?.let { id -> allowedIds += id.lowercase(Locale.ROOT) }
                // Names go through guideName; entries whose normalised name is empty are not
                // added.
                guideName(it.name).takeIf(String::isNotEmpty)?.let(allowedNames::add)
            }
            val now = System.currentTimeMillis()
            val parsed = try {
                // Keep only the useful time window and only channels the user can actually open.
                Xmltv.parse(file, now - GUIDE_REBUILD_MS, now + 48 * HOUR, allowedIds, allowedNames)
            } catch (e: Exception) {
                file.delete()   // drop a corrupt partial/invalid body so the next refresh re-fetches.
                throw AppError("", "Guide unreadable", "The TV guide link does not point to a valid XMLTV file.", e)
            }
            // Stored with its own builtAt, which the age checks above compare against
            // GUIDE_REBUILD_MS.
            guides[pl.id] = parsed
            parsed
        }
    }

    /** Past programmes that the channel's archive still holds, newest first. */
    fun archive(pl: Playlist, entry: MediaEntry): List<Programme> {
        // Archive listings exist only for Xtream accounts; M3U playlists always get an empty list.
        val x = xtream(pl) ?: return emptyList()
        val json = smallJson(
            x.api("get_simple_data_table", "&stream_id=${Uri.encode(entry.id)}"),
            cacheKey(pl, "archive:${entry.id}"),
            ttl = HOUR / 2
        )
        val now = System.currentTimeMillis()
        // With archiveDays 3 the cutoff is three days before now, and only programmes starting
        // after it remain.
        val cutoff = now - entry.archiveDays * DateUtils.DAY_IN_MILLIS
        return programmes(json.optJSONArray("epg_listings"), true)
            .filter { it.hasArchive && it.end < now && it.start > cutoff }
            .sortedByDescending { it.start }
    }

    /**
     * Skips entries that are not objects or lack either timestamp, then converts the Unix seconds
     * to milliseconds.
     */
    private fun programmes(array: JSONArray?, archiveDefault: Boolean): List<Programme> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val item = array.optJSONObject(i) ?: return@mapNotNull null
            val start = item.text("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            val stop = item.text("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            Programme(
                title = decodeBase64(item.text("title")) ?: "Programme",
                description = decodeBase64(item.text("description"))?.takeIf { it.isNotBlank() },
                start = start * 1000,
                end = stop * 1000,
                hasArchive = if (item.has("has_archive")) item.optInt("has_archive") == 1 else archiveDefault
            )
        }
    }
    /**
     * On invalid Base64 the raw value is returned as given, not trimmed.
     */
    private fun decodeBase64(value: String?): String? {
        value ?: return null
        return runCatching {
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8).trim()
        }.getOrDefault(value)
    }

    /** Candidate URLs for playing an archived programme. */
    fun catchupUrls(pl: Playlist, entry: MediaEntry, programme: Programme): List<String> {
        val x = xtream(pl) ?: return emptyList()
        // Length in whole minutes, at least 1: a 90-minute programme gives 90, a 30-second one
        // gives 1 instead of 0.
        val minutes = ((programme.end - programme.start) / DateUtils.MINUTE_IN_MILLIS).coerceAtLeast(1)
        // The start is written in the device's time zone, so 14:05 local appears as "14-05" after
        // the date.
        val stamp = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
            .apply { timeZone = TimeZone.getDefault() }
            .format(programme.start)
        // Two URL styles are offered; the caller tries them in order.
        return listOf(
            "${x.base}/timeshift/${x.u}/${x.p}/$minutes/$stamp/${entry.id}" + "",
            "${x.base}/streaming/timeshift.php?username=${x.u}&password=${x.p}&stream=${entry.id}&start=$stamp&duration=$minutes"
        )
    }

    /** Candidate stream URLs for an entry. */
    fun urls(pl: Playlist, kind: Kind, entry: MediaEntry): List<String> {
        // A direct URL, as every M3U entry has, is returned unchanged and needs no credentials.
        entry.directUrl?.let { return listOf(it) }
        val x = xtream(pl) ?: return emptyList()
        return when (kind) {
            Kind.LIVE -> listOf(
                "${x.base}/live/${x.u}/${x.p}/${entry.id}" + "",
                "${x.base}/live/${x.u}/${x.p}/${entry.id}" + ""
            )
            // With no extension the URL ends in a bare dot.
            Kind.MOVIE -> listOf("${x.base}/movie/${x.u}/${x.p}/${entry.id}.${entry.ext ?: ""}")
            // Series play per episode through episodeUrls.
            Kind.SERIES -> emptyList()
        }
    }

    /**
     * M3U episodes carry their own URL; Xtream episodes are built from id and extension.
     */
    fun episodeUrls(pl: Playlist, episode: Episode): List<String> {
        episode.directUrl?.let { return listOf(it) }
        val x = xtream(pl) ?: return emptyList()
        return listOf("${x.base}/series/${x.u}/${x.p}/${episode.id}.${episode.ext ?: ""}")
    }

    // ── cache + streaming JSON ──────────────────────────────────────────────────

    private fun cacheKey(pl: Playlist, what: String) =
        "${pl.id}|${pl.url}|${pl.username}|${pl.password}|$what"

    private fun fetch(url: String, key: String, force: Boolean, ttl: Long = TTL_MS): File {
        // The key is hashed so the file name has a fixed length and no credentials appear in it.
        val file = File(dir, MessageDigest.getInstance("SHA-1").digest(key.toByteArray()).hex())
        // A non-empty file younger than ttl is reused: with the 12-hour TTL a file written 13
        // hours ago is fetched again.
        if (!force && file.length() > 0 && System.currentTimeMillis() - file.lastModified() < ttl) return file
        return try {
            // One temporary file per thread, so two loads of the same file never write into one.
            val tmp = File(dir, file.name + ".${Thread.currentThread().id}.tmp")
            val request = Request.Builder().url(url).header("User-Agent", userAgent).build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw AppError.playlistHttp(response.code)
                // The body is copied to the temporary file first, so a cut-off download never
                // replaces the cached copy.
                response.body?.byteStream()?.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
                    ?: throw AppError.PLAYLIST_EMPTY
                // An empty body counts as a failure, not as a valid empty list.
                if (tmp.length() == 0L) throw AppError.PLAYLIST_EMPTY
                file.delete()
                // The old file is deleted first because renameTo may not overwrite an existing
                // target.
                if (!tmp.renameTo(file)) throw IOException("Could not store the playlist on this device.")
            }
            file
        } catch (e: IOException) {
            // On a network error fall back to a stale cached copy; without one the error surfaces.
            if (file.length() > 0) file else throw e
        }
    }

    /**
     * Streams the cached file through the given parser instead of loading it whole.
     */
    private fun <T> parsed(url: String, key: String, force: Boolean, parse: (JsonReader) -> T): T {
        val file = fetch(url, key, force)
        return try {
            file.inputStream().bufferedReader().use { reader ->
                JsonReader(reader).apply { isLenient = true }.use(parse)
            }
        } catch (e: Exception) {
            // The cached file is deleted so the next call fetches again instead of failing on the
            // same bytes.
            file.delete()
            // An AppError from the parser is passed through unchanged; any other failure is
            // wrapped as an unreadable playlist.
            throw if (e is AppError) e else AppError("", "Playlist unreadable", "The server sent an answer that is not a valid playlist.", e)
        }
    }

    /** Small metadata documents are held as `JSONObject`; only the large stream arrays are streamed. */
    private fun smallJson(url: String, key: String, ttl: Long = TTL_MS): JSONObject {
        // Never forced: metadata is refreshed only by the ttl, and a network error falls back to a
        // stale copy.
        val file = fetch(url, key, force = false, ttl = ttl)
        return try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            file.delete()
            throw AppError("", "Playlist unreadable", "The server sent an unreadable answer.", e)
        }
    }

    /**
     * Treats a missing key, JSON null and an empty string all as null.
     */
    private fun JSONObject.text(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }
    /**
     * Reads the next value as text; numbers keep their textual form, and objects or arrays are
     * skipped and give null.
     */
    private fun JsonReader.text(): String? = when (peek()) {
        JsonToken.NULL -> { nextNull(); null }
        JsonToken.STRING, JsonToken.NUMBER -> nextString()
        JsonToken.BOOLEAN -> nextBoolean().toString()
        else -> { skipValue(); null }
    }

    /**
     * The block must consume every field of the current object, because endObject is called right
     * after it.
     */
    private inline fun JsonReader.eachObject(block: () -> Unit) {
        // A top-level answer that is not an array, such as an error object, is rejected.
        if (peek() != JsonToken.BEGIN_ARRAY) throw AppError.PLAYLIST_REJECTED
        beginArray()
        while (hasNext()) {
            // Non-object array elements are skipped rather than failing the whole list.
            if (peek() != JsonToken.BEGIN_OBJECT) { skipValue(); continue }
            beginObject(); block(); endObject()
        }
        endArray()
    }

    private fun parseCategories(reader: JsonReader): List<Category> {
        val result = ArrayList<Category>()
        reader.eachObject {
            var id: String? = null
            var name = ""
            while (reader.hasNext()) when (reader.nextName()) {
                "category_id" -> id = reader.text()
                "category_name" -> name = reader.text() ?: ""
                else -> reader.skipValue()
            }
            // Categories without an id are dropped; a missing name becomes empty.
            id?.let { result += Category(it, name.trim()) }
        }
        return result
    }

    private fun parseStreams(reader: JsonReader): List<MediaEntry> {
        // Presized for large lists to limit regrowth while parsing.
        val result = ArrayList<MediaEntry>(4096)
        reader.eachObject {
            var streamId: String? = null; var name = ""; var icon: String? = null; var categoryId = ""
            var ext: String? = null; var archiveDays = 0; var year: String? = null; var rating: String? = null
            var epgId: String? = null
            while (reader.hasNext()) when (reader.nextName()) {
                "stream_id", "series_id" -> streamId = reader.text() ?: streamId
                "name" -> name = reader.text() ?: ""
                "stream_icon", "cover" -> icon = reader.text()?.takeIf { it.startsWith("http") } ?: icon
                "category_id" -> categoryId = reader.text() ?: ""
                "container_extension" -> ext = reader.text()
                "tv_archive" -> archiveDays = reader.text()?.toIntOrNull() ?: 0
                "tv_archive_duration" -> reader.text()?.toIntOrNull()?.let { if (it > 0) archiveDays = it }
                "release_date", "releaseDate", "year" -> year = reader.text()?.take(4)?.takeIf { it.length == 4 } ?: year
                "rating" -> rating = reader.text()?.takeIf { it != "0" && it != "0.0" && it.isNotBlank() }
                "epg_channel_id" -> epgId = reader.text()?.trim()?.takeIf(String::isNotEmpty)
                else -> reader.skipValue()
            }
            // Entries without an id are dropped.
            streamId?.let {
                result += MediaEntry(it, name.trim(), icon, categoryId, ext, directUrl = null, archiveDays, rating, year, epgId)
            }
        }
        return result
    }

    /**
     * Accepts "episodes" either as an object of arrays keyed by season or as an array of arrays or
     * objects.
     */
    private fun parseEpisodes(json: JSONObject): List<Episode> {
        val result = ArrayList<Episode>()
        when (val seasons = json.opt("episodes")) {
            is JSONObject -> {
                val keys = seasons.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A season key that is not a number gives season 0 unless the episode names
                    // its own season.
                    seasons.optJSONArray(key)?.let { addEpisodes(result, it, key.toIntOrNull() ?: 0) }
                }
            }
            is JSONArray -> for (i in 0 until seasons.length()) when (val season = seasons.opt(i)) {
                is JSONArray -> addEpisodes(result, season, 0)
                is JSONObject -> addEpisode(result, season, 0)
            }
        }
        return result
    }
    /**
     * Episodes without an id are skipped; a missing episode number becomes 0.
     */
    private fun addEpisode(result: MutableList<Episode>, episode: JSONObject, fallbackSeason: Int) {
        val id = episode.text("") ?: return
        val info = episode.optJSONObject("info")
        result += Episode(
            id = id,
            title = episode.text("title").orEmpty(),
            season = episode.text("season")?.toIntOrNull() ?: fallbackSeason,
            number = episode.text("episode_num")?.toIntOrNull() ?: 0,
            ext = episode.text("container_extension"),
            plot = info?.text("plot"),
            durationText = info?.text("duration")?.takeIf { it != "" },
            icon = info?.text("movie_image")
        )
    }
    /**
     * Non-object elements are skipped.
     */
    private fun addEpisodes(result: MutableList<Episode>, array: JSONArray, fallbackSeason: Int) {
        for (i in 0 until array.length()) array.optJSONObject(i)?.let { addEpisode(result, it, fallbackSeason) }
    }

    // ── M3U ─────────────────────────────────────────────────────────────────────

    private fun loadM3u(pl: Playlist, force: Boolean): Map<Kind, Section> {
        // Parses the whole file line by line, putting each URL line into live, movies or series
        // from the attributes of the preceding #EXTINF line.
        val file = fetch(pl.url, cacheKey(pl, ""), force)
        val live = SectionBuilder(); val movies = SectionBuilder(); val seriesCats = LinkedHashSet<String>()
        val seriesIndex = LinkedHashMap<String, MediaEntry>(); val seriesEpisodes = HashMap<String, ArrayList<Episode>>()
        // Attributes of the most recent #EXTINF line, held until the next URL line uses them.
        var title: String? = null; var icon: String? = null; var epgId: String? = null; var group = OTHER
        // `useLines` closes the reader once parsing finishes.
        return file.bufferedReader().useLines { lines ->
            for (raw in lines) {
                val line = raw.trim()
                when {
                    line.startsWith("") -> {
                        // The attribute may list several URLs separated by commas; the first http
                        // one is kept.
                        TVG_URL.find(line)?.groupValues?.get(1)
                            ?.split(',')?.map { it.trim() }?.firstOrNull { it.startsWith("http") }
                            ?.let { m3uGuideUrl[pl.id] = it }
                    }
                    line.startsWith("#EXTINF") -> {
                        // The title follows the first comma outside the quoted attributes.
                        var quoted = false
                        // Quotes toggle the state, so commas inside attribute values are skipped:
                        // for `tvg-name="A, B",News` the title is "News".
                        val comma = line.indices.firstOrNull { i ->
                            if (line[i] == '"') quoted = !quoted
                            !quoted && line[i] == ','
                        } ?: -1
                        title = if (comma >= 0) line.substring(comma + 1).trim() else ""
                        icon = LOGO.find(line)?.groupValues?.get(1)?.takeIf { it.startsWith("http") }
                        epgId = TVG_ID.find(line)?.groupValues?.get(1)?.trim()?.takeIf(String::isNotEmpty)
                        group = GROUP.find(line)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() } ?: OTHER
                    }
                    line.startsWith("") -> group = line.substringAfter(':').trim().ifEmpty { OTHER }
                    line.isEmpty() || line.startsWith("#") -> Unit
                    else -> {
                        // A URL with no preceding #EXTINF has a null title and is ignored; an
                        // empty title becomes "Untitled".
                        val name = title?.ifEmpty { "Untitled" }
                        if (name != null) {
                            // The query is cut off and the text lowercased, so the video-suffix
                            // check ignores case and tokens.
                            val lower = line.substringBefore('?').lowercase()
                            val isVideo = VIDEO_FILE.any { lower.endsWith(it) }
                            val ep = EPISODE.find(name)
                            when {
                                // A "/series/" path, or a video file whose name matches the
                                // episode pattern, counts as an episode.
                                lower.contains("/series/") || (isVideo && ep != null) -> {
                                    val base = (ep?.groupValues?.get(1) ?: name).trim().trimEnd(*charArrayOf()).trim().ifEmpty { name }
                                    // Lowercased so names that differ only in case group into one
                                    // series.
                                    val key = "$M3U_SERIES${base.lowercase()}"
                                    // The first occurrence fixes the series entry's display name,
                                    // icon and group.
                                    if (!seriesIndex.containsKey(key)) {
                                        seriesCats += group
                                        seriesIndex[key] = MediaEntry(key, base, icon, group, null, null)
                                    }
                                    // The episode marker decides season and order; unmarked entries follow in file order.
                                    seriesEpisodes.getOrPut(key) { ArrayList() } += Episode(
                                        id = line,
                                        title = ep?.groupValues?.get(4)?.trim()?.trimStart(*charArrayOf())?.trim().orEmpty(),
                                        season = ep?.groupValues?.get(2)?.toIntOrNull() ?: 1,
                                        number = ep?.groupValues?.get(3)?.toIntOrNull() ?: (seriesEpisodes[key]!!.size + 1),
                                        ext = null,
                                        directUrl = line
                                    )
                                }
                                isVideo -> {
                                    movies.groups += group
                                    // The movie's year is taken from its name when the year
                                    // pattern finds one.
                                    movies.items += MediaEntry(line, name, icon, group, null, line, year = YEAR.find(name)?.groupValues?.get(1))
                                }
                                else -> {
                                    live.groups += group
                                    live.items += MediaEntry(line, name, icon, group, null, line, epgId = epgId)
                                }
                            }
                        }
                        // Reset after every URL line so one entry's attributes never leak into the
                        // next.
                        icon = null; epgId = null; group = OTHER; title = null
                    }
                }
            }
            // A file with no playable entry is deleted from the cache and rejected.
            if (live.items.isEmpty() && movies.items.isEmpty() && seriesIndex.isEmpty()) {
                file.delete(); throw AppError.PLAYLIST_EMPTY
            }
            // Episodes are sorted by season, then number, before seriesInfo can read them.
            m3uEpisodes[pl.id] = seriesEpisodes.mapValues { it.value.sortedWith(compareBy({ e -> e.season }, { e -> e.number })) }
            mapOf(
                Kind.LIVE to live.build(),
                Kind.MOVIE to movies.build(),
                Kind.SERIES to Section(seriesCats.map { Category(it, it) }, seriesIndex.values.toList())
            )
        }
    }

    /**
     * Groups keep insertion order and become categories whose id and name are both the group text.
     */
    private class SectionBuilder {
        val groups = LinkedHashSet<String>(); val items = ArrayList<MediaEntry>()
        fun build() = Section(groups.map { Category(it, it) }, items)
    }

    private companion object {
        /**
         * Default lifetime of cached answers: 12 hours.
         */
        const val TTL_MS = 12L * 60 * 60 * 1000
        /**
         * Guide age limit and also the length of the past window kept by Xmltv.parse: 3 hours.
         */
        const val GUIDE_REBUILD_MS = 3L * 60 * 60 * 1000
        const val HOUR = 60L * 60 * 1000
        const val M3U_SERIES = ""
        const val OTHER = "Other"
        val LOGO = Regex("")
        /**
         * Captures the text between the quotes after group-title=.
         */
        val GROUP = Regex("""group-title="([^"]*)"""")
        val TVG_ID = Regex("")
        val TVG_URL = Regex("")
        val EPISODE = Regex("", RegexOption.IGNORE_CASE)
        val YEAR = Regex("")
        val VIDEO_FILE = listOf("", "", "", "", "", "", "")
    }
}
