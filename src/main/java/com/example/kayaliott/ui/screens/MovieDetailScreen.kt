/*
 * Shows the detail page for one movie stream. MovieDetailScreen fetches the metadata for streamId
 * and shows a spinner, an error panel or the content, in that order of priority. Once the metadata
 * has loaded, MovieDetailContent builds a poster list from it plus an optional poster passed in by
 * the caller. It renders a scrolling page with the poster, the info, the action buttons and a
 * gallery, and uses its own remembered flags to drive three overlays: a full-screen zoom dialog, a
 * report selection dialog and a report result dialog. Poster images are fetched through the route
 * manager's proxied URL but cached under the unproxied URL, and InfoRow is the label-over-value
 * block used for the detail fields.
 */
package com.example.kayaliott.ui.screens

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.models.MovieMetadata
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.ui.dialogs.ReportResultDialog
import com.example.kayaliott.ui.dialogs.ReportSelectionDialog
import com.example.kayaliott.utils.ImageCacheManager
import kotlinx.coroutines.launch

/**
 * Entry composable for the page. onPlay receives the loaded metadata and is only wired inside the
 * content branch, so it can never fire before loading has succeeded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MovieDetailScreen(
    streamId: Int,
    originalPosterPath: String? = null, // Optional original poster of the stream
    onBack: () -> Unit,
    onPlay: (MovieMetadata) -> Unit
) {
    val context = LocalContext.current
    // remember without keys keeps one ApiService for the whole life of this composition, so
    // recompositions do not build a new one.
    val apiService = remember { ApiService(context) }
    val imageLoader = remember {
        ImageCacheManager.getImageLoader(context)
    }
    val favoritesManager = remember { FavoritesManager.getInstance(context) }

    // These three states decide what the when block below renders. The callback must leave them
    // consistent: isLoading false, plus either metadata or an error message.
    var movieMetadata by remember { mutableStateOf<MovieMetadata?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Track favorite status
    var isFavorited by remember {
        mutableStateOf(favoritesManager.isMovieFavorited(streamId))
    }

    // The stream id the screen shows now, read by a reply that may belong to an earlier one
    val currentStreamId by rememberUpdatedState(streamId)

    // Keyed on streamId, so the fetch runs on first composition and again whenever the caller
    // passes a different stream id.
    LaunchedEffect(streamId) {
        // Set again at the start so that a repeat fetch for a new streamId puts the spinner back
        // instead of showing the previous movie or its error.
        isLoading = true
        errorMessage = null

        // The result arrives through a callback. Posting to a Handler on the main Looper makes the
        // Compose state writes below happen on the main thread, whatever thread the callback runs
        // on.
        apiService.getMovieMetadata(streamId) { result ->
            Handler(Looper.getMainLooper()).post {
                // A reply for a movie the screen no longer shows is dropped
                if (streamId != currentStreamId) return@post
                // The spinner flag and the outcome are written inside one posted runnable, so the
                // next composition sees them together and never shows a half-updated state.
                isLoading = false
                // There are three outcomes. A transport success with success true stores the
                // movie. A transport success with success false gets a fixed message. A failure
                // takes the exception's message.
                result.onSuccess { response ->
                    if (response.success) {
                        movieMetadata = response.movie
                    } else {
                        errorMessage = "Failed to load movie details"
                    }
                }.onFailure { error ->
                    errorMessage = error.message ?: "Failed to load movie details"
                }
            }
        }
    }

    // The title falls back to the fixed label while the metadata is null, which covers both the
    // loading case and the error case.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = movieMetadata?.name ?: "Movie Details",
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters because the first true condition wins. Loading hides any error
            // or content, and an error hides content.
            when {
                isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center)
                    )
                }

                errorMessage != null -> {
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // This branch is only entered when errorMessage is non-null, and nothing
                        // changes it between the check and this read in the same composition pass.
                        Text(
                            text = errorMessage!!,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Go Back calls the same onBack as the top bar arrow, so the error state
                        // offers no retry of the fetch.
                        Button(onClick = onBack) {
                            Text("Go Back")
                        }
                    }
                }

                movieMetadata != null -> {
                    // The onPlay lambda re-reads movieMetadata when clicked, so it passes whatever
                    // metadata the state holds at that moment.
                    MovieDetailContent(
                        movie = movieMetadata!!,
                        streamId = streamId,
                        originalPosterPath = originalPosterPath, // Pass original poster
                        onPlay = { onPlay(movieMetadata!!) }
                    )
                }
            }
        }
    }
}

/**
 * Takes already-loaded metadata and owns the zoom, favorite and report state itself. All of that
 * state is remembered here, so it starts fresh whenever this composable enters composition.
 */
@Composable
fun MovieDetailContent(
    movie: MovieMetadata,
    streamId: Int,
    originalPosterPath: String? = null,
    onPlay: () -> Unit
) {
    val context = LocalContext.current
    // The route manager is used only through getFullImageUrl, which turns a stored poster URL
    // into the URL actually fetched.
    val routeManager = remember { RouteConnectionManager.getInstance(context) }
    val imageLoader = remember {
        ImageCacheManager.getImageLoader(context)
    }
    val favoritesManager = remember { FavoritesManager.getInstance(context) }
    // Created once per composition via remember. It is used for the hourly report quota and for
    // submitting reports.
    val reportManager = remember { ChannelReportManager(context) }
    // The scope is tied to this composition. A report submission launched in it is cancelled if
    // the content leaves composition before it finishes.
    val coroutineScope = rememberCoroutineScope()

    // Track favorite status
    var isFavorited by remember {
        // Read from the manager only on first composition. After that it changes only through the
        // favorite button.
        mutableStateOf(favoritesManager.isMovieFavorited(streamId))
    }

    // Zoom dialog state
    var showZoomDialog by remember { mutableStateOf(false) }
    // Holds the already proxied URL, so the zoom dialog loads it as is without calling the route
    // manager again.
    var zoomedPosterUrl by remember { mutableStateOf<String?>(null) }
    // Used both as the caption under the zoomed image and as its content description.
    var zoomedPosterLabel by remember { mutableStateOf("") }

    // Report state
    var showReportDialog by remember { mutableStateOf(false) }
    // While true, the selection dialog cannot be dismissed, and the flag is passed to it as its
    // loading indicator.
    var isSubmittingReport by remember { mutableStateOf(false) }
    // The title, message, icon and color below are all assigned before this flag turns true, so
    // the result dialog never opens with stale text.
    val showReportResult = remember { mutableStateOf(false) }
    val reportResultTitle = remember { mutableStateOf("") }
    val reportResultMessage = remember { mutableStateOf("") }
    val reportResultIcon = remember { mutableStateOf("") }
    val reportResultColor = remember { mutableStateOf(Color.White) }
    // Prefer the "local" poster, otherwise the first one
    val posterUrl = movie.posters
        ?.firstOrNull { it.type == "local" }
        ?.url
        ?: movie.posters?.firstOrNull()?.url

    // Poster candidates as (url, label)
    val allPosters = mutableListOf<Pair<String, String>>()

    // posterUrl prefers a poster whose type is "local" and otherwise takes the first poster. For
    // example, with posters [remote A, local B] it is B, with [remote A] it is A, and with a null
    // or empty list it is null and nothing is added here. The list is rebuilt on every
    // recomposition, not remembered.
    if (posterUrl != null) {
        allPosters.add(Pair(posterUrl, "OMDB/TMDB Poster"))
    }

    // Add the original poster passed as parameter, unless it repeats the poster above
    if (!originalPosterPath.isNullOrEmpty() && originalPosterPath != posterUrl) {
        // The caller's poster is added only when it is non-empty and differs from posterUrl. For
        // example, if both are the same URL, the list holds one entry and the gallery section
        // stays hidden.
        allPosters.add(Pair(originalPosterPath, "Original Poster"))
    }

    // The thumbnail is the metadata poster when one exists, otherwise the caller's original
    // poster. It is null only when both are absent, which shows the placeholder.
    val firstPoster = allPosters.firstOrNull()

    // Zoom Dialog
    if (showZoomDialog && zoomedPosterUrl != null) {
        // Back press, a tap outside and the close button all just clear showZoomDialog.
        // zoomedPosterUrl is kept and overwritten by the next poster click.
        Dialog(
            onDismissRequest = { showZoomDialog = false },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false
            )
        ) {
            // The black surface fills the screen because usePlatformDefaultWidth is false, which
            // lifts the default dialog width limit.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color.Black
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // No explicit cache keys are set here, so Coil keys this request by its data,
                    // the proxied URL. That is a different key from the unproxied one used by the
                    // thumbnail and the gallery.
                    Image(
                        painter = rememberAsyncImagePainter(
                            model = zoomedPosterUrl,
                            imageLoader = imageLoader
                        ),
                        contentDescription = zoomedPosterLabel,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )

                    Text(
                        text = zoomedPosterLabel,
                        color = Color.White,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(16.dp)
                    )

                    // Declared after the image and caption, so the Box draws the close button on
                    // top and it receives the taps in its corner.
                    IconButton(
                        onClick = { showZoomDialog = false },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(16.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }

    // There are four kinds of list item: the thumbnail, the info block with the buttons, the
    // optional poster gallery, and the country and runtime rows.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            // Thumbnail Poster - Click to zoom
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(400.dp)
                    .background(Color(0xFF2D2D2D)),
                contentAlignment = Alignment.Center
            ) {
                if (firstPoster != null) {
                    // The image is fetched from the proxied URL, but the memory and disk cache
                    // keys are the unproxied URL. A gallery card for the same poster therefore
                    // shares this cache entry, even if the proxied URL differs between calls.
                    Image(
                        painter = rememberAsyncImagePainter(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(routeManager.getFullImageUrl(firstPoster.first))
                                .crossfade(true)
                                .memoryCacheKey(firstPoster.first)
                                .diskCacheKey(firstPoster.first)
                                .allowHardware(true) // Enable hardware acceleration
                                .build(),
                            imageLoader = imageLoader // Use cached loader
                        ),
                        contentDescription = "Movie Poster",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(400.dp)
                            .clickable {
                                // The proxied URL is computed again at click time, so the zoom
                                // uses whatever the route manager returns now.
                                zoomedPosterUrl = routeManager.getFullImageUrl(firstPoster.first)
                                zoomedPosterLabel = firstPoster.second
                                showZoomDialog = true
                            },
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // This placeholder is shown only when allPosters is empty, meaning the
                    // metadata has no usable poster and no original poster was passed.
                    Text(
                        "📹",
                        style = TextStyle(fontSize = 80.sp)
                    )
                }
            }
        }

        item {
            // Movie Info Card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                Text(
                    text = movie.name,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Each optional field is drawn only when non-null. The spacer that follows is
                // drawn either way, so a missing year still leaves the gap.
                movie.year?.let { year ->
                    Text(
                        text = "📅 $year",
                        fontSize = 16.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Medium
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The rating is shown as stored followed by "/10", with no scaling or rounding.
                movie.rating?.let { rating ->
                    Text(
                        text = "⭐ $rating/10",
                        fontSize = 16.sp,
                        color = Color(0xFFFFc107),
                        fontWeight = FontWeight.Bold
                    )
                }

                // The spacer sits inside let, so a missing genre leaves no extra gap.
                movie.genre?.let { category ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = category,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Play, favorite and report buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // weight(1f) gives the Play button all the width left after the two fixed 56dp
                    // icon buttons and the 8dp gaps.
                    Button(
                        onClick = onPlay,
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFF3B5C)
                        )
                    ) {
                        Text(
                            text = "▶️ Play",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        )
                    }

                    // Favorite button
                    IconButton(
                        onClick = {
                            val newStatus = !favoritesManager.isMovieFavorited(streamId)
                            if (newStatus) favoritesManager.addMovie(streamId, movie.name, originalPosterPath) else favoritesManager.removeMovie(streamId)
                            isFavorited = newStatus
                        },
                        modifier = Modifier
                            .size(56.dp)
                            .background(
                                color = if (isFavorited) {
                                    // The tint and icon follow isFavorited, which is set from
                                    // the status the manager reports after the toggle. The
                                    // original poster path is stored with the favorite.
                                    Color(0xFFFF3B5C).copy(alpha = 0.2f)
                                } else {
                                    Color(0xFF424242).copy(alpha = 0.3f)
                                },
                                shape = RoundedCornerShape(8.dp)
                            )
                    ) {
                        Icon(
                            imageVector = if (isFavorited) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = if (isFavorited) "Remove from favorites" else "Add to favorites",
                            tint = if (isFavorited) Color(0xFFFF3B5C) else Color.White
                        )
                    }

                    // Report button
                    IconButton(
                        onClick = { showReportDialog = true },
                        modifier = Modifier
                            .size(56.dp)
                            .background(
                                color = Color(0xFF424242).copy(alpha = 0.3f),
                                shape = RoundedCornerShape(8.dp)
                            )
                    ) {
                        // This button only opens the selection dialog. The quota check and the
                        // submission happen in the dialog block at the bottom.
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = "Report a problem",
                            tint = Color.White
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // Plot
                if (!movie.description.isNullOrBlank()) {
                    // The whole Plot section, heading and spacers included, is drawn only when
                    // plot is neither null nor blank.
                    Text(
                        text = "Plot",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = movie.description?.toString() ?: "No description available",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        lineHeight = 24.sp
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                }


                // Additional Details
                Text(
                    text = "Details",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // Language is the only field under the Details heading in this item. Country and
                // runtime are in a separate item after the gallery.
                movie.language?.let { language ->
                    InfoRow("Language", language)
                }
                Spacer(modifier = Modifier.height(20.dp))


            }
        }

        // Show all available poster images
        if (allPosters.size > 1) {
            // Shown only with two or more posters. As the list is built above, that needs both a
            // metadata poster and a distinct original poster.
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                ) {
                    Text(
                        text = "Posters (${allPosters.size})",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The gallery row scrolls horizontally with its own remembered scroll state,
                    // separate from the LazyColumn's vertical scrolling.
                    Spacer(modifier = Modifier.height(12.dp))

                    // Horizontal scrolling poster gallery
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Each pair is destructured into url and label. index + 1 gives a 1-based
                        // number in the content description, for example "Movie Poster 2" for the
                        // second entry.
                        allPosters.forEachIndexed { index, (posterUrl, label) ->
                            Box(
                                modifier = Modifier
                                    .width(200.dp)
                                    .height(300.dp)
                                    .background(
                                        Color(0xFF2D2D2D),
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .clickable {
                                        // Tapping any card opens the same zoom dialog with that
                                        // poster's proxied URL and label.
                                        zoomedPosterUrl = routeManager.getFullImageUrl(posterUrl)
                                        zoomedPosterLabel = label
                                        showZoomDialog = true
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // The image takes weight(1f), so it fills the 300dp card height
                                // left after the label box, which sizes itself to its text.
                                Column(
                                    modifier = Modifier.fillMaxSize()
                                ) {
                                    // Poster Image
                                    Image(
                                        painter = rememberAsyncImagePainter(
                                            model = ImageRequest.Builder(LocalContext.current)
                                                .data(routeManager.getFullImageUrl(posterUrl))
                                                .crossfade(true)
                                                .memoryCacheKey(posterUrl)
                                                .diskCacheKey(posterUrl)
                                                .build(),
                                            imageLoader = imageLoader // Use cached loader
                                        ),
                                        contentDescription = "Movie Poster ${index + 1}",
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .weight(1f)
                                            .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
                                        contentScale = ContentScale.Fit
                                    )

                                    // Label
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(Color(0xFF1A1A1A))
                                            .padding(8.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The label names the poster's source as set when the list
                                        // was built, so captions match the zoom dialog's caption.
                                        Text(
                                            text = label,
                                            fontSize = 11.sp,
                                            color = Color(0xFFCCCCCC),
                                            fontWeight = FontWeight.Medium,
                                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        item {
            // Country and runtime are drawn only when non-null. The trailing spacer is always
            // drawn, even if both are missing.
            movie.country?.let { country ->
                InfoRow("Country", country)
            }

            movie.duration?.let { runtime ->
                InfoRow("Runtime", "$runtime min")
            }

            Spacer(modifier = Modifier.height(20.dp))
        }

    }

    // Report dialog
    if (showReportDialog) {
        // The username is read from the "iptv_auth" preferences each time the dialog composes. A
        // missing username becomes an empty string, which is what the quota lookup then receives.
        val sharedPref = context.getSharedPreferences("iptv_auth", android.content.Context.MODE_PRIVATE)
        val username = sharedPref.getString("username", "") ?: ""
        // Computed during composition, so the remaining count is fetched again on every
        // recomposition while the dialog is open.
        val remainingReports = reportManager.getRemainingReportsThisHour(username)
        ReportSelectionDialog(
            channelName = movie.name,
            remainingReports = remainingReports,
            onReportTypeSelected = { reportType ->
                isSubmittingReport = true
                coroutineScope.launch {
                    // submitReport suspends inside the remembered coroutine scope. Its outcome
                    // decides which title, message, icon and color the result dialog shows.
                    val result = reportManager.submitReport(
                        reportType = reportType,
                        channelId = streamId,
                        channelName = movie.name,
                        analyticsTracker = null,
                        serverInfo = null,
                        contentType = "movie"
                    )

                    // The selection dialog is closed before the result fields are set. Only the
                    // result dialog is left showing once showReportResult turns true.
                    isSubmittingReport = false
                    showReportDialog = false
                    showReportResult(result, reportResultTitle, reportResultMessage, reportResultIcon, reportResultColor, showReportResult)
                }
            },
            onDismiss = {
                if (!isSubmittingReport) {
                    // Dismiss requests are ignored while a submission is in flight, which keeps
                    // the dialog and its loading state up until the result arrives.
                    showReportDialog = false
                }
            },
            isLoading = isSubmittingReport
        )
    }

    if (showReportResult.value) {
        // Dismissing only hides the result dialog. The stored title and message stay until the
        // next report overwrites them.
        ReportResultDialog(
            title = reportResultTitle.value,
            message = reportResultMessage.value,
            icon = reportResultIcon.value,
            color = reportResultColor.value,
            onDismiss = { showReportResult.value = false }
        )
    }
}

/**
 * Shows a primary-colored bold label above its value. The 8dp top spacer separates consecutive
 * rows when several are stacked.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = label,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(modifier = Modifier.height(4.dp)) // Small spacing between label and value
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
