/*
 * Stand-in for the app's backend, which cannot be had here. It serves on 127.0.0.1 every port and
 * path the app calls (API 9191, streaming 8080 and 7080, series registry 8029, each series
 * provider's port, routing 8095, speed test 8018, and 53, the resolver's TCP port that the
 * connectivity check connects to) from stubs/backend-data.json, and keeps its state
 * (tokens, devices, login history, heartbeats, reports) in memory for one run. Media answers are
 * the small clip stubs/clip.ts. Tests and the start command run it in-process.
 */
package com.example.kayaliott.stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class BackendStub(private val dir: File = File("stubs"), private val host: String = "127.0.0.1") {
    var data: JsonObject = load()
        private set
    private val clip = File(dir, "clip.ts").readBytes()
    private val gson = Gson()
    private val servers = ConcurrentHashMap<Int, HttpServer>()

    private data class Session(val username: String, val deviceId: String)
    private val accessTokens = ConcurrentHashMap<String, Session>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()
    private val devices = ConcurrentHashMap<String, MutableMap<String, MutableMap<String, Any?>>>()
    private val loginHistory = CopyOnWriteArrayList<Map<String, Any?>>()
    private val nextId = AtomicInteger(1)

    /** Every request as "METHOD port path?query", and the bodies the app posted, for tests to read. */
    val requests = CopyOnWriteArrayList<String>()
    val heartbeats = CopyOnWriteArrayList<JsonObject>()
    val reports = CopyOnWriteArrayList<JsonObject>()
    val errorReports = CopyOnWriteArrayList<JsonObject>()
    val speedTests = CopyOnWriteArrayList<JsonObject>()
    /** Milliseconds held before answering a request whose "path?query" contains the key: a slow reply. */
    val delays = ConcurrentHashMap<String, Long>()

    fun start(): BackendStub {
        val providerPorts = providers().filter { it.str("status") == "active" }.map { it.int("port") }
        (listOf(API, 8080, 7080, REGISTRY, ROUTING, SPEEDTEST, RESOLVER) + providerPorts).forEach { startPort(it) }
        return this
    }

    fun startPort(port: Int) {
        if (servers.containsKey(port)) return
        val server = HttpServer.create(InetSocketAddress(host, port), 50)
        server.createContext("/") { exchange -> serve(port, exchange) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        servers[port] = server
    }

    fun stopPort(port: Int) { servers.remove(port)?.stop(0) }

    fun stop() = servers.keys.toList().forEach { stopPort(it) }

    /** Back to the data file's state with every port open: a new run. */
    fun reset(): BackendStub {
        data = load()
        listOf(accessTokens, refreshTokens, devices).forEach { it.clear() }
        listOf(loginHistory, requests, heartbeats, reports, errorReports, speedTests).forEach { it.clear() }
        delays.clear()
        return start()
    }

    private fun load() = JsonParser.parseString(File(dir, "backend-data.json").readText()).asJsonObject

    /** Forgets every access token, as a server restart would; refresh tokens stay valid. */
    fun forgetAccessTokens() = accessTokens.clear()

    // ---------------------------------------------------------------- dispatch

    private class Reply(val code: Int, val body: Any?, val type: String = "application/json")

    private fun serve(port: Int, ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = parseQuery(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add("${ex.requestMethod} $port ${ex.requestURI}")
        delays.entries.firstOrNull { ex.requestURI.toString().contains(it.key) }?.let { Thread.sleep(it.value) }
        val reply = try {
            when (port) {
                API -> api(ex, path, query, body)
                8080, 7080 -> streaming(path)
                REGISTRY -> registry(path)
                ROUTING -> routing(path, body)
                SPEEDTEST -> speedTest(path, query, body)
                else -> provider(port, path, query)
            }
        } catch (e: Exception) {
            Reply(500, mapOf("success" to false, "error" to (e.message ?: e.toString())))
        }
        val bytes = when (val b = reply.body) {
            null -> ByteArray(0)
            is ByteArray -> b
            is String -> b.toByteArray()
            else -> gson.toJson(b).toByteArray()
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(reply.code, -1)
        } else {
            ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        ex.close()
    }

    private fun notFound() = Reply(404, mapOf("success" to false, "error" to "Not found"))

    // ---------------------------------------------------------------- API (9191)

    private fun api(ex: HttpExchange, path: String, q: Map<String, String>, body: String): Reply {
        val method = ex.requestMethod
        when {
            path == "/player_api.php" -> return Reply(200, mapOf("status" to "ok"))
            path == "/api/v1/auth/login" && method == "POST" -> return login(json(body), ex.remoteAddress.address.hostAddress)
            path == "/api/v1/auth/refresh" && method == "POST" -> return refresh(json(body))
            path == "/api/v1/analytics/heartbeat" && method == "POST" -> return withCredentials(body) { heartbeats.add(it); Reply(200, mapOf("success" to true, "server_time" to System.currentTimeMillis())) }
            path == "/api/v1/reports/channel" && method == "POST" -> return channelReport(json(body))
            path == "/api/v1/reports/error" && method == "POST" -> return withCredentials(body) { errorReports.add(it); Reply(200, mapOf("success" to true, "report_id" to nextId.getAndIncrement())) }
            path == "/api/version_check.php" -> return versionCheck(q)
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val session = token?.let { accessTokens[it] }
            ?: return Reply(401, mapOf("success" to false, "error" to "Invalid or expired token"))
        val movieMeta = Regex("/api/v1/content/movies/(\\d+)/metadata").matchEntire(path)
        val device = Regex("/api/v1/auth/devices/([^/]+)").matchEntire(path)
        return when {
            path == "/api/v1/content/live/categories" -> categories("live_categories", "live")
            path == "/api/v1/content/movies/categories" -> categories("movie_categories", "movies")
            path == "/api/v1/content/series/categories" -> categories("series_categories", "series")
            path == "/api/v1/content/live/streams" -> streams("live", q)
            path == "/api/v1/content/movies" -> streams("movies", q)
            path == "/api/v1/content/series" -> streams("series", q)
            movieMeta != null -> movieMetadata(movieMeta.groupValues[1].toInt())
            path == "/api/v1/search" -> search(q["q"].orEmpty())
            path == "/api/v1/auth/login-history" -> {
                val history = loginHistory.filter { it["username"] == session.username }.reversed()
                val limit = q["limit"]?.toIntOrNull() ?: 5
                Reply(200, mapOf("success" to true, "login_history" to history.take(limit).map { it - "username" },
                    "total_count" to history.size, "page" to 1, "limit" to limit))
            }
            path == "/api/v1/auth/devices" && method == "GET" -> {
                val list = devices[session.username].orEmpty().values.toList()
                Reply(200, mapOf("success" to true, "devices" to list, "total_devices" to list.size))
            }
            device != null && method == "DELETE" -> {
                val id = URLDecoder.decode(device.groupValues[1], "UTF-8")
                if (devices[session.username]?.remove(id) == null) {
                    Reply(404, mapOf("success" to false, "error" to "Device not found"))
                } else {
                    accessTokens.values.removeIf { it.username == session.username && it.deviceId == id }
                    refreshTokens.values.removeIf { it.username == session.username && it.deviceId == id }
                    Reply(200, mapOf("success" to true, "message" to "Device revoked"))
                }
            }
            else -> notFound()
        }
    }

    private fun user(username: String?) = data.getAsJsonArray("users").map { it.asJsonObject }.firstOrNull { it.str("username") == username }

    private fun login(req: JsonObject, ip: String): Reply {
        val username = req.str("username").orEmpty()
        val password = req.str("password").orEmpty()
        val deviceId = req.str("device_id") ?: "unknown"
        val info = req.getAsJsonObject("device_info") ?: JsonObject()
        if (username.isBlank() || password.isBlank()) {
            return Reply(400, mapOf("success" to false, "error" to "Username and password are required"))
        }
        val user = user(username)
        fun record(status: String, reason: String?) = loginHistory.add(mapOf("username" to username,
            "login_id" to nextId.getAndIncrement(), "attempted_at" to now(), "status" to status, "ip_address" to ip,
            "device_info" to mapOf("manufacturer" to info.str("manufacturer"), "model" to info.str("model"),
                "os" to info.str("os"), "app_version" to info.str("app_version")),
            "failure_reason" to reason))
        if (user == null || user.str("password") != password) {
            if (user != null) record("failed", "invalid_password")
            return Reply(401, mapOf("success" to false, "error" to "Invalid username or password"))
        }
        val expiry = LocalDate.parse(user.str("expiry_date"))
        if (expiry.isBefore(LocalDate.now())) {
            record("failed", "subscription_expired")
            return Reply(403, mapOf("success" to false, "error" to "Subscription expired on $expiry"))
        }
        val userDevices = devices.getOrPut(username) { ConcurrentHashMap() }
        if (deviceId !in userDevices && userDevices.size >= user.int("max_connections")) {
            record("failed", "max_connections")
            return Reply(403, mapOf("success" to false, "error" to "Maximum connections reached"))
        }
        val lastSuccess = loginHistory.lastOrNull { it["username"] == username && it["status"] == "success" }?.get("attempted_at")
        val failed = loginHistory.count { it["username"] == username && it["status"] == "failed" }
        record("success", null)
        val device = userDevices.getOrPut(deviceId) {
            mutableMapOf("device_id" to deviceId, "device_name" to info.str("model"), "first_seen" to now(), "total_logins" to 0)
        }
        device.putAll(mapOf("manufacturer" to info.str("manufacturer"), "model" to info.str("model"), "os" to info.str("os"),
            "app_version" to info.str("app_version"), "last_seen" to now(), "is_active" to true,
            "total_logins" to (device["total_logins"] as Int) + 1))
        val tokens = issueTokens(Session(username, deviceId))
        val totalLogins = loginHistory.count { it["username"] == username && it["status"] == "success" }
        return Reply(200, tokens + mapOf("user" to mapOf(
            "username" to username, "package" to user.str("package"), "expiry_date" to user.str("expiry_date"),
            "max_connections" to user.int("max_connections"), "current_login_timestamp" to now(),
            "last_successful_login" to lastSuccess, "failed_login_attempts" to failed,
            "subscription_expiry_date" to user.str("expiry_date"),
            "subscription_days_remaining" to ChronoUnit.DAYS.between(LocalDate.now(), expiry).toInt(),
            "active_devices" to userDevices.values.map { it.filterKeys { k -> k in ACTIVE_DEVICE_FIELDS } },
            "total_logins" to totalLogins, "account_created_at" to user.str("created_at"), "account_status" to "active")))
    }

    private fun issueTokens(session: Session): Map<String, Any?> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = session
        refreshTokens[refresh] = session
        return mapOf("success" to true, "access_token" to access, "refresh_token" to refresh,
            "expires_in" to data.int("access_token_ttl_seconds"), "token_type" to "Bearer")
    }

    private fun refresh(req: JsonObject): Reply {
        val session = req.str("refresh_token")?.let { refreshTokens.remove(it) }
            ?: return Reply(401, mapOf("success" to false, "error" to "Invalid refresh token"))
        return Reply(200, issueTokens(session))
    }

    private fun withCredentials(body: String, action: (JsonObject) -> Reply): Reply {
        val req = json(body)
        val user = user(req.str("username"))
        if (user == null || user.str("password") != req.str("password")) {
            return Reply(401, mapOf("success" to false, "error" to "auth_failed"))
        }
        return action(req)
    }

    private fun channelReport(req: JsonObject): Reply {
        val user = user(req.str("username"))
        if (user == null || user.str("password") != req.str("password")) {
            return Reply(200, mapOf("success" to false, "error" to "auth_failed", "message" to "Authentication failed. Please log in again."))
        }
        val username = req.str("username")
        val channel = req.getAsJsonObject("content")?.get("id")?.asString
        val now = System.currentTimeMillis()
        val mine = reports.filter { it.str("username") == username && now - it.get("received_at").asLong < HOUR_MS }
        val last = mine.lastOrNull { it.getAsJsonObject("content")?.get("id")?.asString == channel }
        if (last != null && now - last.get("received_at").asLong < REPORT_COOLDOWN_MS) {
            val wait = ((REPORT_COOLDOWN_MS - (now - last.get("received_at").asLong)) / 1000).toInt()
            return Reply(200, mapOf("success" to false, "error" to "duplicate_report", "wait_seconds" to wait,
                "message" to "This channel was reported recently. Please wait ${wait / 60 + 1} minutes."))
        }
        if (mine.size >= MAX_REPORTS_PER_HOUR) {
            val wait = ((HOUR_MS - (now - mine.first().get("received_at").asLong)) / 1000).toInt()
            return Reply(200, mapOf("success" to false, "error" to "rate_limit_exceeded", "wait_seconds" to wait,
                "message" to "Too many reports this hour."))
        }
        req.addProperty("received_at", now)
        req.addProperty("report_id", nextId.getAndIncrement())
        reports.add(req)
        return Reply(200, mapOf("success" to true, "report_id" to req.get("report_id").asInt,
            "message" to "Thank you! Report #${req.get("report_id").asInt} was received.",
            "rate_limit" to mapOf("remaining_reports" to MAX_REPORTS_PER_HOUR - mine.size - 1, "reset_time" to (now + HOUR_MS) / 1000)))
    }

    private fun versionCheck(q: Map<String, String>): Reply {
        val latest = data.getAsJsonObject("latest_version")
        val current = q["current_version"] ?: return Reply(400, mapOf("success" to false, "error" to "current_version is required"))
        val newer = compareVersions(latest.str("version")!!, current) > 0
        return Reply(200, mapOf("success" to true, "update_available" to newer, "current_version" to current,
            "latest_version" to latest.str("version"), "update_type" to if (newer) latest.str("update_type") else "none",
            "is_mandatory" to (newer && latest.get("is_mandatory").asBoolean),
            "download_url" to latest.str("download_url"), "release_notes" to latest.get("release_notes")))
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    // ---------------------------------------------------------------- content

    private fun items(kind: String) = data.getAsJsonArray(kind).map { it.asJsonObject }

    private fun streamItem(kind: String, item: JsonObject, num: Int): Map<String, Any?> {
        val out = linkedMapOf<String, Any?>("num" to num, "stream_type" to STREAM_TYPES[kind])
        for (key in STREAM_FIELDS) item.get(key)?.let { out[key] = plain(it) }
        return out
    }

    private fun categories(key: String, kind: String): Reply {
        val list = items(key).map { c ->
            val id = c.str("category_id")
            mapOf("category_id" to id, "category_name" to c.str("category_name"),
                "count" to items(kind).count { it.str("category_id") == id }.toString(), "parent_id" to 0)
        }
        return Reply(200, mapOf("success" to true, "categories" to list, "total" to list.size))
    }

    private fun streams(kind: String, q: Map<String, String>): Reply {
        val all = items(kind).mapIndexed { i, item -> streamItem(kind, item, i + 1) }
            .filter { q["category_id"] == null || it["category_id"] == q["category_id"] }
        val (pageItems, pagination) = page(all, q, 30)
        return Reply(200, mapOf("success" to true, "data" to pageItems, "pagination" to pagination))
    }

    private fun <T> page(all: List<T>, q: Map<String, String>, defaultLimit: Int): Pair<List<T>, Map<String, Any>> {
        val page = maxOf(1, q["page"]?.toIntOrNull() ?: 1)
        val limit = maxOf(1, q["limit"]?.toIntOrNull() ?: defaultLimit)
        val pages = maxOf(1, (all.size + limit - 1) / limit)
        return all.drop((page - 1) * limit).take(limit) to mapOf("page" to page, "limit" to limit,
            "total_items" to all.size, "total_pages" to pages, "has_next" to (page < pages), "has_prev" to (page > 1))
    }

    private fun movieMetadata(id: Int): Reply {
        val m = items("movies").firstOrNull { it.int("stream_id") == id } ?: return notFound()
        val movie = linkedMapOf<String, Any?>("container_extension" to "mp4")
        for (key in METADATA_FIELDS) m.get(key)?.let { movie[key] = plain(it) }
        movie["rating"] = m.str("rating")?.toFloatOrNull()
        if (m.has("omdb_found")) {
            movie["validation"] = mapOf("omdb_found" to m.get("omdb_found").asBoolean, "omdb_rating" to plain(m.get("omdb_rating")),
                "omdb_duration_minutes" to plain(m.get("duration")), "validation_status" to m.str("validation_status"))
        }
        return Reply(200, mapOf("success" to true, "movie" to movie))
    }

    private fun search(query: String): Reply {
        if (query.isBlank()) return Reply(400, mapOf("success" to false, "error" to "Query is required"))
        fun find(kind: String) = items(kind).mapIndexed { i, item -> streamItem(kind, item, i + 1) }
            .filter { (it["name"] as String).contains(query, ignoreCase = true) }
        val results = mapOf("live" to find("live"), "movies" to find("movies"), "series" to find("series"))
        return Reply(200, mapOf("success" to true, "query" to query, "results" to results, "total_results" to results.values.sumOf { it.size }))
    }

    // ---------------------------------------------------------------- streaming (8080, 7080)

    private fun streaming(path: String): Reply {
        if (path == "/check") return Reply(200, "OK", "text/plain")
        if (path.startsWith("/static/")) return Reply(200, image(path), "image/png")
        val hls = Regex("/hls/movie/(\\d+)/([^/]+)/([^/]+)/(master\\.m3u8|seg(\\d+)\\.ts)").matchEntire(path)
        val live = Regex("/live/([^/]+)/([^/]+)/(\\d+)\\.ts").matchEntire(path)
        // The app plays an episode's .mp4 address as HLS: it is a playlist of the episode's segments
        val series = Regex("/series/([^/]+)/([^/]+)/(\\d+)(\\.\\w+|_seg(\\d+)\\.ts)").matchEntire(path)
        val (user, pass, found) = when {
            hls != null -> Triple(hls.groupValues[2], hls.groupValues[3], items("movies").any { it.int("stream_id") == hls.groupValues[1].toInt() })
            live != null -> Triple(live.groupValues[1], live.groupValues[2], items("live").any { it.int("stream_id") == live.groupValues[3].toInt() })
            series != null -> Triple(series.groupValues[1], series.groupValues[2], episodes().any { it.int("id") == series.groupValues[3].toInt() })
            else -> return notFound()
        }
        if (user(decode(user))?.str("password") != decode(pass)) return Reply(403, "Forbidden", "text/plain")
        if (!found) return notFound()
        if (hls != null && hls.groupValues[4] == "master.m3u8") return playlist { "seg$it.ts" }
        if (series != null && series.groupValues[5].isEmpty()) return playlist { "${series.groupValues[3]}_seg$it.ts" }
        return Reply(200, clip, "video/mp2t")
    }

    /** A short VOD playlist of the clip, its segments named by segment. */
    private fun playlist(segment: (Int) -> String): Reply {
        val text = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        repeat(SEGMENTS) { i ->
            if (i > 0) text.append("#EXT-X-DISCONTINUITY\n")
            text.append("#EXTINF:2.0,\n${segment(i)}\n")
        }
        return Reply(200, text.append("#EXT-X-ENDLIST\n").toString(), "application/vnd.apple.mpegurl")
    }

    /** A small solid image for a poster, logo or cover path, its colour picked from the path. */
    private fun image(path: String): ByteArray {
        val picture = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = Color(path.hashCode() and 0x7F7F7F); fillRect(0, 0, 60, 90); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    // ---------------------------------------------------------------- series registry (8029) and providers

    private fun providers() = data.getAsJsonArray("providers").map { it.asJsonObject }

    private fun registry(path: String): Reply = when (path) {
        "/api/providers" -> {
            val list = providers().map { p ->
                mapOf("id" to p.str("id"), "name" to p.str("name"), "code" to p.str("code"),
                    "api_base_url" to "http://$host:${p.int("port")}", "status" to p.str("status"), "priority" to p.int("priority"),
                    "endpoints" to mapOf("categories" to "/api/categories", "category_series" to "/api/category/{category_id}/series",
                        "series_detail" to "/api/series/{series_id}", "series_episodes" to "/api/series/{series_id}/episodes", "health" to "/health"),
                    "pagination" to mapOf("default_limit" to 50, "max_limit" to 100), "description" to p.str("description"))
            }
            Reply(200, mapOf("success" to true, "providers" to list, "total_providers" to list.size,
                "server" to mapOf("registry_api" to "http://$host:$REGISTRY", "xtream_base_url" to "http://$host:8080", "stream_format" to "hls"),
                "timestamp" to now(), "version" to "1.0"))
        }
        "/api/providers/health" -> {
            val list = providers().map { p ->
                val up = servers.containsKey(p.int("port"))
                mapOf("id" to p.str("id"), "name" to p.str("name"), "api_base_url" to "http://$host:${p.int("port")}",
                    "reachable" to up, "response_time_ms" to if (up) 1.0 else null, "status" to if (up) "healthy" else "unreachable")
            }
            val healthy = list.count { it["reachable"] == true }
            Reply(200, mapOf("success" to true, "overall_status" to if (healthy == list.size) "healthy" else "degraded",
                "healthy_providers" to healthy, "total_providers" to list.size, "providers" to list, "timestamp" to now()))
        }
        else -> notFound()
    }

    private fun provider(port: Int, path: String, q: Map<String, String>): Reply {
        val p = providers().first { it.int("port") == port }
        val cats = p.getAsJsonArray("categories").map { it.asJsonObject }
        val code = p.str("code")
        val seriesList = Regex("/api/category/([^/]+)/series").matchEntire(path)
        val detail = Regex("/api/series/(\\d+)").matchEntire(path)
        val episodesOf = Regex("/api/series/(\\d+)/episodes").matchEntire(path)
        fun findSeries(id: Int) = cats.flatMap { c -> c.getAsJsonArray("series").map { c to it.asJsonObject } }
            .firstOrNull { it.second.int("id") == id }
        return when {
            path == "/health" -> Reply(200, mapOf("status" to "ok"))
            path == "/api/categories" -> {
                val list = cats.map { c ->
                    val series = c.getAsJsonArray("series").map { it.asJsonObject }
                    mapOf("category_id" to c.str("category_id"), "category_name" to c.str("category_name"),
                        "display_name" to c.str("display_name"), "provider_code" to code, "series_count" to series.size,
                        "total_episodes" to series.sumOf { s -> seasons(s).sumOf { it.getAsJsonArray("episodes").size() } },
                        "total_seasons" to series.sumOf { seasons(it).size })
                }
                Reply(200, mapOf("success" to true, "provider" to p.str("name"), "provider_code" to code, "total" to list.size, "categories" to list))
            }
            seriesList != null -> {
                val cat = cats.firstOrNull { it.str("category_id") == seriesList.groupValues[1] } ?: return notFound()
                val all = cat.getAsJsonArray("series").map { geoSeries(it.asJsonObject, cat.str("category_id")!!) }
                val (items, pagination) = page(all, q, 50)
                Reply(200, mapOf("success" to true, "category_id" to cat.str("category_id"), "series" to items, "pagination" to pagination))
            }
            episodesOf != null -> {
                val (_, s) = findSeries(episodesOf.groupValues[1].toInt()) ?: return notFound()
                Reply(200, mapOf("success" to true, "series_id" to s.int("id"), "seasons" to seasons(s).map { season ->
                    val n = season.int("season_number")
                    val eps = season.getAsJsonArray("episodes").map { it.asJsonObject }
                    mapOf("season_number" to n, "episode_count" to eps.size, "episodes" to eps.map { e ->
                        mapOf("id" to e.int("id"), "episode_id" to e.int("id").toString(), "episode_number" to e.int("episode_number"),
                            "season_number" to n, "title" to e.str("title"), "duration" to 2,
                            "stream_url" to "http://$host:8080/series/{username}/{password}/${e.int("id")}.mp4")
                    })
                }))
            }
            detail != null -> {
                val (cat, s) = findSeries(detail.groupValues[1].toInt()) ?: return notFound()
                Reply(200, mapOf("success" to true, "series" to geoSeries(s, cat.str("category_id")!!)))
            }
            else -> notFound()
        }
    }

    private fun seasons(series: JsonObject) = series.getAsJsonArray("seasons").map { it.asJsonObject }

    private fun episodes() = providers().flatMap { p -> p.getAsJsonArray("categories").map { it.asJsonObject } }
        .flatMap { c -> c.getAsJsonArray("series").map { it.asJsonObject } }
        .flatMap { s -> seasons(s).flatMap { season -> season.getAsJsonArray("episodes").map { it.asJsonObject } } }

    private fun geoSeries(s: JsonObject, categoryId: String): Map<String, Any?> = mapOf(
        "id" to s.int("id"), "series_id" to s.int("id"), "name" to s.str("name"), "category_id" to categoryId,
        "cover" to s.str("cover"), "poster_url" to s.str("cover"), "description" to s.str("description"), "plot" to s.str("description"),
        "rating" to (s.get("rating")?.asDouble ?: 0.0), "year" to plain(s.get("year")), "genre" to s.str("genre"),
        "episodes_count" to seasons(s).sumOf { it.getAsJsonArray("episodes").size() }, "seasons_count" to seasons(s).size)

    // ---------------------------------------------------------------- routing (8095) and speed test (8018)

    private fun routing(path: String, body: String): Reply {
        if (path != "/api/routing/decide") return notFound()
        val req = json(body)
        if (req.str("username").isNullOrBlank()) return Reply(400, mapOf("success" to false, "error" to "username is required"))
        val conf = data.getAsJsonObject("stream_servers")
        return Reply(200, mapOf("success" to true, "routes" to plain(conf.get("servers")),
            "cache_ttl" to conf.int("cache_ttl"), "timestamp" to System.currentTimeMillis() / 1000))
    }

    private fun speedTest(path: String, q: Map<String, String>, body: String): Reply = when (path) {
        "/speedtest/2mb.bin" -> Reply(200, ByteArray(2 * 1024 * 1024) { (it % 251).toByte() }, "application/octet-stream")
        "/speedtest/results" -> withCredentials(body) { speedTests.add(it); Reply(200, mapOf("success" to true)) }
        "/api/network_stats.php" ->
            if (user(q["username"])?.str("password") != q["password"]) Reply(401, mapOf("success" to false, "error" to "auth_failed"))
            else Reply(200, mapOf("success" to true, "hop_count" to data.int("hop_count")))
        else -> notFound()
    }

    // ---------------------------------------------------------------- helpers

    private fun json(body: String): JsonObject =
        if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
        .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=")) }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun plain(e: JsonElement?): Any? = when {
        e == null || e.isJsonNull -> null
        e.isJsonPrimitive && e.asJsonPrimitive.isString -> e.asString
        e.isJsonPrimitive && e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.isJsonPrimitive -> e.asNumber
        else -> e
    }

    private fun now() = LocalDateTime.now().withNano(0).toString().replace("T", " ")

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.int(key: String): Int = get(key).asInt

    companion object {
        const val API = 9191
        const val REGISTRY = 8029
        const val ROUTING = 8095
        const val SPEEDTEST = 8018
        /** The resolver's TCP port, which the connectivity check before a report connects to. */
        const val RESOLVER = 53
        private const val SEGMENTS = 3
        private const val HOUR_MS = 3_600_000L
        private const val REPORT_COOLDOWN_MS = 600_000L
        private const val MAX_REPORTS_PER_HOUR = 10
        private val STREAM_TYPES = mapOf("live" to "live", "movies" to "movie", "series" to "series")
        private val STREAM_FIELDS = listOf("stream_id", "name", "stream_icon", "category_id", "rating", "epg_channel_id",
            "omdb_found", "validation_status", "omdb_rating", "poster_url")
        private val METADATA_FIELDS = listOf("stream_id", "name", "year", "duration", "description", "director", "cast",
            "genre", "language", "country", "imdb_id", "tmdb_id", "posters")
        private val ACTIVE_DEVICE_FIELDS = setOf("device_id", "device_name", "manufacturer", "model", "os", "last_seen")
    }
}
