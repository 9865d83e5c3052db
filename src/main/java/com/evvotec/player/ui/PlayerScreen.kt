/*
 * Runs full-screen playback of a PlayQueue: PlayerBody builds one ExoPlayer per Screen.Player and
 * keeps index, variant attempt, failures, error, overlay and ticks in remembered state holders
 * shared with the effects, key handler and action classes. A LaunchedEffect keyed on index,
 * attempt and reloadTick loads the chosen url, so moving through the queue, trying another variant
 * or retrying is done by changing those holders rather than by calling the player. Every queue
 * move goes through switchTo, which saves the on-demand position, resets attempt, failures and
 * error, and bumps overlayTick so INFO flashes. One Overlay value decides which panel shows; timed
 * effects close it, and keepAlive restarts that timer. Remote keys are turned into these state
 * changes by handlePlayerKey.
 */
package com.evvotec.player.ui

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent as AndroidKeyEvent
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.evvotec.player.data.AppError
import com.evvotec.player.data.Load
import com.evvotec.player.data.PlayItem
import com.evvotec.player.data.PlayQueue
import com.evvotec.player.data.Programme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Plays a queue full screen through ExoPlayer on the app's client. The queue item's urls are its
 * variants: a failure retries the next one. Overlays: INFO, CHANNELS, TRACKS and CATCHUP.
 */
@Composable
fun PlayerScreen(vm: AppViewModel, screen: Screen.Player) {
    // A player opened over this one (catch-up from the overlay) starts afresh.
    key(screen) { PlayerBody(vm, screen) }
}

/**
 * Everything remembered here lives only as long as one Screen.Player, because PlayerScreen wraps
 * this in key(screen).
 */
@Composable
private fun PlayerBody(vm: AppViewModel, screen: Screen.Player) {
    val context = LocalContext.current
    val queue = screen.queue
    val live = screen.live
    // -1 stands for no playlist; it is the key for the remembered live variant.
    val playlistId = vm.playlist?.id ?: -1L
    // Media goes through the app's client, so the account's proxy carries the streams too.
    val exo = remember {
        // The data source reuses vm.http and sends vm.userAgent with every media request.
        val source = OkHttpDataSource.Factory(vm.http).setUserAgent(vm.userAgent)
        ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(source)).build()
    }
    val index = remember { mutableIntStateOf(screen.index) }
    // A live channel starts at the variant that played last on this playlist.
    val attempt = remember { mutableIntStateOf(if (live) vm.prefs.liveVariant(playlistId) else 0) }
    val failures = remember { mutableIntStateOf(0) }
    val buffering = remember { mutableStateOf(true) }
    val playing = remember { mutableStateOf(false) }
    val tracks = remember { mutableStateOf(Tracks.EMPTY) }
    val error = remember { mutableStateOf<AppError?>(null) }
    val overlay = remember { mutableStateOf(Overlay.NONE) }
    val overlayTick = remember { mutableIntStateOf(0) }
    val keepAlive = remember { mutableIntStateOf(0) }
    val reloadTick = remember { mutableIntStateOf(0) }
    val toast = remember { mutableStateOf<String?>(null) }
    // Recomputes only when index changes; the queue itself is fixed for this screen.
    val currentItem = remember { derivedStateOf { queue.item(index.intValue) } }
    val currentVariants = remember {
        // Two urls give [("Source 1", url0), ("Source 2", url1)], one based for display.
        derivedStateOf { currentItem.value.urls.mapIndexed { i, url -> "Source ${i + 1}" to url } }
    }
    val scope = rememberCoroutineScope()
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val focus = remember { FocusRequester() }

    // Keyed on exo, so the listener is attached once per player and not again on recomposition.
    DisposableEffect(exo, effect = PlayerListenerEffect(exo, live, vm, playlistId, queue, index, attempt, buffering,
        failures, currentVariants, currentItem, error, overlayTick, playing, tracks, scope))
    // Pauses with the activity.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Only ON_PAUSE is handled; playback does not restart by itself on resume, the play/pause
        // key does that.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) exo.pause() }
        lifecycle.addObserver(observer)
        LifecycleDisposable(lifecycle, observer)
    }

    // Loads the current item's variant; an on-demand item starts at its saved position.
    LaunchedEffect(index.intValue, attempt.intValue, reloadTick.intValue) {
        val item = currentItem.value
        // An item without urls shows NO_URL and loads nothing; retrying leads to the same error.
        if (item.urls.isEmpty()) {
            fail(vm, buffering, error, AppError.NO_URL)
            return@LaunchedEffect
        }
        // The modulo keeps any attempt in range: attempt 5 over 3 urls plays url index 2, so a
        // remembered live variant larger than this item's list still works.
        val url = item.urls[attempt.intValue % item.urls.size]
        // C.TIME_UNSET leaves the start to the player's default position; on-demand items resume
        // from the position savePosition stored under item.key.
        val start = if (live) C.TIME_UNSET else vm.prefs.position(item.key)
        exo.setMediaItem(MediaItem.fromUri(url), start)
        exo.prepare()
        // Playback begins as soon as the prepared media is ready.
        exo.playWhenReady = true
    }
    // A change of item flashes INFO; overlays hide by themselves after a while.
    LaunchedEffect(overlayTick.intValue) {
        // overlayTick starts at 0, so INFO does not flash when the player first opens; an already
        // open panel is not replaced.
        if (overlayTick.intValue > 0 && overlay.value == Overlay.NONE) overlay.value = Overlay.INFO
    }
    // Any change to the overlay, overlayTick or keepAlive cancels the running delay and starts it
    // again, so a key press inside a panel keeps it open another 20 seconds, INFO 5.
    LaunchedEffect(overlay.value, overlayTick.intValue, keepAlive.intValue) {
        if (overlay.value == Overlay.NONE) return@LaunchedEffect
        delay(if (overlay.value == Overlay.INFO) 5_000 else 20_000)
        overlay.value = Overlay.NONE
    }
    LaunchedEffect(toast.value) {
        // The state uses equality, so setting the same text again (two presses that both read
        // Volume 7) does not restart the 1.5 second timer.
        if (toast.value != null) { delay(1_500); toast.value = null }
    }
    // The key handler sits on the screen itself, so focus comes back to it when an overlay closes.
    LaunchedEffect(overlay.value, error.value) {
        // runCatching swallows the exception requestFocus throws when the requester is not yet
        // attached to a node.
        if (overlay.value == Overlay.NONE && error.value == null) runCatching { focus.requestFocus() }
    }

    // Keys reach the handler only while this Box holds focus, which the effect above gives back
    // once nothing covers it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onKeyEvent(PlayerKeyHandler(vm, live, exo, overlay, error, audio, toast, index, queue, playlistId,
                currentItem, attempt, failures, overlayTick, keepAlive, reloadTick))
            .focusable(),
    ) {
        // The SurfaceView is created once and handed to the player as its video output.
        AndroidView(factory = { SurfaceView(it).also(exo::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
        val item = currentItem.value
        val failed = error.value
        // An error hides the spinner; overlays are still drawn over either.
        if (failed != null) {
            // Retry resets the error and failure count and reloads the same variant through retry;
            // Back leaves the player.
            ErrorView(
                failed,
                primaryLabel = "Retry",
                onPrimary = { retry(error, failures, reloadTick) },
                secondaryLabel = "Back",
                onSecondary = { vm.back() },
                footnote = item.title,
            )
        } else if (buffering.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = LocalBrand.current.primary)
        }
        when (overlay.value) {
            Overlay.NONE -> Unit
            Overlay.INFO -> InfoOverlay(vm, live, exo, item, playing.value, queue, index.intValue)
            Overlay.CHANNELS -> SidePanel("Channels") {
                // Queue positions 0 to size - 1, rebuilt only for a different queue.
                val items = remember(queue) { (0 until queue.size).toList() }
                // Picking a row closes the list and moves there; picking the playing row only
                // closes it.
                val pick = PlayQueueIndexAction(queue, live, vm, playlistId, exo, currentItem, index, attempt, failures,
                    error, overlayTick, overlay)
                val row = ChannelItemContent(items, index.intValue, pick, queue) { i -> queue.item(i).entry?.icon }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(items.size, contentType = ChannelListContentType(ChannelNoContentType, items)) { i ->
                        with(row) { Content(i) }
                    }
                }
            }
            Overlay.TRACKS -> SidePanel("Audio · Subtitles · Video") {
                TracksPanel(exo, tracks.value, keepAlive)
                // Previous and Next only show when there is somewhere else to go.
                if (queue.size > 1) {
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ActionButton("◀ Previous", PlayPreviousAction(index, queue, live, vm, playlistId, exo,
                            currentItem, attempt, failures, error, overlayTick), compact = true)
                        ActionButton("Next ▶", PlayNextAction(index, queue, live, vm, playlistId, exo,
                            currentItem, attempt, failures, error, overlayTick), compact = true)
                    }
                }
            }
            // A channel without an entry gets a title with an empty name.
            Overlay.CATCHUP -> SidePanel("Catch-up · ${item.entry?.name.orEmpty()}") { CatchupPanel(vm, item) }
        }
        // The toast floats top right until its effect clears it.
        toast.value?.let {
            Text(it, color = Color.White, fontSize = 18.sp, modifier = Modifier.align(Alignment.TopEnd).padding(24.dp)
                .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 8.dp))
        }
    }
}

/** Title, subtitle, and now / next for live or the position for on-demand. */
@Composable
private fun InfoOverlay(vm: AppViewModel, live: Boolean, exo: ExoPlayer, item: PlayItem, playing: Boolean, queue: PlayQueue, index: Int) {
    val brand = LocalBrand.current
    // Refetched whenever the item changes; on-demand items and entries without EPG keep an empty
    // list, so no Now or Next line shows.
    val epg by produceState(emptyList<Programme>(), item.key) {
        value = if (live) item.entry?.let { vm.shortEpg(it) }.orEmpty() else emptyList()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.75f)).padding(horizontal = 40.dp, vertical = 24.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 1-based queue position shows only in queues of more than one item.
                if (queue.size > 1) Text("${index + 1}  ", color = brand.accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(item.title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(if (playing) "▶" else "❚❚", color = Color.White, fontSize = 20.sp)
            }
            item.subtitle?.let { Text(it, color = brand.muted, fontSize = 15.sp) }
            if (live) {
                val now = System.currentTimeMillis()
                // Now is the first programme in list order whose span holds the current time,
                // start inclusive, end exclusive.
                epg.firstOrNull { it.start <= now && it.end > now }?.let {
                    Text("Now  ${clock(it.start)} – ${clock(it.end)}  ${it.title}", color = Color.White, fontSize = 16.sp)
                }
                // Next is the first programme in list order that starts after now.
                epg.firstOrNull { it.start > now }?.let {
                    Text("Next  ${clock(it.start)}  ${it.title}", color = brand.muted, fontSize = 15.sp)
                }
                Text("▲▼ channels · Menu list · ◀ catch-up · ▶ tracks", color = brand.faint, fontSize = 12.sp)
            } else {
                // An unknown or zero duration drops the total, leaving only the position.
                val duration = exo.duration.takeIf { it != C.TIME_UNSET && it > 0 }
                Text("${position(exo.currentPosition)}${duration?.let { " / " + position(it) }.orEmpty()}",
                    color = Color.White, fontSize = 16.sp)
                Text("◀ ▶ seek · OK pause · ▲ options", color = brand.faint, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Formats milliseconds as minutes and seconds, adding hours from one hour: 65000 gives 1:05 and
 * 3725000 gives 1:02:05.
 */
private fun position(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

@Composable
private fun SidePanel(title: String, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        // A 420dp panel on the right edge, full height, leaving the video visible on the left.
        Column(Modifier.width(420.dp).fillMaxHeight().background(Color.Black.copy(alpha = 0.85f)).padding(20.dp)) {
            Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/** The audio, subtitle and video groups of the current tracks; OK chooses one. */
@Composable
private fun TracksPanel(exo: ExoPlayer, tracks: Tracks, keepAlive: MutableIntState) {
    val brand = LocalBrand.current
    // withIndex keeps each group's position in tracks.groups from before the filter, which the
    // select action receives as groupIndex.
    val groups = tracks.groups.withIndex().filter {
        it.value.type == C.TRACK_TYPE_AUDIO || it.value.type == C.TRACK_TYPE_TEXT || it.value.type == C.TRACK_TYPE_VIDEO
    }
    if (groups.isEmpty()) Text("No tracks to choose from.", color = brand.muted, fontSize = 15.sp)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        items(groups.size) { g ->
            val (groupIndex, group) = groups[g]
            // The filter leaves only three types, so anything not audio or text here is video.
            val kind = when (group.type) { C.TRACK_TYPE_AUDIO -> "Audio"; C.TRACK_TYPE_TEXT -> "Subtitles"; else -> "Video" }
            Column {
                for (i in 0 until group.length) {
                    val f = group.getTrackFormat(i)
                    // Missing parts are dropped: an audio track with language en and no codecs
                    // reads Audio · en, a video track 720 high with no label or language reads
                    // Video · 720p plus its codecs when known.
                    val label = listOfNotNull(kind, f.label ?: f.language,
                        if (f.height > 0) "${f.height}p" else null, f.codecs).joinToString(" · ")
                    Focusable(
                        onClick = TrackSelectAction(exo, exo.trackSelectionParameters, i, group, groupIndex) { keepAlive.intValue++ },
                        modifier = Modifier.fillMaxWidth(),
                        selected = group.isTrackSelected(i),
                        autoFocus = g == 0 && i == 0,
                        shape = RoundedCornerShape(8.dp),
                    ) {
                        Text((if (group.isTrackSelected(i)) "✓ " else "") + label, color = Color.White, fontSize = 15.sp,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp))
                    }
                }
            }
        }
    }
}

/** The channel's archive by day, newest first; a row plays the programme. */
@Composable
private fun CatchupPanel(vm: AppViewModel, item: PlayItem) {
    val brand = LocalBrand.current
    val entry = item.entry
    // Reloaded for each new entry; no entry counts as an empty archive.
    val archive by produceState<Load<List<Programme>>>(Load.Loading, entry) {
        value = entry?.let { vm.archive(it) } ?: Load.Ready(emptyList())
    }
    when (val a = archive) {
        Load.Loading -> Text("Loading the archive…", color = brand.muted, fontSize = 15.sp)
        is Load.Failed -> Text("${a.error.code} · ${a.error.title}", color = brand.danger, fontSize = 15.sp)
        is Load.Ready -> {
            // An empty archive shows the message and an empty list below it.
            if (a.value.isEmpty()) Text("This channel has no archive.", color = brand.muted, fontSize = 15.sp)
            val days = remember(a.value) {
                // groupBy keeps the order in which days first appear and the order of programmes
                // within a day; labels use the device locale, for example Monday 3 June.
                a.value.groupBy { SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(Date(it.start)) }.toList()
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A running count gives each programme its index across the whole list: days of 3
                // and 2 programmes give 0 to 2, then 3 to 4.
                var first = 0
                days.forEachIndexed { dayIndex, (day, programmes) ->
                    item(content = catchupPanelDayItem(day, brand, dayIndex))
                    // Copied to a val because first changes after the items lambda is created but
                    // before it runs.
                    val offset = first
                    items(programmes.size) { i -> with(CatchupItem(offset + i, entry, vm, programmes[i])) { Content() } }
                    first += programmes.size
                }
            }
        }
    }
}

/**
 * Clears the error and failure count, then bumps reloadTick so the load effect runs again with the
 * same index and attempt.
 */
private fun retry(error: MutableState<AppError?>, failures: MutableIntState, reloadTick: MutableIntState) {
    error.value = null
    failures.intValue = 0
    reloadTick.intValue++
}

/** Shows [e] in the player and keeps it as the last error. */
internal fun fail(vm: AppViewModel, buffering: MutableState<Boolean>, error: MutableState<AppError?>, e: AppError) {
    // Stops the spinner so the error view stands alone.
    buffering.value = false
    error.value = e
    vm.reportError(e)
}

/** Stores where an on-demand item stands; live items and finished ones keep nothing. */
internal fun savePosition(live: Boolean, exo: ExoPlayer, vm: AppViewModel, currentItem: State<PlayItem>) {
    // Stored under the item key, which the load effect reads back as its start position.
    if (live || exo.playbackState == Player.STATE_ENDED) return
    vm.prefs.setPosition(currentItem.value.key, exo.currentPosition)
}

/** Moves to queue position [to], saving where the current item stands. */
internal fun switchTo(
    queue: PlayQueue, live: Boolean, vm: AppViewModel, playlistId: Long, exo: ExoPlayer,
    currentItem: State<PlayItem>, index: MutableIntState, attempt: MutableIntState, failures: MutableIntState,
    error: MutableState<AppError?>, overlayTick: MutableIntState, to: Int,
) {
    // Out-of-range targets and the current index do nothing, so Next and Previous in a one-item
    // queue leave everything as it is.
    if (to !in 0 until queue.size || to == index.intValue) return
    savePosition(live, exo, vm, currentItem)
    index.intValue = to
    attempt.intValue = if (live) vm.prefs.liveVariant(playlistId) else 0
    failures.intValue = 0
    error.value = null
    // The bump makes the INFO overlay flash for the new item.
    overlayTick.intValue++
}

/** The next item, or out of the player after the last one. */
internal fun advanceQueue(
    live: Boolean, queue: PlayQueue, vm: AppViewModel, index: MutableIntState, playlistId: Long, exo: ExoPlayer,
    currentItem: State<PlayItem>, attempt: MutableIntState, failures: MutableIntState, error: MutableState<AppError?>,
    overlayTick: MutableIntState,
) {
    // After the last item the player is left, not wrapped around to the start.
    if (index.intValue + 1 < queue.size) {
        switchTo(queue, live, vm, playlistId, exo, currentItem, index, attempt, failures, error, overlayTick, index.intValue + 1)
    } else vm.back()
}

/** One step back in the queue, round to the end. */
internal fun playPreviousInQueue(
    index: MutableIntState, queue: PlayQueue, live: Boolean, vm: AppViewModel, playlistId: Long, exo: ExoPlayer,
    currentItem: State<PlayItem>, attempt: MutableIntState, failures: MutableIntState, error: MutableState<AppError?>,
    overlayTick: MutableIntState,
) = switchTo(queue, live, vm, playlistId, exo, currentItem, index, attempt, failures, error, overlayTick,
    (index.intValue - 1 + queue.size) % queue.size)

/** One step on in the queue, round to the start. */
internal fun playNextInQueue(
    index: MutableIntState, queue: PlayQueue, live: Boolean, vm: AppViewModel, playlistId: Long, exo: ExoPlayer,
    currentItem: State<PlayItem>, attempt: MutableIntState, failures: MutableIntState, error: MutableState<AppError?>,
    overlayTick: MutableIntState,
) = switchTo(queue, live, vm, playlistId, exo, currentItem, index, attempt, failures, error, overlayTick,
    (index.intValue + 1) % queue.size)

/** Plays the queue position picked in the channel list and closes the list. */
internal fun playQueueIndex(
    queue: PlayQueue, live: Boolean, vm: AppViewModel, playlistId: Long, exo: ExoPlayer,
    currentItem: State<PlayItem>, index: MutableIntState, attempt: MutableIntState, failures: MutableIntState,
    error: MutableState<AppError?>, overlayTick: MutableIntState, overlay: MutableState<Overlay>, to: Int,
) {
    // The list closes first, even when the chosen row is the one already playing.
    overlay.value = Overlay.NONE
    switchTo(queue, live, vm, playlistId, exo, currentItem, index, attempt, failures, error, overlayTick, to)
}

/** Chooses track [trackIndex] of [group] over the automatic choice. */
internal fun selectTrack(
    player: ExoPlayer, parameters: TrackSelectionParameters, trackIndex: Int, group: Tracks.Group, groupIndex: Int,
    onSelected: () -> Unit,
) {
    // Builds on the given parameters, so other settings stay; re-enabling the type lets a disabled
    // subtitle type show again, and the override replaces any earlier one for that type.
    player.trackSelectionParameters = parameters.buildUpon()
        .setTrackTypeDisabled(group.type, false)
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
        .build()
    // Called only after the new parameters are set.
    onSelected()
}

/** Hooks the player's listener up for as long as the screen stays. */
internal fun playerDisposableEffect(
    exo: ExoPlayer, live: Boolean, vm: AppViewModel, playlistId: Long, queue: PlayQueue, index: MutableIntState,
    attempt: MutableIntState, buffering: MutableState<Boolean>, failures: MutableIntState,
    currentVariants: State<List<Pair<String, String>>>, currentItem: State<PlayItem>, error: MutableState<AppError?>,
    overlayTick: MutableIntState, playing: MutableState<Boolean>, tracks: MutableState<Tracks>,
    scope: CoroutineScope, effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // A fresh listener per effect run, sharing the screen's state holders.
    val listener = PlayerListener(exo, live, vm, playlistId, queue, index, attempt, buffering, failures,
        currentVariants, currentItem, error, overlayTick, playing, tracks, scope)
    exo.addListener(listener)
    // The result's dispose runs when the player key changes or the screen leaves, with the same
    // player and listener.
    return PlayerDisposable(exo, listener, live, vm, currentItem)
}

/**
 * The player's remote keys. OK pauses and resumes, left/right seek (on live: catch-up and
 * tracks), up/down and the channel keys move through the queue, Menu and Info open the overlays,
 * the volume keys go through the AudioManager, and Back closes an open overlay before it leaves.
 */
internal fun handlePlayerKey(
    vm: AppViewModel, live: Boolean, exo: ExoPlayer, overlay: MutableState<Overlay>, error: MutableState<AppError?>,
    audio: AudioManager, toast: MutableState<String?>, index: MutableIntState, queue: PlayQueue, playlistId: Long,
    currentItem: State<PlayItem>, attempt: MutableIntState, failures: MutableIntState, overlayTick: MutableIntState,
    keepAlive: MutableIntState, reloadTick: MutableIntState, event: AndroidKeyEvent,
): Boolean {
    // Only key-downs count; key-ups return false and go on to other handlers.
    if (event.action != AndroidKeyEvent.ACTION_DOWN) return false
    fun volume(direction: Int): Boolean {
        // Flags 0 show no system volume panel; the toast below takes its place.
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0)
        toast.value = if (audio.isStreamMute(AudioManager.STREAM_MUSIC)) "Muted"
        else "Volume ${audio.getStreamVolume(AudioManager.STREAM_MUSIC)}"
        return true
    }
    fun open(o: Overlay): Boolean {
        // Opening the overlay already shown closes it.
        overlay.value = if (overlay.value == o) Overlay.NONE else o
        return true
    }
    // Consumes the key even in a one-item queue, so it does nothing at all there.
    fun step(next: Boolean): Boolean {
        if (queue.size > 1) {
            if (next) playNextInQueue(index, queue, live, vm, playlistId, exo, currentItem, attempt, failures, error, overlayTick)
            else playPreviousInQueue(index, queue, live, vm, playlistId, exo, currentItem, attempt, failures, error, overlayTick)
        }
        return true
    }
    // Volume and channel keys are checked before overlays and errors, so they work whatever is
    // open.
    when (event.keyCode) {
        AndroidKeyEvent.KEYCODE_VOLUME_UP -> return volume(AudioManager.ADJUST_RAISE)
        AndroidKeyEvent.KEYCODE_VOLUME_DOWN -> return volume(AudioManager.ADJUST_LOWER)
        AndroidKeyEvent.KEYCODE_VOLUME_MUTE -> return volume(AudioManager.ADJUST_TOGGLE_MUTE)
        AndroidKeyEvent.KEYCODE_CHANNEL_UP, AndroidKeyEvent.KEYCODE_MEDIA_NEXT -> return step(true)
        AndroidKeyEvent.KEYCODE_CHANNEL_DOWN, AndroidKeyEvent.KEYCODE_MEDIA_PREVIOUS -> return step(false)
    }
    // An open overlay keeps the arrows and OK for its own list; any key keeps it up a while longer.
    if (overlay.value != Overlay.NONE && overlay.value != Overlay.INFO) {
        // The bump restarts the panel's close timer; returning false lets the panel's own
        // focusable rows take arrows and OK.
        keepAlive.intValue++
        if (event.keyCode == AndroidKeyEvent.KEYCODE_BACK) { overlay.value = Overlay.NONE; return true }
        return false
    }
    if (error.value != null) {
        // The error's own buttons take the arrows and OK; Back leaves the player.
        return false
    }
    // Live streams never seek here, so the arrows do other things for them.
    val seekable = !live && exo.isCurrentMediaItemSeekable
    return when (event.keyCode) {
        // With nothing open, Back is not consumed and leaves the player elsewhere.
        AndroidKeyEvent.KEYCODE_BACK -> if (overlay.value == Overlay.INFO) { overlay.value = Overlay.NONE; true } else false
        AndroidKeyEvent.KEYCODE_DPAD_CENTER, AndroidKeyEvent.KEYCODE_ENTER, AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
            // Toggles play and pause, shows INFO and bumps overlayTick so its 5 second timer
            // restarts.
            exo.playWhenReady = !exo.playWhenReady
            overlay.value = Overlay.INFO
            overlayTick.intValue++
            true
        }
        AndroidKeyEvent.KEYCODE_INFO -> open(Overlay.INFO)
        AndroidKeyEvent.KEYCODE_MENU -> open(if (live) Overlay.CHANNELS else Overlay.TRACKS)
        AndroidKeyEvent.KEYCODE_DPAD_LEFT -> when {
            // Clamped at zero: from 4 seconds, left seeks to 0.
            seekable -> { exo.seekTo((exo.currentPosition - 10_000).coerceAtLeast(0)); overlay.value = Overlay.INFO; overlayTick.intValue++; true }
            // Catch-up opens only for channels whose entry has archive days.
            live && (currentItem.value.entry?.archiveDays ?: 0) > 0 -> open(Overlay.CATCHUP)
            else -> false
        }
        AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> when {
            // Not clamped to the duration.
            seekable -> { exo.seekTo(exo.currentPosition + 10_000); overlay.value = Overlay.INFO; overlayTick.intValue++; true }
            live -> open(Overlay.TRACKS)
            else -> false
        }
        // On live, up goes to the previous channel and down to the next; on demand they open
        // TRACKS and INFO.
        AndroidKeyEvent.KEYCODE_DPAD_UP -> if (live) step(false) else open(Overlay.TRACKS)
        AndroidKeyEvent.KEYCODE_DPAD_DOWN -> if (live) step(true) else open(Overlay.INFO)
        else -> false
    }
}
