/*
 * Checks the storage classes against Robolectric's application context, so each class reads and
 * writes real SharedPreferences. Several tests write raw values straight into the preference files
 * ("content_cache", "server_selection_preferences", "report_rate_limits") to plant malformed or
 * aged entries, so those file names and key patterns must match what the classes use. The
 * companion helpers build fixtures where only the id, name and type vary.
 */
package com.example.kayaliott

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.kayaliott.analytics.AnalyticsStorage
import com.example.kayaliott.analytics.StreamingSession
import com.example.kayaliott.managers.FavoritesManager
import com.example.kayaliott.managers.ServerSelectionManager
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.models.StreamItem
import com.example.kayaliott.models.TestedServerOption
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.utils.CacheManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs the storage classes carry on their own: caches, favorites, sessions, server choices, report limits. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun cacheHoldsContentUntilItsTtlRunsOut() {
        val cache = CacheManager(context)
        cache.saveCache("live_all", "[1,2]")
        assertTrue(cache.isCacheValid("live_all"))
        assertEquals("[1,2]", cache.getCache("live_all"))

        // A ttl of -1 puts the expiry in the past. The test expects the entry to be invalid and
        // unreadable, and also to be gone from getAllCacheKeys.
        cache.saveCache("old", "x", ttl = -1)
        assertFalse(cache.isCacheValid("old"))
        assertNull(cache.getCache("old"))
        assertFalse(cache.getAllCacheKeys().contains("old"))

        // commit() writes synchronously, so the malformed JSON "{" is in place before the next
        // call. The cache must answer invalid and null here rather than throw.
        context.getSharedPreferences("content_cache", Context.MODE_PRIVATE).edit().putString("bad", "{").commit()
        assertFalse(cache.isCacheValid("bad"))
        assertNull(cache.getCache("bad"))
    }

    @Test
    fun favoritesSurviveANewManagerNewestFirst() {
        val favorites = FavoritesManager.getInstance(context)
        favorites.addLiveChannel(stream(7, "News"))
        favorites.addMovie(42, "Film", null)
        favorites.addMovie(43, "Other", null)
        favorites.addSeries(series(9, "Show"), providerCode = "geo", categoryId = "3")

        // Clearing the private static "instance" field through reflection makes getInstance build
        // a new manager. That manager can only pass the checks below by reloading everything from
        // preferences. This breaks if the field is renamed.
        val field = FavoritesManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        field.set(null, null)
        val again = FavoritesManager.getInstance(context)
        assertTrue(again.isLiveChannelFavorited(7))
        // 42 was added before 43, yet 43 comes first: favorites are returned newest first.
        assertEquals(listOf("43", "42"), again.getFavoriteMovies().map { it.id })
        assertEquals("geo", again.getFavoriteSeries().single().providerCode)
        // One live channel, two movies and one series make 4.
        assertEquals(4, again.getTotalFavoritesCount())

        // Adding 42 again moves it to the front instead of adding a duplicate, so the list still
        // has two entries.
        again.addMovie(42, "Film", null)
        assertEquals(listOf("42", "43"), again.getFavoriteMovies().map { it.id })
        again.removeMovie(42)
        assertFalse(again.isMovieFavorited(42))
        again.clearAllFavorites()
        assertEquals(0, again.getTotalFavoritesCount())
    }

    @Test
    fun sessionsAreStoredNewestFirstAndSummedPerPeriod() {
        val storage = AnalyticsStorage(context)
        val now = System.currentTimeMillis()
        storage.saveSession(session("a", "movie", now - 60_000, now, 1000, 80))
        storage.saveSession(session("b", "live", now - 120_000, now, 3000, 91))
        // Session c started 40 days ago, which puts it outside both the daily and the monthly
        // window.
        storage.saveSession(session("c", "movie", now - 40L * 24 * 3600 * 1000, now - 40L * 24 * 3600 * 1000 + 1000, 5, 10))

        // The order is c, b, a, the reverse of saving order, even though c has the oldest start
        // time. Order therefore follows when a session was saved, not when it started.
        assertEquals(listOf("c", "b", "a"), storage.getAllSessions().map { it.sessionId })
        val day = storage.calculateDailyUsage()
        assertEquals(2, day.sessionCount)
        assertEquals(4000, day.totalBytes)
        // The durations of a and b are 60 000 + 120 000 ms.
        assertEquals(180_000, day.totalDuration)
        // The scores 80 and 91 average 85.5, and the expected 85 shows the fraction is dropped.
        assertEquals(85, day.avgExperienceScore)
        assertEquals(1, day.contentBreakdown["live"]!!.count)
        assertEquals(2, storage.calculateMonthlyUsage().sessionCount)
        // Clearing the sessions leaves no data, and the average score then defaults to 100.
        // Because the storage is shared, this also empties it for the cap check below.
        assertEquals(100, AnalyticsStorage(context).apply { clearAllSessions() }.calculateWeeklyUsage().avgExperienceScore)

        repeat(101) { storage.saveSession(session("s$it", "movie", now, now, 1, 50)) }
        // After 101 saves only 100 are kept, and the newest, s100, stays at the front, so the
        // oldest is the one dropped.
        assertEquals(100, storage.getAllSessions().size)
        assertEquals("s100", storage.getAllSessions().first().sessionId)
    }

    @Test
    fun aServerChoiceIsRememberedPerChannel() {
        val selection = ServerSelectionManager.getInstance(context)
        selection.savePreference(5, TestedServerOption("Server A", "a", "http://127.0.0.1", 7080, 12, true, 1, 0))
        // A second save for channel 5 replaces the first rather than adding to it.
        selection.savePreference(5, TestedServerOption("Server B", "b", "http://127.0.0.1", 8080, 30, true, 2, 0))
        assertEquals("Server B", selection.getPreference(5)!!.serverName)
        assertEquals(8080, selection.getPreference(5)!!.port)
        assertNull(selection.getPreference(6))

        // Keys follow the pattern "channel_<id>". A malformed value must read as no preference.
        context.getSharedPreferences("server_selection_preferences", Context.MODE_PRIVATE).edit().putString("channel_6", "{oops").commit()
        assertNull(selection.getPreference(6))
        assertFalse(selection.hasPreference(6))
        selection.clearPreference(5)
        assertFalse(selection.hasPreference(5))
    }

    @Test
    fun channelReportsAreRateLimited() {
        val reports = ChannelReportManager(context)
        assertTrue(reports.canReportChannel("ann", 3))
        assertEquals(10, reports.getRemainingReportsThisHour("ann"))

        val now = System.currentTimeMillis()
        // This plants a report on channel 3 one minute ago, and an hourly window that opened one
        // minute ago with 4 reports already in it.
        context.getSharedPreferences("report_rate_limits", Context.MODE_PRIVATE).edit()
            .putLong("last_report_ann_3", now - 60_000)
            .putLong("hour_start_ann", now - 60_000)
            .putInt("reports_count_ann", 4)
            .commit()
        assertFalse(reports.canReportChannel("ann", 3))
        // Channel 4 has no cooldown of its own, and 4 reports is still under the hourly limit of
        // 10.
        assertTrue(reports.canReportChannel("ann", 4))
        // About 540 s left after 60 s implies a ten-minute cooldown. The range allows for rounding
        // and for time passing during the test.
        assertTrue(reports.getSecondsUntilNextChannelReport("ann", 3) in 530..540)
        // 10 minus the 4 planted reports gives 6.
        assertEquals(6, reports.getRemainingReportsThisHour("ann"))

        // The last report is now 11 minutes old and the window 61 minutes old. Both have lapsed,
        // so the cooldown ends and the stored count of 4 no longer counts.
        context.getSharedPreferences("report_rate_limits", Context.MODE_PRIVATE).edit()
            .putLong("last_report_ann_3", now - 11 * 60_000)
            .putLong("hour_start_ann", now - 61 * 60_000)
            .commit()
        assertTrue(reports.canReportChannel("ann", 3))
        assertEquals(10, reports.getRemainingReportsThisHour("ann"))
    }

    private fun session(id: String, type: String, start: Long, end: Long, bytes: Long, score: Int) =
        StreamingSession(id, type, 1, "n", null, start, end, bytes, 100, score, 0, "720p")

    companion object {
        fun stream(id: Int, name: String, type: String = "live") =
            StreamItem(id, name, type, null, "1", null, null, null, null, null)

        fun series(id: Int, name: String) =
            GeoSeries(id, id, name, "1", null, null, null, null, null, 0.0, null, null, 1, 1, null)
    }
}
