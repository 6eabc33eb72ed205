/*
 * Gives Robolectric UI tests a way to launch MainActivity, wait for text, scroll and click much as
 * a user would, while the test moves the main looper along by hand. launch stores the scenario so
 * closeActivity can close it after each test. waitFor, click and scrollTo all match nodes by text:
 * click first scrolls the text into view, then waits for it, then clicks the first match.
 * waitForPlayer and waitOutSlowReply let real time pass as well, for work that runs off the main
 * thread.
 */
package com.example.kayaliott

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import android.os.Looper
import androidx.media3.common.Player
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Base of the tests that launch MainActivity against the stand-in and use it as a person would. */
abstract class AppTest : BackendTest() {
    /**
     * An empty rule hosts no content of its own; it reaches the composition of whichever activity
     * launch starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null until launch is called, so closeActivity does nothing in tests that never launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    protected fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Runs the app, and the player's clock, until the player reaches one of the states. */
    protected fun waitForPlayer(vararg states: Int = intArrayOf(Player.STATE_READY, Player.STATE_ENDED)) {
        // Kept as a lambda so that each check reads the current player, which may appear or be
        // replaced during the wait.
        val player = { MainActivity.currentPlayerView?.player }
        val end = System.currentTimeMillis() + 20_000
        // Each pass moves the main looper's clock 200ms ahead, so player timers fire, then sleeps
        // 10ms of real time for background threads; it stops at a wanted state or after 20 real
        // seconds.
        while (player()?.playbackState !in states.toList() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
        compose.waitForIdle()
        // The message reports the last state seen, or null when no player exists.
        assertTrue("player state ${player()?.playbackState}", player()?.playbackState in states.toList())
    }

    /**
     * Throws if launch was never called.
     */
    protected fun launchedScenario(): ActivityScenario<MainActivity> = scenario!!

    /** Waits out a slow reply of the stand-in (see its delays), then lets the app handle it. */
    protected fun waitOutSlowReply(ms: Long = 2_500) {
        // The reply is delayed in real time on another thread, so only a real sleep lets it
        // arrive; idle then runs what it posted to the main looper. The 2.5s default outlasts the
        // 2s delays the tests set.
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    @After
    fun closeActivity() {
        scenario?.close()
    }

    protected fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
        try {
            // Polls until at least one node has the text; on timeout it becomes an AssertionError
            // that lists every text on screen, to show what appeared instead.
            compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" not shown; the screen shows: " + screenTexts(), e)
        }
    }

    /**
     * The unmerged tree lists texts inside merged nodes such as buttons and cards one by one.
     */
    protected fun screenTexts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /**
     * Scrolling comes first because lazy lists only compose the items near the viewport, so an
     * off-screen text would never turn up in the wait.
     */
    protected fun click(text: String, substring: Boolean = false) {
        scrollTo(text, substring)
        waitFor(text, substring)
        compose.onAllNodesWithText(text, substring)[0].performClick()
        compose.waitForIdle()
    }

    /** Scrolls the first list that holds the text until it shows, for lists longer than the screen. */
    protected fun scrollTo(text: String, substring: Boolean = false) {
        // Nothing to scroll when the text is already composed.
        if (shows(text, substring)) return
        compose.waitForIdle()
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // Tries each scrollable node in turn; performScrollToNode throws AssertionError when that
        // list has no match. If none matches, it returns quietly and a later waitFor reports the
        // failure.
        for (i in lists.fetchSemanticsNodes().indices) {
            try {
                lists[i].performScrollToNode(hasText(text, substring))
                return
            } catch (e: AssertionError) {
                // not in this list
            }
        }
    }

    protected fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    protected fun field(label: String): SemanticsNodeInteraction = compose.onNodeWithText(label)

    /** Launches logged out and signs in through the login screen. */
    protected fun launchLoggedIn(user: String = "demo", password: String = "demo123") {
        // Unlike the tests that call login() before launch, this goes through the login form
        // itself.
        launch()
        waitFor("Login")
        field("Username").performTextInput(user)
        field("Password").performTextInput(password)
        click("Login")
        waitFor("Welcome to Kayali OTT")
    }
}
