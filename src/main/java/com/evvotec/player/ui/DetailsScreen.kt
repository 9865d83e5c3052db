/*
 * Shows the detail page for one catalog entry, either a movie or a series. Three produceState
 * loads feed it: catalog movie details, catalog series info wrapped in Load states, and enriched
 * metadata. Each displayed field is merged in the same order: metadata first, then catalog
 * details, then the entry's own fields. Movies get resume or play actions and MovieBody. Series
 * hand their Load state to SeriesBody, which picks a season, expands one episode inline and
 * fetches per-season episode metadata. A shared retry counter re-keys both catalog loads, and the
 * bleed modifier lets the backdrop layers spill past the page bounds.
 */
package com.evvotec.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evvotec.player.data.CastMember
import com.evvotec.player.data.EpisodeMeta
import com.evvotec.player.data.Kind
import com.evvotec.player.data.Load
import com.evvotec.player.data.MediaDetails
import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.Meta
import com.evvotec.player.data.SeriesInfo
import java.util.Locale

/** m:ss / h:mm:ss progress label. */
private fun formatPosition(ms: Long): String {
    // Integer division drops the milliseconds. For example, 3_725_400 ms becomes 3725 s, which
    // takes the hour branch and prints "1:02:05", while 59_999 ms becomes 59 s and prints "0:59".
    val total = ms / 1000
    // Hours appear only from 3600 s on, so in the other branch the minutes stay between 0 and 59
    // and are not zero-padded.
    return if (total >= 3600) {
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        "%d:%02d:%02d".format(h, m, s)
    } else "%d:%02d".format(total / 60, total % 60)
}

/**
 * Under 60 minutes the value is printed as is, so 45 gives "45 min". From 60 on, the leftover
 * minutes are zero-padded, so 135 gives "2h 15m" and 65 gives "1h 05m". Zero and negative values
 * fall into the "min" branch unchanged.
 */
internal fun runtimeText(minutes: Int): String =
    if (minutes >= 60) "${minutes / 60}h ${"%02d".format(minutes % 60)}m" else "$minutes min"

/**
 * Detail page for a movie or series: a backdrop fading left→right into the
 * page, a poster card on the left, then the title, a row of metadata chips
 * (rating, year, runtime, genre), the actions, and the movie or series body.
 */
@Composable
fun DetailsScreen(vm: AppViewModel, screen: Screen.Details) {
    val entry = screen.entry
    val kind = screen.kind
    val palette = LocalBrand.current
    // Counter that is part of the keys of both catalog produceState calls. Incrementing it through
    // SeriesBody's onRetry relaunches those loads. The metadata load is not keyed on it, so a
    // retry does not fetch metadata again.
    val retry = remember { mutableIntStateOf(0) }
    // Holds the negated result of the last openTrailer call. A failed open switches the trailer
    // label to "No YouTube app", and a later successful open switches it back. It lives in
    // remember, so it resets when this screen leaves composition.
    val youtubeBlocked = remember { mutableStateOf(false) }

    // Fetched only for MOVIE and relaunched when the entry id or the retry counter changes. The
    // value stays null for series and while the call is pending, so null here can mean either "not
    // loaded yet" or "nothing returned".
    val movie by produceState<MediaDetails?>(null, entry.id, retry.intValue) {
        if (kind == Kind.MOVIE) value = vm.movieDetails(entry)
    }
    // For non-series kinds this value stays Loading for good, which is why the favorite button
    // also checks the kind. Setting Loading again before the call matters on a retry: the state
    // persists across key changes, so without it the previous Failed screen would stay up until
    // the new result arrives.
    val series by produceState<Load<SeriesInfo>>(Load.Loading, entry.id, retry.intValue) {
        if (kind == Kind.SERIES) {
            value = Load.Loading
            value = vm.seriesInfo(entry)
        }
    }
    // Enriched metadata (backdrop, logo, genres, cast, trailer, ...).
    val meta by produceState<Meta?>(null, entry.id) { value = vm.meta(kind, entry) }

    // Non-null only once the series load has reached Ready and carries a details record.
    val seriesInfo = (series as? Load.Ready)?.value?.details
    // The catalog detail record for whichever kind this screen shows. It stays null until its load
    // finishes or when that load gives nothing.
    val info = if (kind == Kind.MOVIE) movie else seriesInfo

    // Every value below falls back the same way: metadata, then the catalog record, then the
    // entry. A poster therefore shows as soon as any one of those three has one.
    val poster = meta?.poster ?: info?.poster ?: entry.icon
    // Metadata backdrop first, then the catalog item's own.
    val backdrop = meta?.backdrop ?: info?.backdrop
    val plot = meta?.overview ?: info?.plot
    // The metadata rating is a number formatted to one decimal with Locale.US, so it always uses a
    // dot. For example, 7.0 gives "7.0" on any device. The catalog and entry ratings are already
    // strings and are used as given.
    val ratingText = meta?.rating?.let { "%.1f".format(Locale.US, it) }
        ?: info?.rating ?: entry.rating
    // The catalog fallback takes the first four characters of the release date, so "2019-05-01"
    // gives "2019". A string shorter than four characters is returned whole.
    val yearText = meta?.year?.toString() ?: info?.releaseDate?.take(4) ?: entry.year
    // The metadata runtime is used only for movies, so series always take the catalog
    // durationText. For example, 135 becomes "2h 15m" through runtimeText.
    val runtimeLabel = meta?.runtime?.takeIf { kind == Kind.MOVIE }?.let { runtimeText(it) }
        ?: info?.durationText
    // An empty genre list counts as missing, so the catalog genre string is used instead. Genre
    // lists are joined with a middle dot: ["Drama", "Crime"] gives "Drama · Crime".
    val genreText = meta?.genres?.takeIf { it.isNotEmpty() }?.joinToString(" · ") ?: info?.genre

    // Resume position for movies.
    val progressKey = vm.playlist?.let { "${it.id}:${kind.name}:${entry.id}" }
    // Without a current playlist there is no key, so the position is 0 and only the plain Play
    // button appears. The key joins the playlist id, the kind name and the entry id, for example
    // "7:MOVIE:42".
    val savedPosition = if (progressKey != null) vm.prefs.position(progressKey) else 0L
    val favorite = vm.isFavorite(kind, entry)
    // The code treats 0 as "no such brand artwork". Both this backdrop placeholder and the poster
    // placeholder below use that check.
    val placeholderBackdrop = brandArt("placeholder_backdrop")

    // Children draw in declaration order, so the backdrop image and its two scrims sit under the
    // content Row.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Full-screen backdrop, fading left→right into the page.
        if (backdrop != null || placeholderBackdrop != 0) {
            // One modifier is shared by the image and both scrims, so all three cover the same
            // area: 40dp past each side and 24dp past the top and bottom of this Box.
            val artBox = Modifier.bleed(40.dp, 24.dp)
            if (backdrop != null) {
                // Remote artwork is drawn at 0.55 alpha. The placeholder below is dimmer at 0.4.
                AsyncImage(
                    model = backdrop,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = artBox.alpha(0.55f),
                )
            } else {
                Image(
                    painter = painterResource(placeholderBackdrop),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = artBox.alpha(0.4f),
                )
            }
            // Left-to-right scrim. It is nearly opaque page colour at the left edge, behind the
            // poster and text, 0.72 at 55% of the width, and clear at the right edge.
            Box(
                artBox.background(
                    Brush.horizontalGradient(
                        0f to palette.background.copy(alpha = 0.97f),
                        0.55f to palette.background.copy(alpha = 0.72f),
                        1f to Color.Transparent,
                    )
                )
            )
            // Bottom scrim. The top 55% stays clear, then it darkens to 0.92 page colour at the
            // bottom edge so the body text stays readable.
            Box(
                artBox.background(
                    Brush.verticalGradient(
                        0.55f to Color.Transparent,
                        1f to palette.background.copy(alpha = 0.92f),
                    )
                )
            )
        }

        // The poster has a fixed 220dp width, followed by a 30dp gap. The metadata column takes
        // all the remaining width through weight(1f).
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Poster (real artwork -> brand placeholder -> text card).
            Box(
                modifier = Modifier
                    .width(220.dp)
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(palette.surfaceStrong)
                    .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                val placeholder = brandArt("placeholder_poster")
                // Poster order: remote poster, then the brand placeholder when its id is non-zero,
                // then the entry name as centred text.
                when {
                    poster != null -> AsyncImage(
                        model = poster,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                    else -> {
                        if (placeholder != 0) {
                            Image(
                                painter = painterResource(placeholder),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            // Last resort when neither artwork exists: the catalog name centred in
                            // the poster card.
                            Text(
                                entry.name,
                                color = palette.muted,
                                fontSize = 16.sp,
                                modifier = Modifier.align(Alignment.Center).padding(12.dp),
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.width(30.dp))

            // Metadata column.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Title: transparent logo artwork when there is one, else text.
                val logo = meta?.logo
                // The logo is capped at 96dp high and 460dp wide. Fit keeps its aspect ratio and
                // CenterStart keeps it flush left with the text below. entry.name becomes its
                // content description because no title text is drawn in this case.
                if (logo != null) {
                    AsyncImage(
                        model = logo,
                        contentDescription = entry.name,
                        contentScale = ContentScale.Fit,
                        alignment = Alignment.CenterStart,
                        modifier = Modifier.heightIn(max = 96.dp).widthIn(max = 460.dp),
                    )
                } else {
                    // The text title prefers the metadata title over the catalog name and wraps to
                    // at most two lines.
                    Text(
                        meta?.title ?: entry.name,
                        color = Color.White,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.6).sp,
                        lineHeight = 36.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The tagline is shown only when metadata provides one, on a single ellipsised
                // line.
                meta?.tagline?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 6.dp),
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 15.sp,
                        fontStyle = FontStyle.Italic,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Spacer(Modifier.height(10.dp))

                // Metadata chips row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each chip appears only when its value is non-null. The order is rating,
                    // year, runtime, certification, genre, and only the rating chip uses accent
                    // colours.
                    ratingText?.let { Chip("★ $it", palette.accent.copy(alpha = 0.18f), palette.accent) }
                    yearText?.let { Chip(it) }
                    runtimeLabel?.let { Chip(it) }
                    // The certification is an outlined text label rather than a Chip, so it reads
                    // as a badge.
                    meta?.certification?.let { cert ->
                        Text(
                            cert,
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .border(1.dp, Color.White.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                    }
                    // Genre is plain muted text cut to one line, so a long genre list cannot push
                    // the row wider.
                    genreText?.let {
                        Text(it, color = palette.muted, fontSize = 13.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Action row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only movies get play actions here. Series are started from an episode in
                    // SeriesBody.
                    if (kind == Kind.MOVIE) {
                        // A stored position above zero switches to Resume plus From start. Resume
                        // calls play with the same arguments as Play and does not pass the
                        // position; the label only displays it, so 754_000 ms reads "Resume
                        // 12:34".
                        if (savedPosition > 0) {
                            ActionButton(
                                "Resume ${formatPosition(savedPosition)}",
                                onClick = { vm.play(kind, listOf(entry), 0) },
                                primary = true,
                                icon = Icons.Default.PlayArrow,
                                autoFocus = true,
                            )
                            // The stored position is reset to 0 before play is called, so anything
                            // reading that key afterwards sees the start.
                            ActionButton(
                                "From start",
                                onClick = {
                                    vm.prefs.setPosition(
                                        "${vm.playlist?.id}:${kind.name}:${entry.id}", 0L,
                                    )
                                    vm.play(kind, listOf(entry), 0)
                                },
                            )
                        } else {
                            // With no stored position this is the only play action, and it takes
                            // the initial focus.
                            ActionButton(
                                "Play",
                                onClick = { vm.play(kind, listOf(entry), 0) },
                                primary = true,
                                icon = Icons.Default.PlayArrow,
                                autoFocus = true,
                            )
                        }
                    }
                    // Trailer (works for both movies and series).
                    meta?.trailer?.let { youtubeId ->
                        ActionButton(
                            if (youtubeBlocked.value) "No YouTube app" else "Trailer",
                            onClick = {
                                youtubeBlocked.value = !vm.openTrailer(youtubeId)
                            },
                        )
                    }
                    // For series, Favorite is the primary button until the episode list is Ready,
                    // when there is no other emphasised action. Movies never make it primary. The
                    // label comes from isFavorite, read when the screen composes.
                    ActionButton(
                        if (favorite) "Remove favorite" else "Favorite",
                        onClick = { vm.toggleFavorite(kind, entry) },
                        primary = kind == Kind.SERIES && series !is Load.Ready,
                        icon = Icons.Default.Star,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Movie loading is shown only when neither the catalog details nor the metadata
                // has arrived and isXtream() is true. Otherwise the empty-description note appears
                // right away.
                if (kind == Kind.MOVIE) {
                    // Metadata cast/director take priority; catalog detail is the fallback.
                    MovieBody(
                        plot = plot, meta = meta, info = movie,
                        loading = movie == null && meta == null && vm.isXtream(),
                    )
                } else {
                    // The retry lambda bumps the shared counter, which relaunches both catalog
                    // loads above.
                    SeriesBody(vm, entry, series, plot, meta) { retry.intValue++ }
                }
            }
        }
    }
}

/**
 * Movie body in a vertically scrolling column: the plot or a loading or empty note, then cast,
 * director and a fixed playback hint. The cast comes from metadata as a photo row, or else from
 * the catalog as a text line. Director and plot follow the same metadata-first order as the parent
 * screen.
 */
@Composable
private fun MovieBody(plot: String?, meta: Meta?, info: MediaDetails?, loading: Boolean) {
    val palette = LocalBrand.current
    // The column scrolls because the plot and cast row can be taller than the space left under the
    // header.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Plot, else a loading or empty note.
        if (plot != null) {
            Text(
                plot,
                modifier = Modifier.widthIn(max = 820.dp),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
        } else if (loading) {
            // Shown only while the parent reports that the details are still on their way.
            Text("Loading details…", color = palette.muted, fontSize = 14.sp)
        } else {
            Text("No description available for this title.", color = palette.muted, fontSize = 14.sp)
        }

        // A non-empty metadata cast list takes precedence and is drawn as photo circles. Otherwise
        // the catalog cast, a single string, is shown as wrapped text.
        val cast = meta?.cast.orEmpty()
        if (cast.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            SectionTitle("CAST")
            Spacer(Modifier.height(8.dp))
            CastRow(cast)
        } else {
            info?.cast?.let {
                Spacer(Modifier.height(14.dp))
                SectionTitle("CAST")
                Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
        (meta?.director ?: info?.director)?.let {
            // The director comes from metadata first, then from the catalog, and the section is
            // left out when both are null.
            Spacer(Modifier.height(12.dp))
            SectionTitle("DIRECTOR")
            Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
        }

        Spacer(Modifier.height(16.dp))
        // A static hint for player controls. It appears under every movie body.
        Text(
            "While playing: ◀ ▶ seek · OK pause · ▲ options (audio, subtitles, quality)",
            color = palette.faint,
            fontSize = 12.sp,
        )
    }
}

/** Horizontal row of cast photo-circles. */
@Composable
private fun CastRow(cast: List<CastMember>) {
    // A plain Row without scrolling. Eight 84dp columns with 14dp gaps take 770dp at most.
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // At most the first eight members are shown. The rest are dropped.
        cast.take(8).forEach { member ->
            Column(modifier = Modifier.width(84.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The faint fill is visible behind a photo that is still loading, and behind the
                // initials.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Without a photo, the initials are the first character of each
                    // space-separated word, keeping the first two. "A B C" gives "AB". Empty
                    // pieces from double spaces have no first character and are dropped by
                    // mapNotNull.
                    if (member.photo != null) {
                        AsyncImage(
                            model = member.photo,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        // Initials fallback.
                        Text(
                            member.name.split(' ').mapNotNull { it.firstOrNull()?.toString() }
                                .take(2).joinToString(""),
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The name wraps to two lines inside the fixed 84dp column.
                Text(
                    member.name,
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The character line appears only when one is given and is cut to a single line.
                member.character?.let {
                    Text(
                        it,
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Series body driven by the Load state. Loading shows a note, Failed shows the error with a retry
 * button, and Ready shows season chips above an episode list. One episode at a time, tracked by
 * its id, can be expanded into an inline preview with Play and Back buttons. Per-episode metadata
 * for the selected season is fetched by metadata id and season number, and any gaps fall back to
 * catalog episode fields.
 */
@Composable
private fun SeriesBody(
    model: AppViewModel,
    entry: MediaEntry,
    series: Load<SeriesInfo>,
    plot: String?,
    meta: Meta?,
    onRetry: () -> Unit,
) {
    val palette = LocalBrand.current
    // Binding the state to s allows the smart casts to Failed and Ready below.
    when (val s = series) {
        Load.Loading -> Text("Loading episodes…", color = palette.muted, fontSize = 15.sp)
        is Load.Failed -> {
            // The error's code and title share one line, followed by its hint. Try again calls
            // onRetry, which reloads the series.
            Text("${s.error.code} · ${s.error.title}", color = palette.danger, fontSize = 15.sp)
            Text(s.error.hint, color = palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
            ActionButton("Try again", onClick = onRetry, primary = true)
        }
        is Load.Ready -> {
            val episodes = s.value.episodes
            // With no episodes the function returns early, so the season state below is never
            // created for this list.
            if (episodes.isEmpty()) {
                Text("No episodes are available for this series.", color = palette.muted, fontSize = 15.sp)
                return
            }
            // Seasons keep the order in which they first appear and are not sorted. Seasons [1, 1,
            // 2, 1] give chips for 1 and 2.
            val seasons = remember(episodes) { episodes.map { it.season }.distinct() }
            // Starts on the first listed season and is saved across recreation. It is not keyed on
            // the episode list.
            val season = rememberSaveable { mutableIntStateOf(seasons.first()) }
            // Id of the expanded episode. Null means every episode shows as a collapsed row.
            val chosenEpisode = rememberSaveable { mutableStateOf<String?>(null) }
            // withIndex runs before the filter, so each item keeps its position in the full
            // episode list. For example, the first episode of season 2 may carry index 10, and
            // that full-list index is what gets passed on for playback.
            val inSeason = remember(episodes, season.intValue) {
                episodes.withIndex().filter { it.value.season == season.intValue }
            }

            // Per-episode metadata for the selected season, keyed by episode number.
            val episodeMeta by produceState(emptyMap<Int, EpisodeMeta>(), meta?.tmdbId, season.intValue) {
                // The request is keyed by the metadata id and the season, so changing season
                // fetches that season again.
                value = if (meta != null) {
                    // Metadata episodes are keyed by episode number. If two share a number,
                    // associateBy keeps the later one. Without metadata the map stays empty and
                    // every field falls back to the catalog episode.
                    model.seasonMeta(meta.tmdbId, season.intValue).associateBy { it.number }
                } else emptyMap()
            }

            // The series plot is limited to three lines here, unlike the full-length movie plot.
            plot?.let {
                Text(
                    it,
                    modifier = Modifier.widthIn(max = 820.dp),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(12.dp))
            }

            // One chip per season. The chips scroll sideways when there are more than fit.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(seasons.size) { index ->
                    val current = seasons[index]
                    val selected = current == season.intValue
                    // Each chip tracks its own focus so it can be tinted while the remote's focus
                    // is on it.
                    val focused = remember { mutableStateOf(false) }
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(
                                when {
                                    // The selected season keeps full accent colour even when
                                    // focused. A focused but unselected chip gets half accent.
                                    selected -> palette.accent
                                    focused.value -> palette.accent.copy(alpha = 0.5f)
                                    else -> Color.White.copy(alpha = 0.1f)
                                },
                            )
                            .onFocusChanged { focused.value = it.isFocused }
                            .focusable()
                            .clickable {
                                // Switching season also collapses any expanded episode, because
                                // that id belongs to the old season's list.
                                season.intValue = current
                                chosenEpisode.value = null // season switch -> back to list
                            }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                    ) {
                        Text("Season $current", color = Color.White, fontSize = 13.sp)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Lists only the selected season's episodes. Each one is either a collapsed row or,
            // when its id matches chosenEpisode, an expanded card.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(inSeason.size) { index ->
                    val item = inSeason[index]
                    val ep = item.value
                    val focused = remember { mutableStateOf(false) }
                    // Looked up by episode number, which matches the keys of the map for the
                    // selected season.
                    val epMeta = episodeMeta[ep.number]

                    if (chosenEpisode.value == ep.id) {
                        // Inline episode preview: still, name, meta, full
                        // synopsis, then Play + Back actions.
                        val still = epMeta?.still ?: ep.icon ?: entry.icon
                        // The expanded card stacks a still, a heading, an info line, the synopsis
                        // and the actions, all centred.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color.White.copy(alpha = 0.04f))
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // A 380dp 16:9 frame. Its black fill shows when no still is available
                            // from the episode metadata, the episode icon or the show icon.
                            Box(
                                modifier = Modifier
                                    .width(380.dp)
                                    .aspectRatio(16f / 9f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Color.Black),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (still != null) {
                                    AsyncImage(
                                        model = still,
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                }
                                // The play circle is drawn over the still and has no click handler
                                // of its own.
                                Box(
                                    Modifier.size(52.dp).clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.5f)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(Icons.Default.PlayArrow, null, tint = Color.White)
                                }
                            }
                            // The heading reads like "S2:E5 · name", using the metadata episode
                            // name when there is one and the catalog title otherwise.
                            Text(
                                "S${ep.season}:E${ep.number} · ${epMeta?.name ?: ep.title}",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Parts are joined with two spaces, and a separator is added only when
                            // something comes before it. A rating of 8.4 and a runtime of 42 give
                            // "★ 8.4  42 min", followed by the catalog duration when it is
                            // non-blank.
                            val sub = buildString {
                                epMeta?.rating?.let { append("★ ${"%.1f".format(Locale.US, it)}") }
                                epMeta?.runtime?.let {
                                    if (isNotEmpty()) append("  ")
                                    append(runtimeText(it))
                                }
                                // A blank catalog duration is skipped so it cannot add a trailing
                                // separator.
                                ep.durationText?.takeIf { it.isNotBlank() }?.let {
                                    if (isNotEmpty()) append("  ")
                                    append(it)
                                }
                            }
                            // The info line is left out entirely when all three parts are absent.
                            if (sub.isNotEmpty()) {
                                Text(sub, color = palette.muted, fontSize = 13.sp)
                            }
                            (epMeta?.overview ?: ep.plot).takeIf { !it.isNullOrBlank() }?.let {
                                // The synopsis prefers the metadata overview, then the catalog
                                // plot. Null or blank text removes the line.
                                Text(
                                    it,
                                    color = Color.White.copy(alpha = 0.85f),
                                    fontSize = 13.sp,
                                    lineHeight = 19.sp,
                                    textAlign = TextAlign.Center,
                                )
                            }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Receives the full episode list and this episode's index in that
                                // list, not its position in the season, along with the expansion
                                // state.
                                ActionButton(
                                    "▶ Play Episode",
                                    onClick = SeriesEpisodeClick(ep, model, entry, episodes, item.index, chosenEpisode),
                                    primary = true,
                                )
                                // Back clears the selection, and the card returns to a collapsed
                                // row.
                                ActionButton("Back", onClick = { chosenEpisode.value = null })
                            }
                        }
                    } else {
                        // Clicking a collapsed row only expands it; playback starts from the
                        // expanded card. The background comes after clickable and before padding,
                        // so it fills the padded area and changes colour with focus.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged { focused.value = it.isFocused }
                                .focusable()
                                .clickable { chosenEpisode.value = ep.id }
                                .background(if (focused.value) palette.surfaceStrong else palette.surface)
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Episode artwork: per-episode still, else the
                            // show's icon, else a play glyph.
                            Box(
                                modifier = Modifier
                                    .width(80.dp)
                                    .aspectRatio(16f / 9f)
                                    .clip(RoundedCornerShape(5.dp))
                                    .background(palette.surfaceStrong),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Thumbnail order: the episode still, then the show's icon, then a
                                // play glyph.
                                if (epMeta?.still != null) {
                                    AsyncImage(
                                        model = epMeta.still,
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.fillMaxSize(),
                                    )
                                } else {
                                    val show = entry.icon
                                    if (show != null) {
                                        AsyncImage(
                                            model = show,
                                            contentDescription = null,
                                            contentScale = ContentScale.Crop,
                                            modifier = Modifier.fillMaxSize(),
                                        )
                                    } else {
                                        Icon(
                                            Icons.Default.PlayArrow,
                                            contentDescription = null,
                                            tint = Color.White,
                                        )
                                    }
                                }
                            }
                            // The number is the row's position within the season, not ep.number. A
                            // season whose list starts at episode 3 still shows "1." on its first
                            // row.
                            Text(
                                "${index + 1}. ${epMeta?.name ?: ep.title}",
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = if (focused.value) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // The catalog duration text appears at the right edge only when
                            // present.
                            ep.durationText?.let {
                                Text(it, color = palette.faint, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Measures the content [horizontal] and [vertical] larger on each side than the
 * incoming max constraints and places it offset by that amount, so it overflows
 * the parent's bounds while reporting the parent's max size.
 */
fun Modifier.bleed(horizontal: Dp, vertical: Dp): Modifier = layout { measurable, constraints ->
    val hPx = horizontal.roundToPx()
    // Both insets are converted to whole pixels once, so the measure and place steps below use
    // exactly the same amounts.
    val vPx = vertical.roundToPx()
    // The content is measured at a fixed size equal to the incoming maximum plus both insets. At
    // density 2, 40dp is 80px, so a 1920px maximum width becomes 2080px. This needs bounded
    // maximum constraints; here the parent is a fillMaxSize Box.
    val placeable = measurable.measure(
        Constraints.fixed(
            width = constraints.maxWidth + hPx * 2,
            height = constraints.maxHeight + vPx * 2,
        ),
    )
    // Reports only the incoming maximum size, so the parent lays out as if nothing overflowed.
    // Placing at minus the insets centres the larger content, leaving equal overhang on each side.
    layout(constraints.maxWidth, constraints.maxHeight) {
        placeable.place(-hPx, -vPx)
    }
}
