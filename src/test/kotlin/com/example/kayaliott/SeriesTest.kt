/*
 * Drives the series screens through MainActivity at 1280x720 dp: the Series tab's provider
 * categories, paging within a category, a series' seasons and its favorite, and episode playback
 * with the quick navigator. openSeries logs in and walks to a series in Turkish Drama. Assertions
 * combine visible text with stub's request log and FavoritesManager, and some tests edit stub.data
 * before launch to change what the server returns.
 */
package com.example.kayaliott

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.example.kayaliott.managers.FavoritesManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Series: provider categories, a category's series, a series' page, favorites and the series player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SeriesTest : AppTest() {

    private fun openSeries(name: String = "Bosphorus Nights") {
        login()
        launch()
        click("📽️ Series")
        click("Turkish Drama")
        click(name)
    }

    @Test
    fun theSeriesTabListsEveryProvidersCategoriesAndBackGoesHome() {
        login()
        launch()
        click("📽️ Series")
        waitFor("Turkish Drama")
        assertTrue(shows("Korean Drama"))
        assertTrue(shows("Ramadan Specials"))
        assertTrue(shows("ARB"))
        // Categories from both providers are listed, including ARB's, while "Retired Archive" must
        // not appear.
        assertFalse(shows("Retired Archive"))
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("❤️ Favorites")
        // Home is there once: back from it leaves the app
        launchedScenario().onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun aCategoryPagesInItsSeries() {
        // Appends 60 series to the first provider's first category; with the three already there,
        // that makes 63.
        val series = stub.data.getAsJsonArray("providers")[0].asJsonObject.getAsJsonArray("categories")[0].asJsonObject.getAsJsonArray("series")
        for (i in 1..60) series.add(JsonObject().apply {
            addProperty("id", 9600 + i)
            addProperty("name", "Extra Series $i")
            add("seasons", JsonArray())
        })
        login()
        launch()
        click("📽️ Series")
        click("Turkish Drama")
        // The first page holds 50, so the count reads 50 until page 2 is fetched. Scrolling to
        // index 49, the last loaded item, requests page=2&limit=50, and the count becomes 63.
        waitFor("50 series available")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(49)
        waitFor("63 series available")
        assertTrue(stub.requests.any { it.contains("/api/category/1/series?page=2&limit=50") })
    }

    @Test
    fun aSeriesPageGroupsSeasonsInOrderAndKeepsTheFavorite() {
        openSeries()
        // Seasons are listed in order, and Season 1's episodes are shown first.
        waitFor("Season 2")
        waitFor("1. Arrival")
        scrollTo("3. Storm")
        assertTrue(shows("2. The Ferry"))
        waitFor("2 Seasons • 5 Episodes")
        // Choosing Season 2 replaces the episode list instead of adding to it.
        click("Season 2")
        waitFor("1. Return")
        assertFalse(shows("1. Arrival"))

        // The favorite keeps the provider code and category id it was opened from; the Favorites
        // tab later reopens the series from it, as checked below.
        compose.onNodeWithContentDescription("Add to favorites").performClick()
        val favorite = FavoritesManager.getInstance(context).getFavoriteSeries().single()
        assertEquals("geo", favorite.providerCode)
        assertEquals("1", favorite.categoryId)

        // Back steps one screen at a time: from the series to its category list, then two more
        // presses reach the welcome screen.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("3 series available")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        click("❤️ Favorites")
        click("Series (1)")
        click("Bosphorus Nights")
        waitFor("1. Arrival")
        compose.onNodeWithContentDescription("Remove from favorites").assertExists()
    }

    @Test
    fun anEpisodePlaysAndTheNavigatorSwitchesCategorySeriesSeasonAndEpisode() {
        openSeries()
        click("1. Arrival")
        waitForPlayer()
        // Episode 1 of series 9001 is requested as 90011.mp4 and then as 90011_seg0.ts. If the
        // assertion fails, its message lists every series request.
        assertTrue(stub.requests.filter { "/series/" in it }.toString(), stub.requests.any { it.startsWith("GET 8080 /series/demo/demo123/90011.mp4") })
        assertTrue(stub.requests.any { it.startsWith("GET 8080 /series/demo/demo123/90011_seg0.ts") })

        compose.onNodeWithContentDescription("Quick Series Navigator").performClick()
        waitFor("Seasons")
        // One navigator flow changes category, series, season and episode; "Last Train" plays as
        // 91102.mp4.
        click("Korean")
        click("Seoul Station")
        click("S1")
        click("Last Train")
        waitForPlayer()
        assertTrue(stub.requests.any { it.startsWith("GET 8080 /series/demo/demo123/91102.mp4") })

        // Back from the player returns to the series page it was opened from.
        launchedScenario().onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("1. Arrival")
    }
}
