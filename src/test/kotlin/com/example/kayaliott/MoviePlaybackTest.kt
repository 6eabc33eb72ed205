/*
 * Drives MainActivity through Compose UI actions to play movies, then checks the outcome from
 * three sides: the requests and heartbeats recorded by stub, the shared preferences and
 * AnalyticsStorage, and the Media3 Player reached through MainActivity.currentPlayerView. Four of
 * the tests start with playMovie, which logs in, launches and walks Movies, Action and a title
 * before pressing Play, and then wait on a player state before asserting. The saved position under
 * "movie_<id>" ties playback to the resume dialog: more than 5000 ms makes the next Play ask to
 * resume, while exactly 5000 does not. Remote keys are sent as activity key events, and the main
 * looper is idled by hand so that delayed controller work runs.
 */
package com.example.kayaliott

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.common.Player
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.activity.compose.setContent
import com.example.kayaliott.analytics.AnalyticsStorage
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Playing a movie, remote keys, heartbeats and the data-usage screen, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoviePlaybackTest : AppTest() {

    /**
     * Returns null when no player view is current, as after leaving the player screen; callers
     * that use !! rely on a player already having been created.
     */
    private fun player(): Player? = MainActivity.currentPlayerView?.player

    private fun playMovie(title: String) {
        login()
        launch()
        click("🎬 Movies")
        click("Action")
        click(title)
        waitFor("▶️ Play")
        // Scrolls the details screen to the node described as "Report a problem" before clicking
        // Play; the first test repeats this scroll before its second Play.
        compose.onNodeWithContentDescription("Report a problem").performScrollTo()
        click("▶️ Play")
    }

    @Test
    fun playPlaysTheServersHlsStreamAndLeavingOffersToResume() {
        playMovie("Desert Storm Rising")
        // Waiting for STATE_ENDED means the whole short stream, including seg2.ts, has been
        // requested before the request log is checked.
        waitForPlayer(Player.STATE_ENDED)
        assertTrue(stub.requests.any { it.startsWith("GET 8080 /hls/movie/5001/demo/demo123/master.m3u8") })
        assertTrue(stub.requests.any { it.startsWith("GET 8080 /hls/movie/5001/demo/demo123/seg2.ts") })
        // A "start" heartbeat with content id 5001 must already exist here; the matching "stop" is
        // checked only after the player is left.
        assertTrue(stub.heartbeats.any { it.get("heartbeat_type").asString == "start" && it.getAsJsonObject("content").get("id").asInt == 5001 })

        compose.onNodeWithContentDescription("Voltar").performClick()
        waitFor("A convoy crosses the desert under fire.")
        // Progress is stored under "movie_<stream id>" in "playback_progress" once the player
        // closes. More than 5000 ms is what makes the next Play offer resuming; the second test
        // stores exactly 5000 and gets no offer.
        assertTrue(context.getSharedPreferences("playback_progress", Context.MODE_PRIVATE).getLong("movie_5001", 0) > 5000)
        // Leaving the player clears the static view reference, so player() returns null until Play
        // is pressed again.
        assertEquals(null, MainActivity.currentPlayerView)
        // single() also proves that exactly one analytics session was written for this one
        // playback.
        val session = AnalyticsStorage(context).getAllSessions().single()
        assertEquals("Desert Storm Rising", session.contentName)
        assertTrue(stub.heartbeats.any { it.get("heartbeat_type").asString == "stop" })

        compose.onNodeWithContentDescription("Report a problem").performScrollTo()
        click("▶️ Play")
        // The resume dialog holds playback: playWhenReady stays false until "Sim" is chosen, and
        // the position then starts past the saved 5000 ms.
        waitFor("Continuar reprodução?")
        assertFalse(player()!!.playWhenReady)
        click("Sim")
        assertTrue(player()!!.playWhenReady)
        assertTrue(player()!!.currentPosition > 5000)
    }

    @Test
    fun theQuickNavigatorSwitchesToAnotherMovie() {
        // Five seconds or less watched is not offered for resuming
        context.getSharedPreferences("playback_progress", Context.MODE_PRIVATE).edit().putLong("movie_5002", 5000).commit()
        playMovie("Night Chase")
        // Either READY or ENDED is accepted, because the short stream may already have finished
        // when the wait runs.
        waitForPlayer(Player.STATE_READY, Player.STATE_ENDED)
        assertFalse(shows("Continuar reprodução?"))
        assertTrue(player()!!.playWhenReady)
        // The quick navigator opens over the player and lists the categories and the current
        // category's movies. Picking a movie from Drama there starts its stream, which shows up as
        // that movie's master.m3u8 request.
        compose.onNodeWithContentDescription("Open Menu").performClick()
        waitFor("Categories")
        waitFor("Desert Storm Rising")
        click("Drama")
        waitFor("Harbor Lights")
        click("Harbor Lights")
        waitForPlayer(Player.STATE_READY, Player.STATE_ENDED)
        assertTrue(stub.requests.any { it.startsWith("GET 8080 /hls/movie/5003/demo/demo123/master.m3u8") })
    }

    @Test
    fun aLatePageOfACategoryLeftBehindStaysOutOfTheNavigator() {
        // Grows the movie list with "Action Extra" entries, so that scrolling the navigator's list
        // calls for a page 2.
        addStreams("movies", "Action Extra", "10", 6000, 40)
        playMovie("Night Chase")
        waitForPlayer(Player.STATE_READY, Player.STATE_ENDED)
        compose.onNodeWithContentDescription("Open Menu").performClick()
        waitFor("Action Extra 1")
        // Page 2 is made to answer two seconds late, so its reply arrives after the user has
        // already moved on to Drama.
        stub.delays["page=2"] = 2_000
        // The last node with a scroll-to-index action is taken as the navigator's list and
        // scrolled to index 30, deep enough to ask for the next page.
        val lists = compose.onAllNodes(hasScrollToIndexAction())
        lists[lists.fetchSemanticsNodes().size - 1].performScrollToIndex(30)
        // Waits until page 2 has really been requested, so the switch to Drama happens while that
        // request is still open.
        compose.waitUntil(10_000) { stub.requests.any { it.contains("/content/movies?page=2") } }
        click("Drama")
        waitFor("Harbor Lights")
        // Once the late page 2 has come back, Drama must still be shown, and no "Action Extra"
        // title may have been merged into it.
        waitOutSlowReply()
        assertTrue(shows("Harbor Lights"))
        assertFalse(shows("Action Extra", substring = true))
    }

    @Test
    fun remoteKeysReachThePlayer() {
        playMovie("Night Chase")
        waitForPlayer(Player.STATE_READY, Player.STATE_ENDED)
        val view = MainActivity.currentPlayerView!!
        // Keys pass through the activity's dispatchKeyEvent as ACTION_UP events, the same path a
        // remote key takes.
        fun press(code: Int) = launchedScenario().onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        // Hides the controller and drains the looper first, so that the center key is tested from
        // a hidden state.
        view.hideController()
        shadowOf(Looper.getMainLooper()).idle()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // idleFor moves Robolectric's clock on one second, so delayed UI work from the key press
        // runs before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(view.isControllerFullyVisible)
        press(KeyEvent.KEYCODE_BACK)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(view.isControllerFullyVisible)
        // Play/pause is checked as a toggle against the current state, because the player may be
        // playing or may already have ended.
        val wasPlaying = view.player!!.playWhenReady
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(!wasPlaying, view.player!!.playWhenReady)
    }

    @Test
    fun thePlayerRoutePlaysTheUrlItIsGiven() {
        login()
        // The stream URL is percent-encoded so its slashes stay inside one route segment; the
        // title's space is sent as %20 and shows up decoded as "Quiet Storm".
        val url = URLEncoder.encode("http://127.0.0.1:8080/hls/movie/5004/demo/demo123/master.m3u8", "UTF-8")
        launch().onActivity { activity ->
            activity.setContent {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "player/5004/$url/Quiet%20Storm") {
                    composable(
                        route = "player/{streamId}/{streamUrl}/{movieTitle}",
                        arguments = listOf(
                            navArgument("streamId") { type = NavType.IntType },
                            navArgument("streamUrl") { type = NavType.StringType },
                            navArgument("movieTitle") { type = NavType.StringType }
                        )
                    ) { MoviePlayerDestination(nav)(this, it) }
                }
            }
        }
        waitFor("Quiet Storm")
        waitForPlayer(Player.STATE_READY, Player.STATE_ENDED)
        // A request for seg0.ts of movie 5004 shows that the passed playlist was loaded and its
        // segments were fetched.
        assertTrue(stub.requests.any { it.startsWith("GET 8080 /hls/movie/5004/demo/demo123/seg0.ts") })
    }

    @Test
    fun theAnalyticsScreenSumsThePeriodAndClearsAll() {
        val storage = AnalyticsStorage(context)
        val now = System.currentTimeMillis()
        // Session "a" ends now, lasts 120 s and counts 3,000,000 bytes, so today's summary reads 3
        // MB, 2m 0s and one session.
        storage.saveSession(com.example.kayaliott.analytics.StreamingSession("a", "movie", 5001, "Desert Storm Rising", null,
            now - 120_000, now, 3_000_000, 2000, 95, 0, "720p"))
        // Session "b" ended twenty days ago with 1,000,000 bytes, so today leaves it out. This
        // Month, which the assertions expect to reach that far back, adds it: 4 MB and two
        // sessions.
        storage.saveSession(com.example.kayaliott.analytics.StreamingSession("b", "live_channel", 101, "Global News 24", null,
            now - 20L * 24 * 3600 * 1000, now - 20L * 24 * 3600 * 1000 + 60_000, 1_000_000, 2000, 60, 2, "480p"))
        login()
        launch()
        click("Analytics")
        waitFor("Today's Summary")
        assertTrue(shows("3 MB"))
        assertTrue(shows("2m 0s"))
        assertTrue(shows("Sessions (1)"))
        click("This Month")
        waitFor("This Month's Summary")
        assertTrue(shows("4 MB"))
        assertTrue(shows("Sessions (2)"))
        // The live_channel content type is shown with the Live TV label in the session list.
        assertTrue(shows("📺 Live TV"))

        // "Clear" asks for confirmation, and "Clear All" empties both the screen's list and
        // AnalyticsStorage.
        click("Clear")
        click("Clear All")
        waitFor("Sessions (0)")
        assertTrue(AnalyticsStorage(context).getAllSessions().isEmpty())
    }
}
