/*
 * Checks browsing, search, favorites, a movie's page and content reports by driving MainActivity
 * against BackendStub's data. Most tests sign in through the API before launching, then use text
 * clicks and content descriptions the way a user would. Paging and late-reply tests widen a
 * category with addStreams and hold back chosen requests through stub.delays. They assert on
 * stub.requests and stub.reports as well as on the screen.
 */
package com.example.kayaliott

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.example.kayaliott.managers.FavoritesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Browsing a category, searching, and a movie's page, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BrowseAndMovieTest : AppTest() {

    /**
     * Logs in through ApiService before launching, so the app opens signed in and the tab can be
     * clicked right away.
     */
    private fun openCategory(tab: String, category: String) {
        login()
        launch()
        click(tab)
        click(category)
    }

    @Test
    fun aLiveCategoryListsItsChannelsAndSwitchesCategory() {
        openCategory("📺 Live TV", "News")
        waitFor("Live TV Channels")
        waitFor("Global News 24")
        assertTrue(shows("Business Today"))
        // Football Live belongs to Sports, so its absence shows the list holds only the chosen
        // category.
        assertFalse(shows("Football Live"))

        compose.onNodeWithContentDescription("Switch category").performClick()
        click("Kids")
        waitFor("Cartoon Land")
        assertFalse(shows("Global News 24"))
    }

    @Test
    fun theListPagesInMoreAsItScrolls() {
        // Adds 40 more Sports channels (ids 1001 to 1040), more than the 30 of one page, so a
        // second page exists.
        addStreams("live", "Sports Extra", "2", 1000, 40)
        openCategory("📺 Live TV", "Sports")
        waitFor("Football Live")
        // No second page may be requested before the user scrolls.
        assertFalse(stub.requests.any { it.contains("page=2") })
        // Index 29 is the 30th row, the end of the first page, which is what makes the list
        // request page 2.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(29)
        compose.waitUntil(10_000) { stub.requests.any { it.contains("/live/streams?page=2") } }
        // Retries because performScrollToIndex fails while index 42 is still beyond the list, that
        // is, until page 2 has been added.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(42) }.isSuccess }
        waitFor("Sports Extra 40")
    }

    @Test
    fun aLateReplyForACategoryLeftBehindStaysOutOfTheList() {
        addStreams("live", "Sports Extra", "2", 1000, 40)
        openCategory("📺 Live TV", "Sports")
        waitFor("Football Live")
        // The next page is still on its way when the user picks another category
        stub.delays["page=2"] = 2_000
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(29)
        compose.waitUntil(10_000) { stub.requests.any { it.contains("/live/streams?page=2") } }
        compose.onNodeWithContentDescription("Switch category").performClick()
        click("Kids")
        waitFor("Cartoon Land")
        // So is the first page of a category the user left for one already loaded
        stub.delays["category_id=1"] = 2_000
        compose.onNodeWithContentDescription("Switch category").performClick()
        click("News")
        compose.onNodeWithContentDescription("Switch category").performClick()
        click("Kids")
        waitFor("Cartoon Land")
        // Waits 2.5 real seconds, past both 2-second delays, so both late replies arrive before
        // the checks.
        waitOutSlowReply()
        assertTrue(shows("Cartoon Land"))
        assertFalse(shows("Sports Extra", substring = true))
        assertFalse(shows("Global News 24"))
    }

    @Test
    fun theSearchFieldFiltersLoadedItems() {
        openCategory("📺 Live TV", "News")
        waitFor("Global News 24")
        compose.onNodeWithContentDescription("Search").performClick()
        // "city" finds "City News", so the filter ignores letter case.
        compose.onNodeWithText("Search live channels...").performTextInput("city")
        waitFor("City News")
        assertFalse(shows("Global News 24"))
        // Types into the field now showing "city", giving "cityzz", which matches nothing.
        compose.onNodeWithText("city").performTextInput("zz")
        waitFor("No results found for \"cityzz\"")
    }

    @Test
    fun aCardsHeartAddsAndRemovesTheFavorite() {
        openCategory("🎬 Movies", "Drama")
        waitFor("Harbor Lights")
        // The first heart on the Drama page belongs to Harbor Lights, id 5003.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Add to favorites"))[0].performClick()
        assertTrue(FavoritesManager.getInstance(context).isMovieFavorited(5003))
        compose.onNodeWithContentDescription("Remove from favorites").performClick()
        assertFalse(FavoritesManager.getInstance(context).isMovieFavorited(5003))
    }

    @Test
    fun theSearchScreenFindsChannelsAndMoviesAndOpensThem() {
        login()
        launch()
        click("Search")
        compose.onNodeWithText("Search channels, movies and series...").performTextInput("n")
        compose.waitForIdle()
        // A single letter must not send a search request.
        assertFalse(stub.requests.any { it.contains("/api/v1/search") })
        // Makes the query "news", which should now reach the search endpoint.
        compose.onNodeWithText("n").performTextInput("ews")
        waitFor("Live TV (2)")
        assertTrue(shows("City News"))
        compose.onNodeWithText("news").performTextInput("x")
        waitFor("No results for \"newsx\"")
    }

    @Test
    fun aMoviePageShowsItsMetadataZoomsAndKeepsTheFavorite() {
        openCategory("🎬 Movies", "Action")
        click("Desert Storm Rising")
        waitFor("A convoy crosses the desert under fire.")
        // Waits until the poster has been fetched from port 8080 before opening the zoom view.
        compose.waitUntil(10_000) { stub.requests.any { it.startsWith("GET 8080 /static/posters/5001.jpg") } }
        compose.onNodeWithContentDescription("Movie Poster").performClick()
        waitFor("OMDB/TMDB Poster")
        compose.onNodeWithContentDescription("Close").performClick()
        scrollTo("Posters (2)")
        scrollTo("118 min")
        assertTrue(shows("118 min"))

        compose.onNodeWithContentDescription("Add to favorites").performScrollTo().performClick()
        assertTrue(FavoritesManager.getInstance(context).isMovieFavorited(5001))
        compose.onNodeWithContentDescription("Back").performClick()
        // Two Backs return to the home screen, where Favorites then lists the movie.
        compose.onNodeWithContentDescription("Back").performClick()
        click("Movies")
        click("❤️ Favorites")
        click("Movies (1)")
        waitFor("Desert Storm Rising")
    }

    @Test
    fun aMovieReportIsSentThenTheRateLimitSaysWhen() {
        openCategory("🎬 Movies", "Action")
        click("Night Chase")
        waitFor("Two couriers, one night, no brakes.")
        compose.onNodeWithContentDescription("Report a problem").performScrollTo().performClick()
        // A fresh reset allows 10 reports an hour, so after one report 9 remain.
        waitFor("Reports left this hour: 10")
        click("❌ Broken / Not Playing")
        waitFor("Thank You!")
        assertEquals("movie", stub.reports.single().getAsJsonObject("content").get("type").asString)
        click("OK")

        compose.onNodeWithContentDescription("Report a problem").performScrollTo().performClick()
        waitFor("Reports left this hour: 9")
        click("🔄 Wrong Channel")
        waitFor("Please Wait")
        // A second report of the same movie at once is refused, and only the first one ever
        // reaches the stub.
        assertTrue(shows("You can report it again in 9 minutes", substring = true))
        assertEquals(1, stub.reports.size)
    }
}
