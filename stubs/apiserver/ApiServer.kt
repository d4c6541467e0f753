// Stands in for the app's API server (the backend behind IAnansiApi): accounts, catalogue, favorites,
// positions, flags and subscriptions, kept in memory and served over HTTP on localhost.
package apiserver

import com.bravebex.android.anansisdk.model.AddFlagRequest
import com.bravebex.android.anansisdk.model.EpisodeResponse
import com.bravebex.android.anansisdk.model.EpisodeUrlResponse
import com.bravebex.android.anansisdk.model.ErrorResponse
import com.bravebex.android.anansisdk.model.GenreResponse
import com.bravebex.android.anansisdk.model.GoogleLoginRequest
import com.bravebex.android.anansisdk.model.GsonUTCDateAdapter
import com.bravebex.android.anansisdk.model.LoginRequest
import com.bravebex.android.anansisdk.model.LoginResponse
import com.bravebex.android.anansisdk.model.NewsResponse
import com.bravebex.android.anansisdk.model.PagedResponse
import com.bravebex.android.anansisdk.model.RegisterRequest
import com.bravebex.android.anansisdk.model.SavePositionRequest
import com.bravebex.android.anansisdk.model.SeriesResponse
import com.bravebex.android.anansisdk.model.SubscriptionRequest
import com.bravebex.android.anansisdk.model.SubscriptionResponse
import com.bravebex.android.anansisdk.model.UserResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val DAY = 86_400_000L
private const val TRIAL_DAYS = 14
private const val URL_HOURS = 6

/**
 * State lives in plain public structures; test code may change it (e.g. an account's trialStart or
 * paidUntil) while holding the server's lock: synchronized(server) { ... }.
 */
class ApiServer(port: Int = 0, dataFile: String = "stubs/apiserver/catalogue.json") {
    class Position(val position: Int, val date: Date)
    class Flag(val series: String, val episode: String, val reason: String, val notes: String, val date: Date)

    class Account(val username: String, val email: String, var passwordHash: String?, val registered: Date, var trialStart: Date?) {
        var lastActivity: Date = registered
        var paidUntil: Date? = null
        var paidSource: String? = null
        var product: String? = null
        var purchaseToken: String? = null
        val favorites = mutableSetOf<String>()
        /** series slug -> episode slug -> position */
        val positions = mutableMapOf<String, MutableMap<String, Position>>()
        val flags = mutableListOf<Flag>()
    }

    class Episode(val slug: String, val title: String, val size: Int, val length: Int, val dateAired: Date, val dateSpecificity: Short, val description: String?)
    class Series(val slug: String, val title: String, val dateAdded: Date, val genre: List<String>, val description: String?, val episodes: List<Episode>) {
        val minYear = year(episodes.first().dateAired)
        val maxYear = year(episodes.last().dateAired)
    }
    class Genre(val slug: String, val name: String)

    private class EpisodesData(val count: Int, val title: String, val description: String?, val firstAired: Date, val everyDays: Int, val length: Int, val dateSpecificity: Short)
    private class SeriesData(val slug: String, val title: String, val dateAdded: Date, val genre: List<String>, val description: String?, val copies: Int?, val episodes: EpisodesData)
    private class CatalogueData(val genres: List<Genre>, val series: List<SeriesData>, val news: List<NewsResponse.NewsItem>)

    private class ApiError(val status: Int, message: String) : Exception(message)

    val gson: Gson = GsonBuilder().registerTypeAdapter(Date::class.java, GsonUTCDateAdapter()).create()

    /** Keyed by lower-case username; Google accounts use their lower-case email as username. */
    val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val audioKeys = mutableMapOf<String, Triple<String, String, Date>>()

    val genres: List<Genre>
    val series: List<Series>
    val news: List<NewsResponse.NewsItem>
    val skus = arrayOf("bravebex_monthly", "bravebex_yearly")

    var port: Int = port
        private set
    val url: String get() = "http://localhost:$port/"

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        val data = File(dataFile).reader().use { gson.fromJson(it, CatalogueData::class.java) }
        genres = data.genres
        news = data.news.sortedByDescending { it.date }
        series = data.series.flatMap { d ->
            (1..(d.copies ?: 1)).map { i ->
                val e = d.episodes
                Series(fmt(d.slug, i), fmt(d.title, i), Date(d.dateAdded.time + (i - 1) * DAY), d.genre, d.description,
                    (1..e.count).map { n ->
                        val length = e.length + (n * 37) % 121 - 60
                        Episode("episode-$n", fmt(e.title, n), length * 16_000, length,
                            Date(e.firstAired.time + (n - 1) * e.everyDays * DAY), e.dateSpecificity, e.description?.let { fmt(it, n) })
                    })
            }
        }
    }

    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        port = s.address.port
        return port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdown()
        server = null
    }

    private fun handle(x: HttpExchange) {
        val (status, body) = try {
            val text = x.requestBody.readBytes().toString(Charsets.UTF_8)
            200 to synchronized(this) { route(x, text) }
        } catch (e: ApiError) {
            e.status to ErrorResponse(e.status, true, e.message)
        } catch (e: JsonParseException) {
            400 to ErrorResponse(400, true, "The request body is not valid JSON.")
        } catch (e: Exception) {
            500 to ErrorResponse(500, true, "Internal server error: $e")
        }
        if (body is Audio) return body.send(x)
        val bytes = gson.toJson(body).toByteArray()
        x.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    /** An episode's stream: [size] bytes of silent MPEG-1 Layer III frames (128 kbps, 44.1 kHz, 417 bytes each),
     *  so that a player reckons the episode's length from the stream's size and bitrate. */
    private class Audio(val size: Long) {
        fun send(x: HttpExchange) {
            x.responseHeaders.set("Content-Type", "audio/mpeg")
            x.sendResponseHeaders(200, size)
            val frame = ByteArray(417).also { byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0xC4.toByte()).copyInto(it) }
            try {
                x.responseBody.use { out -> for (at in 0 until size step frame.size.toLong()) out.write(frame, 0, minOf(frame.size.toLong(), size - at).toInt()) }
            } catch (e: IOException) {
                // The player stopped reading: it has what it needs, or it was reset.
            }
        }
    }

    private fun route(x: HttpExchange, text: String): Any {
        val m = x.requestMethod
        val seg = x.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val q = (x.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        val s0 = seg.getOrNull(0)
        val n = seg.size
        if (m == "POST" && n == 2 && s0 == "acct") return when (seg[1]) {
            "register" -> register(parse(text, RegisterRequest::class.java))
            "login" -> login(parse(text, LoginRequest::class.java))
            "google-login" -> googleLogin(parse(text, GoogleLoginRequest::class.java))
            else -> throw ApiError(404, "Not found.")
        }
        if (m == "GET" && n == 3 && s0 == "audio") return audio(seg[1], seg[2], q["key"])

        val user = authenticate(x)
        return when {
            m == "GET" && n == 1 && s0 == "series" -> listSeries(user, q)
            m == "GET" && n == 2 && s0 == "series" -> seriesResponse(user, findSeries(seg[1]), true)
            m == "GET" && n == 3 && s0 == "series" -> episodeUrl(user, seg[1], seg[2])
            m == "GET" && n == 1 && s0 == "genres" -> genres.map { g -> GenreResponse(g.slug, g.name, series.count { g.name in it.genre }) }
            m == "GET" && n == 1 && s0 == "news" -> NewsResponse(news)
            m == "PUT" && n == 1 && s0 == "position" -> savePositions(user, parse(text, object : TypeToken<List<SavePositionRequest?>>() {}.type))
            m == "PUT" && n == 3 && s0 == "position" && seg[1] == "reset" -> findSeries(seg[2]).let {
                user.positions.remove(it.slug)
                seriesResponse(user, it, true)
            }
            m == "GET" && n == 2 && s0 == "position" && seg[1] == "series" -> inProgress(user, q)
            m == "PUT" && n == 3 && s0 == "flag" -> addFlag(user, seg[1], seg[2], parse(text, AddFlagRequest::class.java))
            (m == "PUT" || m == "DELETE") && n == 2 && s0 == "favorites" -> findSeries(seg[1]).let {
                if (m == "PUT") user.favorites.add(it.slug) else user.favorites.remove(it.slug)
                seriesResponse(user, it, false)
            }
            m == "GET" && n == 1 && s0 == "subs" -> subscription(user)
            m == "POST" && n == 2 && s0 == "subs" && seg[1] == "google" -> parse<SubscriptionRequest>(text, SubscriptionRequest::class.java).let {
                need(it.token, it.data, it.signature)
                // Purchases are never verified: the billing stand-in only answers unpaid.
                subscription(user).copy(verified = false, token = it.token)
            }
            else -> throw ApiError(404, "Not found.")
        }
    }

    private fun <T> parse(text: String, type: Type): T = gson.fromJson<T>(text, type) ?: throw ApiError(400, "The request body is missing.")

    private fun need(vararg values: Any?) {
        if (values.any { it == null }) throw ApiError(400, "A required field is missing.")
    }

    private fun authenticate(x: HttpExchange): Account {
        val header = x.requestHeaders.getFirst("Authorization") ?: ""
        val account = if (header.startsWith("Bearer ")) tokens[header.removePrefix("Bearer ").trim()] else null
        return (account ?: throw ApiError(401, "Please log in.")).also { it.lastActivity = Date() }
    }

    private fun newToken(a: Account): LoginResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = a
        a.lastActivity = Date()
        return LoginResponse(token)
    }

    private fun register(r: RegisterRequest): UserResponse {
        need(r.username, r.email, r.password)
        if (!Regex("^[A-Za-z0-9_-]{6,10}$").matches(r.username)) throw ApiError(400, "The username must be 6-10 letters, digits, - or _.")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(r.email)) throw ApiError(400, "The email address is not valid.")
        if (r.password.length < 6) throw ApiError(400, "The password must be at least 6 characters.")
        if (accounts.containsKey(r.username.lowercase())) throw ApiError(409, "The username ${r.username} is already taken.")
        if (accounts.values.any { it.email.equals(r.email, true) }) throw ApiError(409, "An account with this email address already exists.")
        val now = Date()
        val a = Account(r.username, r.email, hash(r.username, r.password), now, now)
        accounts[r.username.lowercase()] = a
        return UserResponse(a.username, a.email, a.registered, a.lastActivity)
    }

    private fun login(r: LoginRequest): LoginResponse {
        need(r.username, r.password)
        val a = accounts[r.username.lowercase()]
        if (a?.passwordHash == null || a.passwordHash != hash(r.username, r.password)) throw ApiError(401, "Invalid username or password.")
        return newToken(a)
    }

    private fun googleLogin(r: GoogleLoginRequest): LoginResponse {
        val email = r.email?.takeIf { it.contains('@') } ?: throw ApiError(400, "The Google account has no email address.")
        val a = accounts.values.firstOrNull { it.email.equals(email, true) }
            ?: Date().let { now -> Account(email.lowercase(), email, null, now, now).also { accounts[it.username] = it } }
        return newToken(a)
    }

    private fun findSeries(slug: String) = series.firstOrNull { it.slug == slug } ?: throw ApiError(404, "No series $slug.")

    private fun findEpisode(s: Series, slug: String) = s.episodes.firstOrNull { it.slug == slug } ?: throw ApiError(404, "No episode $slug in ${s.slug}.")

    private fun seriesResponse(user: Account, s: Series, withEpisodes: Boolean) = SeriesResponse(
        s.slug, s.title, s.dateAdded, s.genre, s.minYear, s.maxYear, s.episodes.size, s.description, s.slug in user.favorites,
        if (!withEpisodes) null else s.episodes.map { e ->
            val p = user.positions[s.slug]?.get(e.slug)
            EpisodeResponse(e.slug, e.title, e.size, e.length, e.dateAired, e.dateSpecificity, e.description, p?.position, p?.date)
        })

    private fun int(q: Map<String, String>, name: String, min: Int): Int =
        q[name]?.toIntOrNull()?.takeIf { it >= min } ?: throw ApiError(400, "The query parameter $name must be a number of at least $min.")

    private fun page(user: Account, list: List<Series>, q: Map<String, String>): PagedResponse<SeriesResponse> {
        val skip = int(q, "skip", 0)
        val take = int(q, "take", 1)
        return PagedResponse(list.size, list.drop(skip).take(take).map { seriesResponse(user, it, false) }.toTypedArray())
    }

    private fun listSeries(user: Account, q: Map<String, String>): PagedResponse<SeriesResponse> {
        var list = series.asSequence()
        q["search"]?.let { term -> list = list.filter { it.title.contains(term, true) } }
        q["genre"]?.let { slug ->
            val name = genres.firstOrNull { it.slug == slug }?.name
            list = list.filter { name != null && name in it.genre }
        }
        if (q["favorites"] == "true") list = list.filter { it.slug in user.favorites }
        val sorted = if (q["sortByAdded"] == "true") list.sortedWith(compareByDescending<Series> { it.dateAdded }.thenBy { it.title.lowercase() })
        else list.sortedBy { it.title.lowercase() }
        return page(user, sorted.toList(), q)
    }

    /**
     * A series is in progress when some episode's position is at least minPos and not more than
     * length - endRange (PositionManager counts a position past length - 5 as finished). The most
     * recently played series come first.
     */
    private fun inProgress(user: Account, q: Map<String, String>): PagedResponse<SeriesResponse> {
        val minPos = int(q, "minPos", 0)
        val endRange = int(q, "endRange", 0)
        val list = series.mapNotNull { s ->
            val saved = user.positions[s.slug] ?: return@mapNotNull null
            s.episodes.mapNotNull { e -> saved[e.slug]?.takeIf { it.position >= minPos && it.position <= e.length - endRange } }
                .maxOfOrNull { it.date }?.let { s to it }
        }.sortedByDescending { it.second }.map { it.first }
        return page(user, list, q)
    }

    private fun savePositions(user: Account, list: List<SavePositionRequest?>): Map<String, Int> {
        list.forEach {
            need(it, it?.series, it?.episode, it?.date)
            if (it!!.position < 0) throw ApiError(400, "A position can't be negative.")
            findEpisode(findSeries(it.series), it.episode)
        }
        list.forEach {
            val saved = user.positions.getOrPut(it!!.series) { mutableMapOf() }
            // A position recorded earlier than the stored one is stale.
            if (saved[it.episode]?.date?.after(it.date) != true) saved[it.episode] = Position(it.position, it.date)
        }
        return mapOf("saved" to list.size)
    }

    private fun addFlag(user: Account, seriesSlug: String, episodeSlug: String, r: AddFlagRequest): Flag {
        val e = findEpisode(findSeries(seriesSlug), episodeSlug)
        need(r.reason, r.notes)
        if (r.reason.isBlank()) throw ApiError(400, "A reason is required.")
        return Flag(seriesSlug, e.slug, r.reason, r.notes, Date()).also { user.flags.add(it) }
    }

    fun subscription(a: Account): SubscriptionResponse {
        val now = Date()
        val trialEnd = a.trialStart?.let { Date(it.time + TRIAL_DAYS * DAY) }
        val paid = a.paidUntil
        return when {
            paid != null && paid.after(now) -> SubscriptionResponse(skus, "active", a.paidSource ?: "external", null, paid, a.product, a.purchaseToken)
            trialEnd != null && trialEnd.after(now) -> SubscriptionResponse(skus, "trial", "trial", null, trialEnd, null, null)
            paid != null || trialEnd != null -> SubscriptionResponse(skus, "expired", a.paidSource ?: "trial", null,
                listOfNotNull(paid, trialEnd).maxOrNull(), a.product, a.purchaseToken)
            else -> SubscriptionResponse(skus, "none", "none", null, null, null, null)
        }
    }

    private fun episodeUrl(user: Account, seriesSlug: String, episodeSlug: String): EpisodeUrlResponse {
        val s = findSeries(seriesSlug)
        val e = findEpisode(s, episodeSlug)
        if (subscription(user).status !in setOf("trial", "active")) return EpisodeUrlResponse(null, null, true)
        val now = Date()
        audioKeys.values.removeIf { it.third.before(now) }
        val key = UUID.randomUUID().toString()
        val expires = Date(now.time + URL_HOURS * 3_600_000L)
        audioKeys[key] = Triple(s.slug, e.slug, expires)
        return EpisodeUrlResponse("${url}audio/${enc(s.slug)}/${enc(e.slug)}.mp3?key=$key", expires, false)
    }

    private fun audio(seriesSlug: String, file: String, key: String?): Audio {
        val grant = audioKeys[key ?: ""]
        if (grant == null || grant.third.before(Date()) || "${grant.first}/${grant.second}.mp3" != "$seriesSlug/$file")
            throw ApiError(403, "The episode link is not valid or has expired.")
        return Audio(findEpisode(findSeries(grant.first), grant.second).size.toLong())
    }

    private companion object {
        fun fmt(pattern: String, n: Int) = String.format(Locale.ROOT, pattern, n)
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        fun hash(username: String, password: String) = MessageDigest.getInstance("SHA-256")
            .digest("${username.lowercase()}:$password".toByteArray()).joinToString("") { "%02x".format(it) }
        fun year(d: Date) = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { time = d }.get(Calendar.YEAR)
    }
}
