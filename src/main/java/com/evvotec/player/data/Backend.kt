/*
 * Registers this device with the backend and fetches show and movie metadata from it, turning the
 * JSON replies into the app's data classes. sync posts the device identity, parses the reply into
 * an Account and only then stores the raw body in Prefs.accountJson, so cached() can rebuild the
 * same Account later without a network call. meta and season both go through metaGet, which adds
 * the device headers and a language parameter. metaGet returns null on an HTTP failure or a reply
 * without "found", which callers turn into null or an empty list.
 */
package com.evvotec.player.data

import android.net.Uri
import android.os.Build
import com.evvotec.player.BuildConfig
import org.json.JSONObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale

class Backend(
    private val prefs: Prefs,
    private val identity: Identity,
    private val userAgent: String,
) {

    /**
     * Returns null when nothing is stored, or when the stored JSON no longer parses, for example
     * because a required key is missing; runCatching swallows the exception from parse.
     */
    fun cached(): Account? =
        prefs.accountJson?.let { raw -> runCatching { parse(JSONObject(raw)) }.getOrNull() }

    /** `POST /api/v1/device/sync`.  `lastError` is sent along when given. */
    fun sync(http: OkHttpClient, lastError: String?): Account {
        val body = JSONObject().apply {
            put("brand", BuildConfig.BRAND_SLUG)
            put("mac", identity.mac)
            put("secret", identity.secret)
            put("platform", identity.platform)
            // Manufacturer and model joined and cut to 80 characters.
            put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
            put("appVersion", "0.4.0")
            // Must stay in step with the literal 4 in the update check in parse, which only
            // reports releases above this code.
            put("versionCode", 4)
            if (lastError != null) put("lastError", lastError)
        }.toString()

        val request = Request.Builder()
            .url("${BuildConfig.API_BASE_URL}/api/v1/device/sync")
            .header("User-Agent", userAgent)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        http.newCall(request).execute().use { r ->
            val raw = r.body?.string().orEmpty()
            // On a non-2xx reply the body's "error" string is passed on when present; a body that
            // is not JSON or lacks the key gives a null tag.
            if (!r.isSuccessful) {
                val tag = runCatching { JSONObject(raw).getString("error") }.getOrNull()
                throw AppError.activationHttp(r.code, tag)
            }
            // Parsing before saving means a malformed success body throws and leaves the
            // previously cached account in place.
            val account = parse(JSONObject(raw))
            prefs.accountJson = raw
            return account
        }
    }

    private fun metaGet(http: OkHttpClient, path: String): JSONObject? {
        // Full language-region tag ("en-US") when well-formed, otherwise just the language.
        val tag = Locale.getDefault().toLanguageTag()
        // "en-US" is kept whole, while a tag such as "zh-Hans-CN" is cut to "zh".
        val lang = if (tag.matches(Regex("^[a-z]{2}-[A-Z]{2}$"))) tag else tag.take(2)
        // The meta path already carries "?title=", so lang joins it with '&'; season paths have no
        // query and get '?'.
        val sep = if (path.contains('?')) '&' else '?'
        http.newCall(Request.Builder()
            .url("${BuildConfig.API_BASE_URL}/api/v1/meta${path}${sep}lang=${Uri.encode(lang)}")
            .header("User-Agent", userAgent)
            .header("X-Device-Mac", identity.mac)
            .header("X-Device-Secret", identity.secret)
            .build()).execute().use { r ->
            if (!r.isSuccessful) return null
            // A non-JSON body throws here instead of returning null.
            val j = JSONObject(r.body?.string().orEmpty())
            return if (j.optBoolean("found")) j else null
        }
    }

    /** One show/movie's metadata, matched by name (+ optional year).  null = no match. */
    fun meta(http: OkHttpClient, isTv: Boolean, title: String, year: String?): Meta? {
        // A year that is not a number is dropped: "2010" gives "&year=2010", while "n/a" gives "".
        val y = year?.toIntOrNull()?.let { "&year=$it" }.orEmpty()
        val path = "/" + (if (isTv) "tv" else "movie") + "?title=" + Uri.encode(title) + y
        return metaGet(http, path)?.let { parseMeta(it) }
    }

    /** A TV season's per-episode metadata, or an empty list. */
    fun season(http: OkHttpClient, tvId: Long, number: Int): List<EpisodeMeta> {
        val j = metaGet(http, "/tv/$tvId/season/$number") ?: return emptyList()
        val arr = j.optJSONArray("episodes") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                // Entries that are not objects are skipped. A missing rating reads as NaN, and a
                // missing runtime reads as 0, so both become null.
                EpisodeMeta(
                    number = it.optInt("number"),
                    name = text(it, "name"),
                    overview = text(it, "overview"),
                    still = text(it, "still"),
                    runtime = it.optInt("runtime").takeIf { n -> n > 0 },
                    airDate = text(it, "airDate"),
                    rating = it.optDouble("rating").takeIf { r -> !r.isNaN() && r > 0 },
                )
            }
        }
    }

    private fun parseStrings(o: JSONObject, key: String): List<String> {
        val a = o.optJSONArray(key) ?: return emptyList()
        // Blank entries are dropped, so ["Drama", " "] gives ["Drama"].
        return (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } }
    }

    /**
     * Uses only opt* reads, so missing keys never throw: tmdbId becomes 0, title becomes "", and a
     * year or runtime of zero becomes null.
     */
    private fun parseMeta(j: JSONObject): Meta = Meta(
        tmdbId = j.optLong("tmdbId"),
        isTv = j.optString("type") == "tv",
        title = j.optString("title"),
        overview = text(j, "overview"),
        tagline = text(j, "tagline"),
        year = j.optInt("year").takeIf { it > 0 },
        runtime = j.optInt("runtime").takeIf { it > 0 },
        rating = j.optDouble("rating").takeIf { !it.isNaN() && it > 0 },
        genres = parseStrings(j, "genres"),
        certification = text(j, "certification"),
        poster = text(j, "poster"),
        backdrop = text(j, "backdrop"),
        logo = text(j, "logo"),
        cast = j.optJSONArray("cast")?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { c ->
                    CastMember(name = c.optString("name"), character = text(c, "character"), photo = text(c, "photo"))
                }
            }
        } ?: emptyList(),
        director = text(j, "director"),
        trailer = text(j, "trailer"),
        seasons = j.optJSONArray("seasons")?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { s ->
                    SeasonMeta(number = s.optInt("number"), name = text(s, "name"), episodes = s.optInt("episodes"), poster = text(s, "poster"))
                }
            }
        } ?: emptyList(),
    )

    // Non-empty string value, or null when the key is missing, JSON null or empty.
    private fun text(o: JSONObject, key: String): String? =
        o.takeUnless { it.isNull(key) }?.optString(key)?.takeIf { it.isNotEmpty() }

    /**
     * device, brand, playlists, portalUrl and each playlist's id, name, type and url are read with
     * get*, so a missing one throws JSONException; cached() catches it, while sync lets it
     * propagate.
     */
    private fun parse(json: JSONObject): Account {
        val d = json.getJSONObject("device")
        val b = json.getJSONObject("brand")
        val kinds = json.getJSONArray("playlists")
        val pj = json.optJSONObject("proxy")

        // No proxy unless host, port and a type other than "none" are given.
        val proxy = pj?.let {
            val host = text(it, "host")
            val port = it.optInt("port", 0)
            // For example, {"host":"h","port":0,"type":"http"} gives no proxy, as does a full
            // entry whose type is "none".
            if (host == null || port == 0 || text(it, "type") == null || text(it, "type") == "none") null
            else ProxyInfo(it.getString("type"), host, port, text(it, "username"), text(it, "password"))
        }

        return Account(
            DeviceInfo(d.getString("mac"), d.getString("deviceKey"), d.getString("status"),
                d.isNull("expiresAt").let { if (it) null else d.getLong("expiresAt") }),
            BrandInfo(text(b, "name") ?: BuildConfig.BRAND_NAME, text(b, "primaryColor"),
                text(b, "accentColor"), text(b, "backgroundColor"),
                text(b, "logoUrl"), text(b, "supportText")),
            proxy,
            json.optJSONObject("update")?.let { u ->
                val vc = u.optInt("versionCode", 0)
                // A missing versionCode reads as 0, so it is never reported as an update.
                val url = text(u, "url")
                if (url == null || vc <= 4) null  // only surface a *newer* release
                else UpdateInfo(vc, text(u, "versionName"), u.optBoolean("force"), text(u, "notes"), url)
            },
            json.getString("portalUrl"),
            (0 until kinds.length()).map { i ->
                val p = kinds.getJSONObject(i)
                Playlist(p.getLong("id"), p.getString("name"), p.getString("type"),
                    p.getString("url"), text(p, "username"),
                    text(p, "password"), text(p, "epgUrl"))
            },
            (json.optJSONObject("features")?.optBoolean("tmdb") == true),
        )
    }

}
