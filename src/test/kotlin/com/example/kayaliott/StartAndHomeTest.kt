/*
 * Drives MainActivity from launch: login and its error messages, the start screen a saved session
 * leads to, the update dialogs, and each tab reached from the welcome screen. Server behaviour is
 * set up before launch by editing stub.data, stub.delays or shared preferences. Results are
 * checked on screen and through ApiService, VersionCheckManager, FavoritesManager and
 * Robolectric's DownloadManager shadow.
 */
package com.example.kayaliott

import android.app.DownloadManager
import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.utils.VersionCheckManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, login, update dialogs and the home screen's tabs, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartAndHomeTest : AppTest() {

    @Test
    fun loginShowsItsErrorsThenOpensHome() {
        launch()
        waitFor("Login")
        field("Username").performTextInput("demo")
        click("Login")
        waitFor("Please enter your username and password")
        field("Password").performTextInput("nope")
        click("Login")
        // A wrong password shows the sanitized authentication message, not the server's own text.
        waitFor("Authentication failed. Please log in again.")
        assertFalse(ApiService(context).isLoggedIn())

        // performTextReplacement overwrites "nope" instead of appending to it.
        field("Password").performTextReplacement("demo123")
        click("Login")
        waitFor("Welcome to Kayali OTT")
        assertTrue(ApiService(context).isLoggedIn())
    }

    @Test
    fun aSignedInUserStartsOnHomeAndLogoutReturnsToLogin() {
        login()
        // Remember-me is saved together with the name, which the login screen still shows after
        // logout.
        ApiService(context).saveRememberMe(true, "demo")
        launch()
        waitFor("❤️ Favorites")
        assertFalse(shows("Remember me"))
        click("Logout")
        waitFor("Remember me")
        assertFalse(ApiService(context).isLoggedIn())
        // The remembered name is still filled in
        waitFor("demo")
    }

    @Test
    fun aTokenTheServerNoLongerAcceptsSendsTheUserToLogin() {
        login()
        // A token_expiry of 1 ms after the epoch makes the stored token expired, so launch tries a
        // refresh. With the user's password changed on the server, the app ends on the login
        // screen.
        context.getSharedPreferences("iptv_auth", Context.MODE_PRIVATE).edit().putLong("token_expiry", 1).commit()
        stub.reset()
        stub.data.getAsJsonArray("users")[0].asJsonObject.addProperty("password", "changed")
        launch()
        waitFor("Remember me")
        assertTrue(stub.requests.any { it.contains("/api/v1/auth/refresh") })
    }

    @Test
    fun aNewerVersionOffersAnUpdateThatCanBeSkippedOrDownloaded() {
        stub.data.getAsJsonObject("latest_version").addProperty("version", "1.14.0")
        login()
        launch()
        waitFor("Update available: 1.14.0")
        assertTrue(shows("• Faster channel switching"))
        // Skip marks 1.14.0 as dismissed; clearing version_check_prefs below is what lets the
        // dialog appear again on the next launch.
        click("Skip")
        assertTrue(VersionCheckManager(context).isVersionDismissed("1.14.0"))
        closeActivity()

        context.getSharedPreferences("version_check_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        launch()
        waitFor("Update available: 1.14.0")
        click("Update")
        // Update queues exactly one DownloadManager request for the APK URL; request ids 0 to 9
        // are searched because the assigned id is not known here.
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("http://127.0.0.1:8080/downloads/kayali.apk", shadowOf((0L..9L).firstNotNullOf { downloads.getRequest(it) }).uri.toString())
    }

    @Test
    fun aMandatoryUpdateShowsTheMajorDialog() {
        stub.data.getAsJsonObject("latest_version").apply {
            addProperty("version", "2.0.0")
            addProperty("is_mandatory", true)
        }
        login()
        launch()
        waitFor("Update required: 2.0.0")
        // A mandatory update offers no Skip button.
        assertFalse(shows("Skip"))
    }

    @Test
    fun welcomeLeadsToEachTab() {
        login()
        launch()
        // Each triple holds the welcome card, the control that leads back and a text that proves
        // the tab loaded; the last three tabs go back through "← Back".
        for ((card, tab, shown) in listOf(Triple("❤️ Favorites", "Favorites", "Live TV (0)"), Triple("📺 Live TV", "Live TV", "News"),
                Triple("🎬 Movies", "Movies", "Action"), Triple("🌐 Network Stats", "← Back", "Run Test Again"),
                Triple("ℹ️ About", "← Back", "Login history"), Triple("⬆️ Version Check", "← Back", "Check Again"))) {
            click(card)
            waitFor(shown)
            click(tab)
            waitFor("❤️ Favorites")
        }
    }

    @Test
    fun liveAndMovieCategoriesComeFromTheServerAndTheFilterNarrowsThem() {
        login()
        launch()
        click("📺 Live TV")
        waitFor("Sports")
        assertTrue(shows("Kids"))
        click("Search")
        // The filter matches parts of names regardless of case: "spo" keeps Sports and drops Kids.
        compose.onNodeWithText("Search categories...").performTextInput("spo")
        compose.waitForIdle()
        assertTrue(shows("Sports"))
        assertFalse(shows("Kids"))
        // The field, now found by its text "spo", is extended to "spox", which matches no
        // category.
        compose.onNodeWithText("spo").performTextInput("x")
        waitFor("No categories found for \"spox\"")
    }

    @Test
    fun aLateReplyForATabLeftBehindLeavesTheShownCategories() {
        // Live categories reply two seconds late, and the user leaves for Movies first; the late
        // News list must not replace Action.
        stub.delays["/content/live/categories"] = 2_000
        login()
        launch()
        click("📺 Live TV")
        click("Live TV")
        click("🎬 Movies")
        waitFor("Action")
        waitOutSlowReply()
        assertTrue(shows("Action"))
        assertFalse(shows("News"))
    }

    @Test
    fun quickSearchFindsItemsByName() {
        login()
        launch()
        click("🎬 Movies")
        waitFor("Drama")
        click("Search")
        compose.onNodeWithText("Search movies...").performTextInput("storm")
        // Searching "storm" among movies finds both titles that contain it.
        waitFor("Found 2 channels")
        assertTrue(shows("Desert Storm Rising"))
        assertTrue(shows("Quiet Storm"))
    }

    @Test
    fun favoritesListWhatTheManagerHolds() {
        login()
        // Favorites are added through the manager before launch, and each favorites tab shows its
        // count, such as Movies (1).
        FavoritesManager.getInstance(context).addLiveChannel(StorageTest.stream(101, "Global News 24"))
        FavoritesManager.getInstance(context).addMovie(5003, "Harbor Lights", null)
        launch()
        click("❤️ Favorites")
        waitFor("Global News 24")
        click("Movies (1)")
        waitFor("Harbor Lights")
    }

    @Test
    fun networkStatsAboutAndVersionCheckShowTheirData() {
        stub.data.getAsJsonObject("latest_version").addProperty("version", "1.14.0")
        launchLoggedIn()
        click("🌐 Network Stats")
        waitFor("Hops: 4")
        assertTrue(shows("Route: Route ", substring = true))
        // The route came from the fast check, which measures no ping: the speed test measures it
        assertTrue(stub.requests.any { it.startsWith("HEAD 9191 /player_api.php") })
        // Opening the screen records exactly one speed test.
        assertEquals(1, stub.speedTests.size)

        click("← Back")
        click("ℹ️ About")
        waitFor("Devices (1)")
        assertTrue(shows("User: demo"))
        assertTrue(shows("Package: Premium"))
        // Revoke sends a DELETE for the device to the API port, 9191.
        click("Revoke")
        waitFor("Device revoked")
        assertTrue(stub.requests.any { it.startsWith("DELETE 9191 /api/v1/auth/devices/") })

        click("← Back")
        click("⬆️ Version Check")
        // The step from the current 1.13.2 to 1.14.0 is labelled a minor update.
        waitFor("Update available: 1.14.0 (minor)")
    }
}
