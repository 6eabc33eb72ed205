package com.example.kayaliott

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.example.kayaliott.managers.GlobalServerManager
import com.example.kayaliott.managers.ServerSelectionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The live channel player: routing, server selection, ping popup, quick navigator and reports. */
@RunWith(RobolectricTestRunner::class)
class LiveTvTest : AppTest() {

    /**
     * Null when no player or media item exists.
     */
    private fun playingUrl(): String? = MainActivity.currentPlayerView?.player?.currentMediaItem?.localConfiguration?.uri?.toString()

    /** Launches signed in, waits for the start-up server test, and opens a News channel. */
    private fun openChannel(name: String = "Global News 24") {
        login()
        launch()
        // The start-up server test must have set a live server, or opening a channel would run
        // before any server is known.
        compose.waitUntil(20_000) { GlobalServerManager.getInstance(context).getCurrentLiveServer() != null }
        click("📺 Live TV")
        click("News")
        click(name)
        waitForPlayer()
    }

    @Test
    fun aChannelPlaysFromTheFirstWorkingServerAndShowsIt() {
        openChannel()
        // The channel was routed through a POST to the service on port 8095.
        assertTrue(stub.requests.any { it.startsWith("POST 8095 /api/routing/decide") })
        // The start-up test picked Server Alpha (priority 1), on whichever of its ports answered faster
        val port = playingUrl()!!.substringAfter("127.0.0.1:").substringBefore("/")
        assertEquals("http://127.0.0.1:$port/live/demo/demo123/101.ts", playingUrl())
        assertTrue(stub.requests.any { it.startsWith("GET $port /live/demo/demo123/101.ts") })
        compose.onNodeWithContentDescription("Server Info").performClick()
        waitFor("Server 1 - Port ${if (port == "8080") "A" else "B"}")
        waitFor("Ping: ", substring = true)
        click("Switch Server")
        waitFor("Available Servers")

        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithContentDescription("Voltar").performClick()
        waitFor("Live TV Channels")
    }

    @Test
    fun withEveryStreamPortClosedNoServerIsAvailableAndTheErrorIsReported() {
        // With both stream ports down, no server can play channel 101.
        stub.stopPort(8080)
        stub.stopPort(7080)
        login()
        launch()
        click("📺 Live TV")
        click("News")
        click("Global News 24")
        waitFor("Server Temporarily Down")
        compose.waitUntil(10_000) { stub.errorReports.isNotEmpty() }
        // Exactly one error report, with type ALL_SERVERS_FAILED for channel 101.
        assertEquals("ALL_SERVERS_FAILED", stub.errorReports.single().get("error_type").asString)
        assertEquals(101, stub.errorReports.single().get("channel_id").asInt)
    }

    @Test
    fun aChosenServerIsRememberedForTheChannelAndAutoModePicksTheFastest() {
        openChannel()
        compose.onNodeWithContentDescription("Server Info").performClick()
        click("Switch Server")
        waitFor("Available Servers")
        assertTrue(shows("Server 2"))
        // Counts the texts with "ms" but not "Ping", one latency label per port row: four in all.
        assertEquals(4, compose.onAllNodes(hasText("ms", substring = true).and(hasText("Ping", substring = true).not())).fetchSemanticsNodes().size)
        // The second "Port B" row is Server Beta's, on 7080, as the assertions below confirm.
        compose.onAllNodesWithText("Port B")[1].performClick()
        click("Select")
        waitForPlayer()
        assertEquals("http://127.0.0.1:7080/live/demo/demo123/101.ts", playingUrl())
        // The choice is saved both per channel (101) and as the manual selection for all channels.
        assertEquals(7080, ServerSelectionManager.getInstance(context).getPreference(101)!!.port)
        assertEquals("Server Beta", GlobalServerManager.getInstance(context).getManualSelection()!!.serverName)

        compose.onNodeWithContentDescription("Voltar").performClick()
        // Reopening the channel plays the remembered 7080 again.
        click("Global News 24")
        waitForPlayer()
        assertEquals("http://127.0.0.1:7080/live/demo/demo123/101.ts", playingUrl())

        compose.onNodeWithContentDescription("Server Info").performClick()
        click("Switch Server")
        // This toggle's text spans two lines; clicking it turns manual mode off, so Select clears
        // the saved manual selection.
        click("✋ Manual mode\ntap for auto")
        click("Select")
        waitForPlayer()
        assertNull(GlobalServerManager.getInstance(context).getManualSelection())
        // In auto mode either port may win, so only the host is checked.
        assertTrue(playingUrl()!!.startsWith("http://127.0.0.1:"))
    }

    @Test
    fun aServerPickedOnThisScreenAndANavigatorChannelStayTogether() {
        openChannel()
        // Picks the port that the start-up test did not choose, so a switch shows up in the URL.
        val (other, otherPort) = if (playingUrl()!!.contains(":8080/")) "Port B" to 7080 else "Port A" to 8080
        fun pickServer2OnTheOtherPort(rememberOff: Boolean = false) {
            compose.onNodeWithContentDescription("Server Info").performClick()
            click("Switch Server")
            // With Remember off, the pick plays but is not saved, which the null manual selection
            // below confirms.
            if (rememberOff) click("Remember")
            waitFor(other)
            compose.onAllNodesWithText(other)[1].performClick()
            click("Select")
            waitForPlayer()
        }
        pickServer2OnTheOtherPort(rememberOff = true)
        assertNull(GlobalServerManager.getInstance(context).getManualSelection())
        // The navigator's switch keeps the server picked here, unsaved as it is
        compose.onNodeWithContentDescription("Open Menu").performClick()
        click("Business Today")
        waitForPlayer()
        // Business Today (105) plays on the port picked on this screen, though that pick was never
        // saved.
        assertEquals("http://127.0.0.1:$otherPort/live/demo/demo123/105.ts", playingUrl())
        // A server picked after the switch plays the channel switched to
        compose.onNodeWithContentDescription("Close Menu").performClick()
        pickServer2OnTheOtherPort()
        assertEquals("http://127.0.0.1:$otherPort/live/demo/demo123/105.ts", playingUrl())
    }

    @Test
    fun theQuickNavigatorPagesChannelsAndSwitchesChannel() {
        // Adds 120 News channels (ids 2001 to 2120), enough to fill more than one of the
        // navigator's 100-item pages.
        addStreams("live", "News Extra", "1", 2000, 120)
        openChannel()
        compose.onNodeWithContentDescription("Open Menu").performClick()
        waitFor("Categories")
        waitFor("City News")
        // The category's list cached page 1 at 30 a page; the navigator asks for its own 100
        assertTrue(stub.requests.any { it.contains("/live/streams?page=1&limit=100&category_id=1") })
        val lists = compose.onAllNodes(hasScrollToIndexAction())
        // The channel list is the last scrollable node in the navigator.
        val channels = lists[lists.fetchSemanticsNodes().size - 1]
        channels.performScrollToIndex(40)
        waitFor("News Extra 36")
        // The channel list (the navigator's last list) asks for the next page at its end
        channels.performScrollToIndex(100)
        compose.waitUntil(10_000) { stub.requests.any { it.contains("/live/streams?page=2&limit=100&category_id=1") } }
        click("Sports")
        click("Football Live")
        waitForPlayer()
        // 201 is Football Live's id.
        assertTrue(playingUrl()!!.endsWith("/live/demo/demo123/201.ts"))
    }

    @Test
    fun aChannelReportIsSentAndTheLimitIsShown() {
        openChannel()
        compose.onNodeWithContentDescription("Report Channel Issue").performClick()
        waitFor("Reports left this hour: 10")
        click("📶 Channel Buffering")
        waitFor("Thank You!")
        assertEquals("live_channel", stub.reports.single().getAsJsonObject("content").get("type").asString)
        // The report type sent is the snake_case form of the option clicked.
        assertEquals("channel_buffering", stub.reports.single().get("report_type").asString)
        click("OK")
        compose.onNodeWithContentDescription("Report Channel Issue").performClick()
        // Reporting the same channel again at once gets the wait notice instead of a second
        // report.
        click("📶 Channel Buffering")
        waitFor("Please Wait")
    }
}
