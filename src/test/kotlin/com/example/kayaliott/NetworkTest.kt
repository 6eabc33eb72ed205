/*
 * Calls ApiService and the managers directly, without any UI, and checks their results along with
 * the requests stub records. ApiService calls take callbacks, and await turns each one into a
 * Result, so failures can be compared by message; the suspending manager calls run inside
 * runBlocking. Several tests change the server side between calls, by forgetting tokens, stopping
 * ports or opening a socket that never answers, to drive the fallback paths. Singletons such as
 * RouteConnectionManager are reset through reflection where a test needs a fresh selection.
 */
package com.example.kayaliott

import com.example.kayaliott.analytics.HeartbeatManager
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.CategoriesResponse
import com.example.kayaliott.models.ContentResponse
import com.example.kayaliott.models.DevicesResponse
import com.example.kayaliott.models.MovieMetadataResponse
import com.example.kayaliott.models.SearchResponse
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.network.LiveChannelRoutingManager
import com.example.kayaliott.network.ReportResult
import com.example.kayaliott.network.ReportType
import com.example.kayaliott.network.RouteConnectionManager
import com.example.kayaliott.utils.VersionCheckManager
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network jobs, through ApiService and the managers as the app calls them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest : BackendTest() {

    @Test
    fun logInChecksThePasswordAndKeepsTheSession() {
        val api = ApiService(context)
        // Each failure surfaces as "Login failed: <status>": 401 for a wrong password, 400 for an
        // empty user and 403 for the lapsed account, and none of them leaves a session behind.
        assertEquals("Login failed: 401", login(api, password = "wrong").exceptionOrNull()?.message)
        assertEquals("Login failed: 400", login(api, user = "").exceptionOrNull()?.message)
        assertEquals("Login failed: 403", login(api, user = "lapsed", password = "old123").exceptionOrNull()?.message)
        assertFalse(api.isLoggedIn())

        assertTrue(login(api).isSuccess)
        assertTrue(api.isLoggedIn())
        assertEquals("demo", api.getUsername())
        // These calls run on the session the successful login kept.
        val devices = await<DevicesResponse> { api.getDevices(it) }.getOrThrow()
        assertEquals(1, devices.total_devices)
        val history = await<com.example.kayaliott.models.LoginHistoryResponse> { api.getLoginHistory(5, it) }.getOrThrow()
        // History is newest first: demo's successful login comes before the earlier failed attempt
        // with the wrong password.
        assertEquals(listOf("success", "failed"), history.login_history!!.map { it.status })
    }

    @Test
    fun anExpiredTokenIsRefreshedAndARevokedSessionEnds() {
        val api = ApiService(context)
        login(api)
        // With access tokens forgotten on the server, the categories call made with forceRefresh
        // must go through the refresh endpoint and still succeed.
        stub.forgetAccessTokens()
        assertTrue(await<CategoriesResponse> { api.getLiveCategories(forceRefresh = true, callback = it) }.isSuccess)
        assertTrue(stub.requests.any { it.contains("/api/v1/auth/refresh") })

        // Revoking the only device ends this session, so the next call fails with the
        // session-expired message.
        val own = await<DevicesResponse> { api.getDevices(it) }.getOrThrow().devices!!.single().device_id
        assertTrue(await<com.example.kayaliott.models.RevokeDeviceResponse> { api.revokeDevice(own, callback = it) }.getOrThrow().success)
        assertEquals("Session expired - Please login again", await<DevicesResponse> { api.getDevices(it) }.exceptionOrNull()?.message)
    }

    @Test
    fun categoriesAndPagedStreamsComeFromTheServerThenTheCache() {
        val api = ApiService(context)
        login(api)
        assertEquals(listOf("News", "Sports", "Kids"), await<CategoriesResponse> { api.getLiveCategories(callback = it) }.getOrThrow().categories.map { it.category_name })
        assertEquals("2", await<CategoriesResponse> { api.getMovieCategories(callback = it) }.getOrThrow().categories.first().count)
        assertEquals(1, await<CategoriesResponse> { api.getSeriesCategories(callback = it) }.getOrThrow().total)

        // Asks for page 1, size 2, of category "1". Three pages with one channel on the last means
        // five channels: 101 and 102 come first, and page 3 holds only 105 with has_next false.
        val first = await<ContentResponse> { api.getLiveChannels(1, 2, "1", callback = it) }.getOrThrow()
        assertEquals(listOf(101, 102), first.data.map { it.stream_id })
        assertEquals(3, first.pagination.total_pages)
        assertTrue(first.pagination.has_next)
        // The request count is compared before and after, showing that the repeated identical page
        // call is answered from cache without reaching the server.
        val before = stub.requests.size
        assertEquals(first.data, await<ContentResponse> { api.getLiveChannels(1, 2, "1", callback = it) }.getOrThrow().data)
        assertEquals(before, stub.requests.size)
        val last = await<ContentResponse> { api.getLiveChannels(3, 2, "1", callback = it) }.getOrThrow()
        assertEquals(listOf(105), last.data.map { it.stream_id })
        assertFalse(last.pagination.has_next)
        // A limit of 30 in category "11" returns both of that category's movies, 5003 and 5004.
        assertEquals(listOf(5003, 5004), await<ContentResponse> { api.getMovies(1, 30, "11", callback = it) }.getOrThrow().data.map { it.stream_id })
    }

    @Test
    fun searchAndMovieMetadata() {
        val api = ApiService(context)
        login(api)
        val found = await<SearchResponse> { api.search("storm", callback = it) }.getOrThrow()
        assertEquals(listOf("Desert Storm Rising", "Quiet Storm"), found.results.movies.map { it.name })
        assertEquals(2, found.total_results)
        val movie = await<MovieMetadataResponse> { api.getMovieMetadata(5001, it) }.getOrThrow().movie
        assertEquals("Lena Hart", movie.director)
        assertEquals(7.2f, movie.rating)
        assertEquals(2, movie.posters!!.size)
        // An unknown movie id reaches the callback as a failure with "Request failed: 404".
        assertEquals("Request failed: 404", await<MovieMetadataResponse> { api.getMovieMetadata(1, it) }.exceptionOrNull()?.message)
    }

    @Test
    fun seriesProvidersCategoriesSeriesAndEpisodes() = runBlocking {
        // ProviderManager is a singleton, and initialize must run before providerData holds the
        // providers, their categories and the healthy count.
        val providers = ProviderManager.getInstance(context)
        providers.initialize()
        val data = providers.providerData.value
        assertEquals(listOf("geo", "arb"), data.providers.map { it.code })
        assertEquals(listOf("Turkish Drama", "Korean Drama", "Ramadan Specials"), data.allCategories.map { it.display_name })
        assertEquals(2, data.healthyProvidersCount)

        // A limit of 2 cuts the first category off after two series, so has_next is true.
        val series = providers.getSeriesForCategory("geo", "1", page = 1, limit = 2).getOrThrow()
        assertEquals(listOf("Bosphorus Nights", "Silk Road"), series.series.map { it.name })
        assertTrue(series.pagination.has_next)
        val episodes = providers.getEpisodesForSeries("geo", 9001).getOrThrow()
        assertEquals(5, episodes.seasons.sumOf { it.episodes.size })
        assertEquals("Desert Moon", providers.getSeriesForCategory("arb", "5").getOrThrow().series.single().name)
        // A provider code that is not among the loaded providers fails with "Provider not found".
        assertEquals("Provider not found", providers.getSeriesForCategory("old", "1").exceptionOrNull()?.message)
    }

    @Test
    fun theRoutingManagerFindsAWorkingStreamServerOrNone() = runBlocking {
        val routing = LiveChannelRoutingManager(context)
        // findWorkingServer returns a reachable server for the user and stream: here Server Alpha,
        // with a loopback streaming URL.
        val server = routing.findWorkingServer("demo", 101)
        assertNotNull(server)
        assertEquals("Server Alpha", server!!.serverName)
        assertTrue(server.streamingUrl!!.startsWith("http://127.0.0.1:"))
        // Four combinations are tried; the port order checked below shows two per port, 7080 and
        // 8080.
        val all = routing.testAllServerCombinations("demo", 101)
        assertEquals(4, all.size)
        assertTrue(all.all { it.isReachable })
        // Every health check's response is closed: its connection goes back to the pool
        val pool = (LiveChannelRoutingManager::class.java.getDeclaredField("healthCheckClient")
            .apply { isAccessible = true }.get(routing) as OkHttpClient).connectionPool
        // Equal counts mean that no pooled connection is still held by an unclosed response body.
        assertEquals(pool.connectionCount(), pool.idleConnectionCount())

        // Reachable ports come first, the failed ones last
        stub.stopPort(8080)
        // clearCache drops earlier results, so the new probes see the stopped port instead of
        // reusing what was found before.
        routing.clearCache()
        // Once 8080 is stopped, both 7080 entries sort first and both 8080 entries last, and the
        // working port moves to 7080.
        assertEquals(listOf(7080, 7080, 8080, 8080), routing.testAllServerCombinations("demo", 101).map { it.port })
        assertEquals(7080, routing.findWorkingServer("demo", 101)!!.workingPort)

        stub.stopPort(7080)
        routing.clearCache()
        // With both ports stopped, no server is returned and every combination is marked
        // unreachable.
        assertNull(routing.findWorkingServer("demo", 101))
        assertTrue(routing.testAllServerCombinations("demo", 101).none { it.isReachable })
    }

    @Test
    fun aChannelReportIsAcceptedOnceThenRateLimited() = runBlocking {
        login()
        val reports = ChannelReportManager(context)
        // ReportType.BROKEN is sent as "broken"; passing sent.toString() as the message shows
        // which non-success result came back if this fails.
        val sent = reports.submitReport(ReportType.BROKEN, 101, "Global News 24", null, null)
        assertTrue(sent.toString(), sent is ReportResult.Success)
        assertEquals("broken", stub.reports.single().get("report_type").asString)
        // One accepted report leaves 9 of demo's hourly allowance. The second identical report is
        // refused as RateLimited, and the server still holds only one report.
        assertEquals(9, reports.getRemainingReportsThisHour("demo"))
        assertTrue(reports.submitReport(ReportType.BROKEN, 101, "Global News 24", null, null) is ReportResult.RateLimited)
        assertEquals(1, stub.reports.size)
    }

    @Test
    fun aHeartbeatIsSentWhilePlaying() {
        login()
        val tracker = UnifiedAnalyticsTracker(context, "movie", 5001, "Desert Storm Rising")
        tracker.startTracking()
        val heartbeat = HeartbeatManager(context)
        heartbeat.startHeartbeat(tracker)
        // Stopping right after starting still yields both a start and a stop heartbeat. Because
        // they arrive asynchronously, the loop below polls every 20 ms for up to ten seconds.
        heartbeat.stopHeartbeat(tracker)
        val end = System.currentTimeMillis() + 10_000
        while (stub.heartbeats.size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(setOf("start", "stop"), stub.heartbeats.map { it.get("heartbeat_type").asString }.toSet())
        assertEquals(tracker.sessionId, stub.heartbeats.first().get("session_id").asString)
    }

    @Test
    fun theVersionCheckIsAnsweredAndThenWaitsItsInterval() {
        // Raising latest_version above the app's current 1.13.2 makes an update available.
        stub.data.getAsJsonObject("latest_version").addProperty("version", "1.14.0")
        val versions = VersionCheckManager(context)
        val info = await<VersionCheckManager.UpdateInfo?> { done -> versions.checkForUpdates("demo") { done(Result.success(it)) } }.getOrThrow()!!
        assertTrue(info.updateAvailable)
        assertEquals("1.14.0", info.latestVersion)
        assertEquals("1.13.2", info.currentVersion)
        assertEquals(2, info.releaseNotes.size)
        // A second check made straight away returns null, since the wait interval after the first
        // check has not passed.
        assertNull(await<VersionCheckManager.UpdateInfo?> { done -> versions.checkForUpdates("demo") { done(Result.success(it)) } }.getOrThrow())
    }

    @Test
    fun routeSelectionPicksAReachableRoute() = runBlocking {
        val routes = RouteConnectionManager.getInstance(context)
        routes.initialize()
        // With 8080 answering /check, selection settles on the API base at port 9191.
        assertEquals("http://127.0.0.1:9191", routes.getApiBaseUrl())
        assertTrue(stub.requests.any { it.startsWith("GET 8080 /check") })

        // Clears the private static instance, so getInstance builds a new manager and selection
        // runs again from scratch.
        RouteConnectionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        stub.stopPort(8080)
        val fallback = RouteConnectionManager.getInstance(context)
        fallback.initialize()
        // With 8080 stopped, the fallback probes the API route with HEAD /player_api.php and still
        // lands on 9191, labelled "Route ..." in the route info.
        assertTrue(stub.requests.any { it.startsWith("HEAD 9191 /player_api.php") })
        assertEquals("http://127.0.0.1:9191", fallback.getApiBaseUrl())
        assertTrue(fallback.getSelectedRouteInfo()!!.first.startsWith("Route "))
    }

    @Test
    fun routeSelectionEndsWhenTheApiServerAcceptsButNeverAnswers() {
        stub.stopPort(8080)
        stub.stopPort(9191)
        val held = CopyOnWriteArrayList<Socket>()
        // Port 9191 is taken over by a socket that accepts connections and never writes, so
        // selection can only end through its timeouts.
        val silent = ServerSocket(9191, 50, InetAddress.getByName("127.0.0.1"))
        // Accepted sockets are kept open, so connections are neither answered nor refused.
        thread(isDaemon = true) { while (!silent.isClosed) runCatching { held.add(silent.accept()) } }
        // Selection runs on its own thread, so get with a 20-second limit fails the test with a
        // TimeoutException instead of hanging it.
        val selection = Executors.newSingleThreadExecutor().submit { runBlocking { RouteConnectionManager.getInstance(context).initialize() } }
        try {
            selection.get(20, TimeUnit.SECONDS)
            // Even though the route never answers, selection still ends with it as the API base.
            assertEquals("http://127.0.0.1:9191", RouteConnectionManager.getInstance(context).getApiBaseUrl())
        } finally {
            // Closing the server socket ends the accept loop, and the held client sockets are
            // closed as well.
            silent.close()
            held.forEach { it.close() }
        }
    }
}
