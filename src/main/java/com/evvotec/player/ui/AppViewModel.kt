/*
 * Holds the app's shared state and exposes it to Compose as observable values: the account, the
 * proxy-aware HTTP client, the chosen playlist, the navigation stack, per-kind section loads,
 * favorites, parental locks and update progress. At startup the UI renders from the cached
 * account, and refresh syncs with the backend on the IO dispatcher before route roots the stack at
 * Activation or Home and settles the playlist. Catalog reads and plays start from the current
 * playlist, and each one returns an empty or failed result when there is none. Catalog and
 * PlayerApplication read the client through lambdas, so a client rebuilt in applyProxy reaches
 * them without re-creating anything. Switching playlist clears the loaded sections and reloads
 * that playlist's favorites.
 */
package com.evvotec.player.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotec.player.PlayerApplication
import com.evvotec.player.data.Account
import com.evvotec.player.data.AppError
import com.evvotec.player.data.Backend
import com.evvotec.player.data.Catalog
import com.evvotec.player.data.Category
import com.evvotec.player.data.Episode
import com.evvotec.player.data.EpisodeMeta
import com.evvotec.player.data.Identity
import com.evvotec.player.data.Kind
import com.evvotec.player.data.Load
import com.evvotec.player.data.MediaDetails
import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.Meta
import com.evvotec.player.data.Net
import com.evvotec.player.data.PlayItem
import com.evvotec.player.data.PlayQueue
import com.evvotec.player.data.Playlist
import com.evvotec.player.data.Prefs
import com.evvotec.player.data.Programme
import com.evvotec.player.data.ProxyInfo
import com.evvotec.player.data.Section
import com.evvotec.player.data.SeriesInfo
import com.evvotec.player.data.UpdateInfo
import com.evvotec.player.data.Updater
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Matches channel or category names that suggest adult content.
 */
private val ADULT = Regex(
    "(?i)\\b(xxx|adults?|for adults|porn\\w*|erotic\\w*|hot\\s*tv|" +
        "playboy|brazzers)\\b|\\b18\\s*\\+|\\+\\s*18\\b",
)

/**
 * Holds the app's navigation stack and shared state.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    val prefs = Prefs(app)
    val identity = Identity.of(app, prefs)

    val userAgent = "brightcast-player/0.4.0 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"

    internal val backend = Backend(prefs, identity, userAgent)

    // Starts from the cached account so the first frame can route without waiting for the network;
    // refresh replaces it only after a successful sync.
    var account: Account? by mutableStateOf(backend.cached())
        private set

    // Plain field, not Compose state; only applyProxy changes it, and whether it is non-null is
    // passed as a flag to the AppError builders.
    var proxy: ProxyInfo? = account?.proxy
        private set

    /** The client every request and every player uses.  Rebuilt when the proxy changes. */
    var http: OkHttpClient = Net.client(proxy)
        private set

    // The client is handed over as a lambda, so each catalog request reads whatever client
    // applyProxy last built.
    internal val catalog = Catalog(app, { http }, userAgent)

    // ── Observable state ─────────────────────────────────────────────────────────

    var syncing by mutableStateOf(true)
        private set
    var syncError: AppError? by mutableStateOf(null)
        private set

    var playlist: Playlist? by mutableStateOf(null)
        private set
    var favorites by mutableStateOf<Set<String>>(emptySet())
        private set

    /** The most recent failure, also stored in prefs. */
    var lastError: AppError? by mutableStateOf(null)
        private set

    // The last element is the visible screen; route keeps the root at Activation or Home, and back
    // never pops the root.
    val stack = mutableStateListOf<Screen>()

    /** Section data keyed by kind.  Cleared on playlist change. */
    val sections = mutableStateMapOf<Kind, Load<Section>>()

    // ── Updates ──────────────────────────────────────────────────────────────────

    internal val updater = Updater(app)
    // The internal setter lets the extension in AppViewModelProgress write download progress.
    var updateState: UpdateState by mutableStateOf(UpdateState.Idle)
        internal set

    /** The offer to show, or null.  A dismissed notice stays hidden unless the update is forced. */
    val pendingUpdate: UpdateInfo?
        get() = account?.update?.takeIf { updateState !is UpdateState.Dismissed || it.force }

    /** Called when the app returns to the foreground: switch to install once permission is given. */
    fun onResume() {
        // Only a pending permission request resumes here, and only once installs are allowed;
        // otherwise returning to the app changes nothing.
        if (updateState is UpdateState.NeedsPermission && updater.canInstall()) {
            updateState = UpdateState.Idle
            startUpdate()
        }
    }

    fun dismissUpdate() {
        val update = account?.update
        // A forced update cannot be dismissed, so its offer stays visible.
        if (update?.force == true) return
        updateState = UpdateState.Dismissed
    }

    /** Download the update and hand the file to Android to install. */
    fun startUpdate() {
        val update = account?.update ?: return
        // The state becomes Downloading before the coroutine starts, so a second tap returns here
        // instead of starting a second download.
        if (updateState is UpdateState.Downloading) return
        // Without install permission the settings screen opens and NeedsPermission is recorded, so
        // onResume can restart the download when the user comes back.
        if (!updater.canInstall()) {
            updateState = UpdateState.NeedsPermission
            updater.openInstallPermissionSettings()
            return
        }
        updateState = UpdateState.Downloading(0f)
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) { downloadUpdate(update) }
                updateState = UpdateState.Idle
                updater.install(file)
            } catch (error: Exception) {
                // Any failure, including one from install, becomes Failed with its message, or a
                // generic text when the message is null; the next refresh turns Failed back to
                // Idle.
                updateState = UpdateState.Failed(error.message ?: "The download failed.")
            }
        }
    }

    // ── Parental control ─────────────────────────────────────────────────────────

    var parentalUnlocked by mutableStateOf(false)
        private set
    var lockVersion by mutableStateOf(0)   // bumped whenever locks change
        private set

    // Parental control is on exactly when a PIN hash is stored; there is no separate switch.
    val parentalEnabled get() = prefs.pinHash != null
    val tmdbEnabled get() = account?.tmdb == true

    init {
        // Publishes a lambda rather than the client, so code outside the view model also picks up
        // a client rebuilt after a proxy change.
        PlayerApplication.httpProvider = { http }
        PlayerApplication.userAgent = userAgent
        // Boot renders instantly from the cache; the activation call follows in the background.
        refresh()
    }

    /** Limits how many guide requests run at once. */
    private val guideLimit = Semaphore(4)
    /** Bumped when the guide changes, so the portal re-renders against it. */
    var guideVersion by mutableStateOf(0)
        private set
    // Holds found metadata for the session; it is never cleared, not even when the playlist
    // changes.
    private val metaCache = ConcurrentHashMap<String, Meta>()
    private val metaMisses = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    fun checkPin(pin: String): Boolean {
        // Only hashes are compared; with no PIN set, the stored null never equals a hash, so this
        // returns false.
        val ok = prefs.pinHash == hashPin(pin)
        if (ok) parentalUnlocked = true
        return ok
    }

    fun setPin(pin: String) {
        prefs.pinHash = hashPin(pin)
        // Setting a PIN relocks, so it must be entered before locked categories show again.
        parentalUnlocked = false
        lockVersion++
    }

    fun removePin() {
        // Removing the PIN turns every lock off, because isCategoryLocked checks parentalEnabled
        // first.
        prefs.pinHash = null
        parentalUnlocked = false
        lockVersion++
    }

    // Relocks without touching the PIN or the stored lock choices.
    fun lockNow() {
        parentalUnlocked = false
        lockVersion++
    }

    // Decides in order: unlocked when there is no PIN or no playlist, then an explicit lock, then
    // an explicit unlock, and only then the ADULT pattern on the name. Example: a category named
    // "Adults 18+" with no stored choice is locked, but once the user unlocks it the stored key
    // wins over the pattern.
    fun isCategoryLocked(kind: Kind, category: Category): Boolean {
        if (!parentalEnabled) return false
        val list = playlist ?: return false
        // Keys join kind and category id, such as "LIVE:7", so the same id under another kind is
        // locked separately; the stored sets are kept per playlist.
        val key = "${kind.name}:${category.id}"
        if (prefs.lockedCategories(list.id).contains(key)) return true
        if (prefs.unlockedCategories(list.id).contains(key)) return false
        return ADULT.containsMatchIn(category.name)
    }

    // A correct PIN reveals every locked category at once until lockNow, setPin or removePin runs.
    fun isCategoryHidden(kind: Kind, category: Category) =
        !parentalUnlocked && isCategoryLocked(kind, category)

    // Stores an explicit choice that overrides the name pattern; nothing happens when no playlist
    // is chosen.
    fun setCategoryLocked(kind: Kind, category: Category, locked: Boolean) {
        val list = playlist ?: return
        prefs.setCategoryLock(list.id, "${kind.name}:${category.id}", locked)
        lockVersion++
    }

    // SHA-256 over the PIN salted with the identity secret, written as 64 lowercase hex
    // characters, two per byte, so the same PIN hashes differently under a different secret.
    private fun hashPin(pin: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("pin|${identity.secret}|$pin".toByteArray())
            .joinToString("") { "%02x".format(it) }

    // ── Activation & playlists ───────────────────────────────────────────────────

    fun reportError(e: AppError) {
        lastError = e
        // The persisted report is passed to the next backend sync, and a successful refresh clears
        // it.
        prefs.lastError = e.report
    }

    private fun applyProxy(p: ProxyInfo?) {
        // Rebuild the client when the proxy changed or isn't applied yet.
        if (p != proxy || (http.proxy == null && p != null)) {
            proxy = p
            // Replacing the client here switches every later request, because all readers fetch it
            // through lambdas.
            http = Net.client(p)
        }
    }

    fun refresh(reloadCatalog: Boolean = false) {
        viewModelScope.launch {
            syncing = true
            syncError = null
            try {
                val fresh = withContext(Dispatchers.IO) { syncAccount() }
                // Cleared only on success, so a failed sync keeps the report for the next attempt.
                prefs.lastError = null
                account = fresh
                applyProxy(fresh.proxy)
                // A leftover update download is removed once no update is offered.
                if (fresh.update == null) withContext(Dispatchers.IO) { cleanupUpdater() }
                // A fresh sync gives a stuck permission request or a failed download another
                // chance by returning to Idle; Downloading and Dismissed are left alone.
                if (updateState is UpdateState.NeedsPermission || updateState is UpdateState.Failed)
                    updateState = UpdateState.Idle
            } catch (error: Exception) {
                // The account keeps its previous, possibly cached, value, so the routing below
                // still works when the sync fails.
                val e = AppError.activation(error, proxy != null)
                syncError = e
                reportError(e)
            }

            // The catalog's caches are dropped first, then the sections, so the next load fetches
            // everything anew.
            if (reloadCatalog) {
                withContext(Dispatchers.IO) { clearCatalog() }
                sections.clear()
            }
            // Routing runs after both success and failure; a catalog reload also resets the stack
            // to Home.
            syncing = false
            route(reset = reloadCatalog)
        }
    }

    // A device that is not usable gets no playlists, which routes to Activation.
    private fun usablePlaylists(account: Account?) =
        if (account?.device?.usable == true) account.playlists else emptyList()

    /** Decide which top-level screen the stack should be rooted at, and settle the playlist. */
    private fun route(reset: Boolean) {
        val available = usablePlaylists(account)
        // With no playlist, all playlist-scoped state is dropped and only Activation remains.
        if (available.isEmpty()) {
            playlist = null
            sections.clear()
            stack.clear()
            stack.add(Screen.Activation)
            return
        }
        // Keeps the current playlist if it is still offered, else the last saved one, else the
        // first. Example: offered [A, B] with none chosen and saved id B gives B, while a saved id
        // no longer offered gives A.
        val wanted = playlist?.id ?: prefs.lastPlaylistId
        val chosen = available.firstOrNull { it.id == wanted } ?: available.first()
        if (chosen != playlist) use(chosen)
        // A plain refresh keeps the existing stack unless it was rooted at Activation, so a
        // background sync doesn't throw the user out of a screen.
        if (reset || stack.isEmpty() || stack.first() == Screen.Activation) {
            stack.clear(); stack.add(Screen.Home)
        }
    }

    // The saved id, favorites and sections all follow the playlist; callers decide whether the
    // stack is reset.
    private fun use(pl: Playlist) {
        playlist = pl
        prefs.lastPlaylistId = pl.id
        favorites = prefs.favorites(pl.id)
        sections.clear()
    }

    /** Switching playlist resets the stack to Home. */
    fun selectPlaylist(pl: Playlist) {
        // Even picking the same playlist returns to Home.
        if (pl != playlist) use(pl)
        stack.clear(); stack.add(Screen.Home)
    }

    // ── Navigation ───────────────────────────────────────────────────────────────

    fun open(screen: Screen) { stack.add(screen) }

    /** Pop one screen.  Returns null at the root. */
    fun back(): Screen? = if (stack.size > 1) stack.removeAt(stack.lastIndex) else null

    fun isXtream(): Boolean = playlist?.let(catalog::isXtream) ?: false

    // ── Catalog reads ────────────────────────────────────────────────────────────

    /** Load a section once; subsequent calls are free until [force]. */
    fun loadSection(kind: Kind, force: Boolean = false) {
        val pl = playlist ?: return
        val current = sections[kind]
        // A load that is running or done is not repeated; a Failed section is retried on the next
        // call, and force reloads a Ready one.
        if (current is Load.Loading || (current is Load.Ready && !force)) return
        sections[kind] = Load.Loading
        viewModelScope.launch {
            val result: Load<Section> = try {
                val section = withContext(Dispatchers.IO) { loadSectionResult(pl, kind, force) }
                Load.Ready(section)
            } catch (error: Exception) {
                val e = AppError.playlist(error, proxy != null)
                reportError(e); Load.Failed(e)
            }
            // The playlist may have changed while this loaded.
            if (playlist == pl) sections[kind] = result
        }
    }

    // Any failure gives null, the same as having no playlist.
    suspend fun movieDetails(entry: MediaEntry): MediaDetails? = playlist?.let { pl ->
        runCatching { withContext(Dispatchers.IO) { catalog.movieDetails(pl, entry) } }.getOrNull()
    }

    suspend fun seriesInfo(entry: MediaEntry): Load<SeriesInfo> {
        // Having no playlist is reported as a missing-URL failure.
        val pl = playlist ?: return Load.Failed(AppError.NO_URL)
        return try {
            Load.Ready(withContext(Dispatchers.IO) { catalog.seriesInfo(pl, entry.id) })
        } catch (error: Exception) {
            Load.Failed(AppError.playlist(error, proxy != null))
        }
    }

    // Shares the four permits with guide, so short-EPG and full-guide requests together never
    // exceed four at once.
    suspend fun shortEpg(entry: MediaEntry): List<Programme> = playlist?.let { pl ->
        guideLimit.withPermit { withContext(Dispatchers.IO) { loadShortEpg(pl, entry) } }
    } ?: emptyList()

    suspend fun guide(entry: MediaEntry): List<Programme> = playlist?.let { pl ->
        guideLimit.withPermit { withContext(Dispatchers.IO) { loadGuide(pl, entry) } }
    } ?: emptyList()

    /** Download the guide ahead of time. */
    suspend fun prepareGuide(): Load<Unit> = playlist?.let { pl ->
        try {
            withContext(Dispatchers.IO) { catalog.xmltv(pl) }
            guideVersion++   // every programme panel re-renders against the finished guide
            Load.Ready(Unit)
        } catch (error: Exception) {
            // An AppError from the catalog passes through unchanged; anything else is wrapped.
            Load.Failed(error as? AppError ?: AppError.playlist(error, proxy != null))
        }
    } ?: Load.Ready(Unit)

    fun guideReady(): Boolean {
        // With no playlist there is nothing to wait for, so the guide counts as ready.
        val pl = playlist ?: return true
        return catalog.guideReady(pl)
    }

    /** Metadata for a title, cached per session.  null for live, when TMDB is off or nothing matched. */
    suspend fun meta(kind: Kind, entry: MediaEntry): Meta? {
        // Live channels never get metadata.
        if (!tmdbEnabled || kind == Kind.LIVE) return null
        val key = "${kind.name}|${entry.name}|${entry.year}"
        metaCache[key]?.let { return it }
        if (key in metaMisses) return null
        val found = runCatching {
            withContext(Dispatchers.IO) {
                backend.meta(http, kind == Kind.SERIES, entry.name, entry.year)
            }
        }.getOrNull()
        // Misses are remembered too, so a title that matched nothing or failed is not queried
        // again this session; a key such as "SERIES|Name|2010" separates titles by kind and year.
        if (found != null) metaCache[key] = found else metaMisses.add(key)
        return found
    }

    // Any failure gives an empty list.
    suspend fun seasonMeta(tvId: Long, season: Int): List<EpisodeMeta> =
        runCatching { withContext(Dispatchers.IO) { backend.season(http, tvId, season) } }
            .getOrDefault(emptyList())

    /**
     * Open a trailer in the YouTube app, or in the web player if the app can't be started.
     */
    fun openTrailer(youtubeKey: String): Boolean {
        val candidates = listOf(
            Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$youtubeKey")),
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$youtubeKey")),
        )
        // Each intent needs NEW_TASK because it starts from the application context; a failed
        // start, such as no app for the scheme, moves on to the next candidate.
        for (intent in candidates) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { getApplication<Application>().startActivity(intent) }.isSuccess) return true
        }
        return false
    }

    // Having no playlist gives an empty ready list, not a failure.
    suspend fun archive(entry: MediaEntry): Load<List<Programme>> = playlist?.let { pl ->
        try {
            Load.Ready(withContext(Dispatchers.IO) { catalog.archive(pl, entry) })
        } catch (error: Exception) {
            Load.Failed(AppError.playlist(error, proxy != null))
        }
    } ?: Load.Ready(emptyList())

    // ── Playing ──────────────────────────────────────────────────────────────────

    fun play(kind: Kind, entries: List<MediaEntry>, index: Int) {
        val pl = playlist ?: return
        // Each item is built from its index; keys join playlist id, kind and entry id, such as
        // "p1:LIVE:42", so the same entry in another playlist is a different item.
        val queue = PlayQueue(entries.size) { i ->
            val entry = entries[i]
            PlayItem(
                key = "${pl.id}:${kind.name}:${entry.id}",
                title = entry.name,
                urls = catalog.urls(pl, kind, entry),
                entry = entry,
            )
        }
        // Only the live kind opens the player in live mode.
        open(Screen.Player(queue, index, live = kind == Kind.LIVE))
    }

    fun playEpisodes(series: MediaEntry, episodes: List<Episode>, index: Int) {
        val pl = playlist ?: return
        val queue = PlayQueue(episodes.size) { i ->
            val e = episodes[i]
            PlayItem(
                key = "${pl.id}:EP:${e.id}",
                title = series.name,
                urls = catalog.episodeUrls(pl, e),
                subtitle = "S${e.season} E${e.number}" + if (e.title.isNotEmpty()) " · ${e.title}" else "",
            )
        }
        open(Screen.Player(queue, index, live = false))
    }

    fun playCatchup(entry: MediaEntry, programme: Programme) {
        val pl = playlist ?: return
        val item = PlayItem(
            key = "${pl.id}:CU:${entry.id}:${programme.start}",
            title = programme.title,
            urls = catalog.catchupUrls(pl, entry, programme),
            entry = entry,
            subtitle = "${entry.name} · catch-up",
        )
        open(Screen.Player(PlayQueue(1) { item }, 0, live = false))
    }

    // ── Favorites ────────────────────────────────────────────────────────────────

    fun favoriteKey(kind: Kind, entry: MediaEntry) = "${kind.name}:${entry.id}"

    // Keys leave out the playlist id because the set is already stored per playlist.
    fun isFavorite(kind: Kind, entry: MediaEntry) = favoriteKey(kind, entry) in favorites

    fun toggleFavorite(kind: Kind, entry: MediaEntry) {
        val pl = playlist ?: return
        val key = favoriteKey(kind, entry)
        // A new set is assigned rather than changed in place, so the state observer sees the
        // change; it is then saved for the current playlist only.
        favorites = if (key in favorites) favorites - key else favorites + key
        prefs.setFavorites(pl.id, favorites)
    }
}
