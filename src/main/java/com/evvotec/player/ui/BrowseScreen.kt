/*
 * Shows the browse screen for one media kind and lets a remote's D-pad move through it.
 * BrowseScreen asks the view model to load the section, then shows a loading message, an error
 * view, an empty message or BrowseContent, depending on the load state. BrowseContent keeps the
 * chosen category, the search text and the last opened entry id in saveable state. It filters the
 * section's entries by favorites, category, hidden categories and query, and lays out a category
 * column beside either a channel list (live) or a poster grid. Each entry registers a focus
 * requester through focusFor, so focus coming back into the list lands on a known entry. Lock
 * changes set pinFor or askNewPin, and those states open the PIN dialogs drawn at the end of
 * BrowseContent.
 */
package com.evvotec.player.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evvotec.player.data.Category
import com.evvotec.player.data.Kind
import com.evvotec.player.data.Load
import com.evvotec.player.data.MediaEntry
import com.evvotec.player.data.Programme
import com.evvotec.player.data.Section
import kotlinx.coroutines.delay

/**
 * Heading for each kind; its lowercased form also fills the messages, so LIVE gives "Loading live
 * tv…".
 */
private fun title(kind: Kind) = when (kind) {
    Kind.LIVE -> "Live TV"
    Kind.MOVIE -> "Movies"
    Kind.SERIES -> "Series"
}

@Composable
fun BrowseScreen(vm: AppViewModel, kind: Kind) {
    val playlist = vm.playlist
    // Runs again whenever the kind or the playlist changes. This call does not force a reload;
    // only the retry button passes force = true.
    LaunchedEffect(kind, playlist) { vm.loadSection(kind) }

    // A kind with no entry in sections yet is treated the same as one still loading.
    when (val state = vm.sections[kind]) {
        null, Load.Loading -> CenterMessage(
            text = "Loading ${title(kind).lowercase()}…",
            loading = true,
        )
        is Load.Failed -> ErrorView(
            error = state.error,
            primaryLabel = "Try again",
            onPrimary = { vm.loadSection(kind, force = true) },
            secondaryLabel = "Back",
            onSecondary = { vm.back() },
        )
        is Load.Ready -> {
            // A loaded but empty section gets a message with a way back instead of an empty grid.
            if (state.value.items.isEmpty()) {
                CenterMessage(
                    text = "This playlist has no ${title(kind).lowercase()}.",
                    actionLabel = "Back",
                    onAction = { vm.back() },
                )
            } else {
                BrowseContent(vm, kind, state.value)
            }
        }
    }
}

@Composable
private fun BrowseContent(vm: AppViewModel, kind: Kind, section: Section) {
    val brand = LocalBrand.current

    // Saveable so the selection survives leaving the screen and coming back.
    val categoryState = rememberSaveable { mutableStateOf(Section.ALL) }
    // Holds a category id, or one of the Section.ALL / Section.FAVORITES markers. The state holder
    // itself is handed to the category rows so they can write the selection.
    var category by categoryState
    var query by rememberSaveable { mutableStateOf("") }
    // Id of the entry last opened through openEntry. enterTarget uses it to send focus back to
    // that entry, and it is saveable so it survives leaving the screen.
    val restoreKeyState = rememberSaveable { mutableStateOf<String?>(null) }
    var restoreKey by restoreKeyState
    val favorites = vm.favorites

    // The two marker entries always come first, then the section's own categories; the list is
    // rebuilt only for a new section.
    val categories = remember(section) {
        buildList {
            add(Category(Section.ALL, "All"))
            add(Category(Section.FAVORITES, "★ Favorites"))
            addAll(section.categories)
        }
    }

    // Re-derived whenever the locks or the parental unlock change.
    val lockVersion = vm.lockVersion
    val parentalUnlocked = vm.parentalUnlocked
    // Ids of the section's categories that vm.isCategoryHidden reports as hidden. The lock version
    // and unlock flag are keys only so that this set is recomputed when either one changes.
    val hiddenIds = remember(section, lockVersion, parentalUnlocked) {
        section.categories.filter { vm.isCategoryHidden(kind, it) }.map { it.id }.toSet()
    }
    // The category waiting for a PIN, with a flag: true means the PIN is asked to change its lock,
    // false means it is asked to open the hidden category. Null means no dialog is shown.
    val pinFor = remember { mutableStateOf<Pair<Category, Boolean>?>(null) }
    // The category to lock once a first PIN has been set; non-null opens NewPinDialog.
    val askNewPin = remember { mutableStateOf<Category?>(null) }

    // Entries of hidden categories are dropped unless that category itself is selected.
    val favoritesKey = if (category == Section.FAVORITES) favorites else null
    val visibleItems = remember(section, category, query, favoritesKey, hiddenIds) {
        val base = when (category) {
            Section.FAVORITES -> section.items.filter { vm.favoriteKey(kind, it) in favorites }
            Section.ALL -> section.items
            else -> section.inCategory(category)
        }
        // Example: with hiddenIds = {"k"} and All selected, entries whose categoryId is "k" are
        // dropped. Once "k" itself is selected through the PIN, they are kept. Favorites from a
        // hidden category are dropped too.
        val unlocked = if (hiddenIds.isNotEmpty() && category !in hiddenIds)
            base.filterNot { it.categoryId in hiddenIds } else base
        // Trimmed first, so a query of spaces means no text filter; matching is a case-insensitive
        // substring test on the name.
        val q = query.trim()
        if (q.isEmpty()) unlocked else unlocked.filter { it.name.contains(q, ignoreCase = true) }
    }

    val searchFocus = remember { FocusRequester() }
    // Maps a visible position to its entry's requester. Rows fill it through focusFor, so it only
    // holds positions that are currently composed.
    val entryFocusRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    // A one-element array so focus callbacks can record the position without causing
    // recomposition; -1 means nothing has been focused yet.
    val lastFocusedIndex = remember { intArrayOf(-1) }
    // Keyed on category and query so a new filter starts at the top.
    val listState = rememberSaveable(category, query, saver = LazyListState.Saver) {
        LazyListState()
    }
    val gridState = rememberSaveable(category, query, saver = LazyGridState.Saver) {
        LazyGridState()
    }

    // Focus entering the list goes to the last opened entry, else the last focused one, else the first.
    fun enterTarget(direction: FocusDirection): FocusRequester {
        // Candidates are tried in order. indexOfFirst yields -1 when restoreKey is null or not
        // visible, and any candidate without a registered requester (not composed) is skipped.
        // Example: last opened entry filtered out and last focused 40 scrolled away, so index 0 is
        // used if it is composed.
        val preferred = listOf(
            visibleItems.indexOfFirst { it.id == restoreKey },
            lastFocusedIndex[0],
            0,
        ).firstOrNull { it >= 0 && entryFocusRequesters.containsKey(it) }
        // If no candidate fits, Default leaves the choice to the normal focus search.
        return preferred?.let { entryFocusRequesters.getValue(it) } ?: FocusRequester.Default
    }

    // Put on the list or the grid, so focus entering either one asks enterTarget for its target.
    val contentFocusGroup = Modifier
        .focusProperties { enter = { direction -> enterTarget(direction) } }
        .focusGroup()

    // One shared handler for every row and card.
    val openEntry = { position: Int ->
        val entry = visibleItems[position]
        restoreKey = entry.id
        if (kind == Kind.LIVE) vm.play(kind, visibleItems, position)
        else vm.open(Screen.Details(kind, entry))
    }

    // For live TV, once per playlist, the guide is prepared if vm.guideReady() reports it is not
    // ready yet.
    if (kind == Kind.LIVE) {
        val playlist = vm.playlist
        LaunchedEffect(playlist) {
            if (!vm.guideReady()) vm.prepareGuide()
        }
    }
    // A fixed 250dp category column and a 22dp gap; the content column takes the remaining width.
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(250.dp).fillMaxHeight()) {
            Text(
                title(kind),
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            // Counts the whole section; the filtered count is shown next to the search field.
            Text(
                "${section.items.size} items",
                color = brand.muted,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Scrollable so every category can be reached with the D-pad.
            val categoryListState = rememberLazyListState()
            // Each row's content comes from BrowseCategoryItemContent, which gets the shared state
            // holders so a row can change the category, the restore key or the dialog states.
            LazyColumn(
                state = categoryListState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // OK selects a category; holding it (or Menu) changes its lock.
                items(categories.size) { index ->
                    BrowseCategoryItemContent(categories, vm, hiddenIds, categoryState, kind, restoreKeyState, pinFor, askNewPin)(this, index)
                }
            }
        }

        Spacer(Modifier.width(22.dp))

        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SearchField(
                    value = query,
                    onValueChange = { query = it },
                    requester = searchFocus,
                    modifier = Modifier.weight(1f),
                )
                // Only live TV has a guide. It opens unfiltered (null) when All is selected; any
                // other selection, Favorites included, is passed as it is.
                if (kind == Kind.LIVE) {
                    Spacer(Modifier.width(10.dp))
                    ActionButton(
                        text = "TV Guide",
                        onClick = {
                            vm.open(Screen.Guide(if (category == Section.ALL) null else category))
                        },
                        icon = Icons.Default.DateRange,
                        compact = true,
                    )
                }
                Spacer(Modifier.width(14.dp))
                // Number of entries left after all filters.
                Text(
                    "${visibleItems.size} · hold OK = ★",
                    color = brand.muted,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(12.dp))

            // The favorites hint shows only when Favorites is selected and no query is typed;
            // every other empty result says nothing was found.
            if (visibleItems.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (category == Section.FAVORITES && query.isBlank())
                            "No favorites yet. Hold OK on an item to add it."
                        else "Nothing found.",
                        color = brand.muted,
                        fontSize = 17.sp,
                    )
                }
            } else if (kind == Kind.LIVE) {
                // Row content is built by BrowseChannelListContent from the same filtered list,
                // handler and focus state.
                LazyColumn(
                    state = listState,
                    modifier = contentFocusGroup,
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    contentPadding = PaddingValues(bottom = 12.dp),
                    content = BrowseChannelListContent(visibleItems, vm, favorites, kind, openEntry, entryFocusRequesters, lastFocusedIndex, restoreKeyState),
                )
            } else {
                // Adaptive fits as many columns of at least 138dp as the width allows. Example:
                // 600dp with 12dp spacing gives (600 + 12) / (138 + 12) = 4 columns, each
                // stretched to fill.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(138.dp),
                    state = gridState,
                    modifier = contentFocusGroup,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = PaddingValues(top = 4.dp, bottom = 12.dp),
                    content = BrowsePosterGridContent(visibleItems, favorites, vm, kind, openEntry, entryFocusRequesters, lastFocusedIndex, restoreKeyState),
                )
            }
        }
    }

    // On a wrong PIN, pinFor stays set, so the dialog stays open. onPin reports whether the
    // PIN matched.
    pinFor.value?.let { (cat, wantLock) ->
        PinDialog(
            title = if (wantLock) "Enter the PIN to change locks"
            else "\"${cat.name}\" is locked",
            subtitle = if (wantLock) null else "Enter the parental PIN to open it",
            onDismiss = { pinFor.value = null },
            onPin = { pin ->
                val ok = vm.checkPin(pin)
                if (ok) {
                    // Clearing pinFor first closes the dialog before the lock change or the
                    // selection.
                    pinFor.value = null
                    if (wantLock) {
                        // Flips the lock: a locked category becomes unlocked and an unlocked one
                        // becomes locked.
                        vm.setCategoryLocked(kind, cat, !vm.isCategoryLocked(kind, cat))
                    } else {
                        // Selecting the hidden category itself keeps its entries, because the
                        // hidden-category filter is skipped when the selected id is hidden.
                        category = cat.id
                    }
                }
                ok
            },
        )
    }

    // Order matters here: the new PIN is stored, then checked with the same value so the profile
    // counts as unlocked, and only then is the category locked.
    askNewPin.value?.let { cat ->
        NewPinDialog(
            onDismiss = { askNewPin.value = null },
            onDone = { pin ->
                vm.setPin(pin)
                vm.checkPin(pin) // unlock
                vm.setCategoryLocked(kind, cat, true)
                askNewPin.value = null
            },
        )
    }
}

/**
 * Toggles a category's lock. Without a PIN configured it asks for a new one
 * first; while the profile is locked it asks for the PIN.
 */
internal fun toggleLock(
    vm: AppViewModel,
    kind: Kind,
    askNewPin: MutableState<Category?>,
    pinFor: MutableState<Pair<Category, Boolean>?>,
    cat: Category,
) {
    // All and Favorites are markers, not real categories, so a lock request on them does nothing.
    if (cat.id == Section.ALL || cat.id == Section.FAVORITES) return
    // Three cases. With no parental PIN, one must be set first. With a PIN but a locked profile,
    // the PIN is asked with wantLock = true. With the profile unlocked, the lock flips at once.
    if (!vm.parentalEnabled) askNewPin.value = cat
    else if (!vm.parentalUnlocked) pinFor.value = cat to true
    else vm.setCategoryLocked(kind, cat, !vm.isCategoryLocked(kind, cat))
}

/**
 * Choosing a hidden category opens the PIN dialog with wantLock = false instead of selecting it;
 * any other category is selected at once.
 */
internal fun selectCategory(
    hiddenCategories: Set<String>,
    pinFor: MutableState<Pair<Category, Boolean>?>,
    categoryId: MutableState<String>,
    cat: Category,
) {
    if (cat.id in hiddenCategories) pinFor.value = cat to false
    else categoryId.value = cat.id
}

/** The live list's channel rows. */
internal fun browseContentItems(
    items: List<MediaEntry>, vm: AppViewModel, favorites: Set<String>, kind: Kind, open: (Int) -> Unit,
    requesters: MutableMap<Int, FocusRequester>, lastFocused: IntArray, lastOpened: MutableState<String?>,
    scope: LazyListScope,
) {
    // The content lambda is built once per call and then invoked for each index, with the item
    // scope as its receiver.
    val content = BrowseChannelItemContent(items, vm, favorites, kind, open, requesters, lastFocused, lastOpened)
    // contentType lets the lazy list reuse a row's composition only for items of the same type.
    scope.items(items.size, contentType = BrowseChannelContentType(items)) { index -> content(this, index) }
}

/** The poster grid's cells. */
internal fun browseContentGridItems(
    items: List<MediaEntry>, favorites: Set<String>, vm: AppViewModel, kind: Kind, open: (Int) -> Unit,
    requesters: MutableMap<Int, FocusRequester>, lastFocused: IntArray, lastOpened: MutableState<String?>,
    scope: LazyGridScope,
) {
    // Same pattern as the channel rows, for grid cells.
    val content = BrowsePosterItemContent(items, favorites, vm, kind, open, requesters, lastFocused, lastOpened)
    scope.items(items.size, contentType = BrowsePosterContentType(items)) { index -> content(this, index) }
}

/** The channel's logo, else the brand's channel placeholder. */
@Composable
internal fun ChannelLogo(entry: MediaEntry, size: Dp) {
    // A resource id of 0 is treated as no art, so when there is also no icon the box stays empty.
    val placeholder = brandArt("placeholder_channel")
    Box(Modifier.size(size).clip(RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
        // A remote icon takes priority over the placeholder; it is fitted, not cropped, so logos
        // are not cut off.
        if (entry.icon != null) {
            AsyncImage(model = entry.icon, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
        } else if (placeholder != 0) {
            Image(painterResource(placeholder), contentDescription = null, modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * Registers each entry's focus requester by position and remembers the last
 * focused position, so focus re-entering the list lands on the entry you came
 * from instead of the top.
 */
@Composable
internal fun focusFor(
    requesters: MutableMap<Int, FocusRequester>,
    lastFocusedIndex: IntArray,
    position: Int,
): Modifier {
    // Remembered per item, so the requester stays the same object across recompositions of that
    // entry.
    val requester = remember { FocusRequester() }
    // Keyed on position, so the requester is registered again under the new index when the entry
    // moves. Cleanup is handed to RequesterDisposable with the map, the position and the
    // requester.
    DisposableEffect(position) {
        requesters.put(position, requester)
        RequesterDisposable(requesters, position, requester)
    }
    // Writing the position into the array on focus does not trigger recomposition; enterTarget
    // reads it later.
    return Modifier
        .focusRequester(requester)
        .onFocusChanged { focus -> if (focus.isFocused) lastFocusedIndex[0] = position }
}

@Composable
internal fun ChannelRow(
    vm: AppViewModel,
    modifier: Modifier,
    number: Int,
    entry: MediaEntry,
    favorite: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val brand = LocalBrand.current

    // Waits briefly before looking up the programme on air now.
    val current by produceState<Programme?>(null, entry.id, vm.guideVersion) {
        delay(350)
        val time = System.currentTimeMillis()
        // start is inclusive and end exclusive, compared against epoch milliseconds. A programme
        // ending exactly now is no longer current.
        value = vm.shortEpg(entry).firstOrNull { it.start <= time && it.end > time }
    }

    Focusable(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(64.dp),
        shape = RoundedCornerShape(10.dp),
        selected = selected,
        onSecondary = onLongClick,
        glow = false,
    ) { _ ->
        Row(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The number is shown as it is passed in; the fixed 44dp width keeps logos and names
            // lined up.
            Text(
                "$number",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 14.sp,
                modifier = Modifier.width(44.dp),
            )
            ChannelLogo(entry, 44.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    entry.name,
                    color = Color.White,
                    fontSize = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                current?.let { programme ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            programme.title,
                            color = Color.White.copy(alpha = 0.66f),
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        Spacer(Modifier.width(10.dp))
                        // Elapsed share of the current programme.
                        val progress = ((System.currentTimeMillis() - programme.start).toFloat() /
                                (programme.end - programme.start).coerceAtLeast(1L))
                            .coerceIn(0f, 1f)
                        // Example: 60-minute programme, 15 minutes in, gives progress 0.25, so
                        // 14dp of the 56dp track is filled. coerceAtLeast(1) avoids dividing by
                        // zero, and progress is only recomputed when the row recomposes.
                        Box(
                            Modifier.width(56.dp).height(3.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color.White.copy(alpha = 0.18f)),
                        ) {
                            Box(
                                Modifier.fillMaxWidth(progress).fillMaxHeight()
                                    .background(brand.accent),
                            )
                        }
                    }
                }
            }
            // Catch-up archive depth in days.
            if (entry.archiveDays > 0) {
                // For example, 7 archive days shows as "⟲ 7d".
                Chip(
                    "⟲ ${entry.archiveDays}d",
                    background = Color.White.copy(alpha = 0.12f),
                    contentColor = Color.White.copy(alpha = 0.85f),
                )
                Spacer(Modifier.width(8.dp))
            }
            // The favorite star sits at the far end of the row, after any archive chip.
            if (favorite) Text("★", color = brand.accent, fontSize = 18.sp)
        }
    }
}

@Composable
internal fun PosterCard(
    modifier: Modifier,
    entry: MediaEntry,
    favorite: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val brand = LocalBrand.current
    // Scales on focus, and the focused flag also brightens and bolds the title below.
    Focusable(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        selected = selected,
        onSecondary = onLongClick,
        scaleOnFocus = true,
    ) { focused ->
        Column(Modifier.padding(5.dp)) {
            // A 2:3 poster. Children are drawn in order: art, then the gradient, then the badges
            // on top.
            Box(
                Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(brand.surfaceStrong),
            ) {
                val placeholderResource = brandArt("placeholder_poster")
                // Fallback order: remote icon; else the brand placeholder with the name drawn over
                // it; else only the name, centered and dimmed.
                when {
                    entry.icon != null -> AsyncImage(
                        model = entry.icon,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                    placeholderResource != 0 -> {
                        Image(
                            painter = painterResource(placeholderResource),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                        Text(
                            entry.name,
                            color = Color.White,
                            fontSize = 13.sp,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.align(Alignment.BottomStart).padding(10.dp),
                        )
                    }
                    else -> Text(
                        entry.name,
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.align(Alignment.Center).padding(10.dp),
                    )
                }

                // startY is in pixels: the shade starts 200px down, darkening the bottom where the
                // year sits.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)),
                            startY = 200f,
                        ),
                    ),
                )

                // Top-left badge row; only the rating is placed in it.
                Row(
                    Modifier.align(Alignment.TopStart).padding(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    entry.rating?.let {
                        Chip(
                            "★ $it",
                            background = Color.Black.copy(alpha = 0.6f),
                            contentColor = brand.accent,
                        )
                    }
                }
                if (favorite) {
                    Text(
                        "★",
                        color = brand.accent,
                        fontSize = 18.sp,
                        modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
                    )
                }
                // The year sits bottom-right, over the darker end of the gradient.
                entry.year?.let {
                    Text(
                        it,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 11.sp,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp),
                    )
                }
            }

            // Two fixed lines so ragged titles do not push the row out of step.
            Text(
                entry.name,
                color = if (focused) Color.White else Color.White.copy(alpha = 0.9f),
                fontSize = 13.sp,
                fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 16.sp,
                modifier = Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp),
            )
        }
    }
}

/**
 * OK opens the keyboard; the text field is not shown or focusable before that.
 * Until then a focusable button stands in for it.
 */
@Composable
private fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    requester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val brand = LocalBrand.current
    // Saveable, so typing mode survives recreation. returnFocus is not saveable and resets to
    // false.
    var typing by rememberSaveable { mutableStateOf(false) }
    val fieldFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    var returnFocus by remember { mutableStateOf(false) }

    // Runs on every change of typing. When typing is false, focus goes back to the button only if
    // finish() asked for it, so the first composition does not take focus.
    LaunchedEffect(typing) {
        if (typing) {
            // requestFocus throws when the requester is not attached to a node yet; runCatching
            // turns that into a no-op.
            runCatching { fieldFocus.requestFocus() }
            keyboard?.show()
        } else if (returnFocus) {
            returnFocus = false
            runCatching { requester.requestFocus() }
        }
    }

    // While not typing, only the button is composed and the function returns early, so the text
    // field does not exist.
    if (!typing) {
        Focusable(
            onClick = { typing = true },
            // Long press clears the filter.
            onSecondary = if (value.isNotEmpty()) ({ onValueChange("") }) else null,
            modifier = modifier.focusRequester(requester),
            shape = RoundedCornerShape(10.dp),
            glow = false,
        ) { _ ->
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = brand.muted)
                Spacer(Modifier.width(10.dp))
                Text(
                    value.ifEmpty { "Search" },
                    color = if (value.isEmpty()) brand.muted else Color.White,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The hint shows only when there is text to clear, matching when onSecondary is
                // set.
                if (value.isNotEmpty()) {
                    Text("hold OK = clear", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }
        }
        return
    }

    // Hides the keyboard and sets returnFocus before clearing typing, so the effect started by
    // that change finds the flag set.
    fun finish() {
        keyboard?.hide()
        returnFocus = true
        typing = false
    }
    // Back closes the keyboard rather than leaving the section.
    BackHandler { finish() }

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
        cursorBrush = SolidColor(Color.White),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { finish() }),
        // Up or Down leaves the field and returns focus to the button.
        modifier = modifier
            .focusRequester(fieldFocus)
            .onPreviewKeyEvent { event ->
                val native = event.nativeKeyEvent
                // Both press and release of Up/Down are consumed so focus cannot move out on its
                // own. finish() runs on release only, so once per press.
                val move = native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN ||
                    native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
                if (move && native.action == AndroidKeyEvent.ACTION_UP) finish()
                move
            },
        decorationBox = { inner ->
            Box(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(brand.primary.copy(alpha = 0.45f))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Drawn under inner() in the same Box, as a placeholder only while the field is
                // empty.
                if (value.isEmpty()) {
                    Text("Type to search, Down when done", color = brand.muted, fontSize = 16.sp)
                }
                inner()
            }
        },
    )
}
