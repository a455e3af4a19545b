/*
 * Tests the config HTTP server that TytyApplication starts, over real loopback requests with
 * OkHttp. send runs each call on one background thread while pumping the Robolectric main looper,
 * so handlers that post to the main thread can finish. Tests authenticate with the token from
 * Prefs. They check the reply and what the request changed in AppDataStore, AppStateRepository or
 * the started intents. Ids, URLs and share codes carry random UUID parts, so entries left by other
 * tests in the same stores do not collide.
 */
package org.evnenex.tyty.config

import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.evnenex.tyty.MainActivity
import org.evnenex.tyty.PlayerActivity
import org.evnenex.tyty.Prefs
import org.evnenex.tyty.TytyApplication
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.stubs.MaoyanHeatServer
import org.evnenex.tyty.util.FileLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The web config page as the app starts it: TytyApplication.onCreate serves it on 127.0.0.1:34543.
 */
@RunWith(RobolectricTestRunner::class)
class WebConfigServerTest {

    /**
     * A getter, so each test reads its own Robolectric application.
     */
    private val app: TytyApplication get() = RuntimeEnvironment.getApplication() as TytyApplication
    private val client = OkHttpClient()
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Fails with a NullPointerException if no token has been stored.
     */
    private val token: String get() = Prefs(app).getWebToken()!!

    /**
     * The body is read once into a String, and json parses it on each access. json throws if the
     * body is not a JSON object.
     */
    private class Reply(val code: Int, val body: String, val headers: okhttp3.Headers) {
        val json: JsonObject get() = JsonParser.parseString(body).asJsonObject
    }

    /** Sends on another thread while the main looper runs, as on a device. */
    private fun send(request: Request): Reply {
        // The body is read inside use, so the connection is released before the Reply leaves the
        // thread.
        val future = io.submit<Reply> {
            client.newCall(request).execute().use { Reply(it.code, it.body.string(), it.headers) }
        }
        // Runs 10 ms of main-looper time, then sleeps 5 ms, until the call completes.
        while (!future.isDone) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        // Rethrows a failure from the call as an ExecutionException.
        return future.get()
    }

    private fun url(path: String) = "http://127.0.0.1:34543$path"
    private fun get(path: String) = send(Request.Builder().url(url(path)).build())
    private fun post(path: String, json: String) =
        send(Request.Builder().url(url(path)).post(json.toRequestBody("application/json".toMediaType())).build())

    /**
     * A CORS preflight: OPTIONS with only an Origin header.
     */
    private fun options(path: String, origin: String) =
        send(Request.Builder().url(url(path)).method("OPTIONS", null).header("Origin", origin).build())

    /** The cloud189_accounts payload as the README tells a user to make it. */
    private fun encrypt(plain: String, key: String = "YOUR_AES_SECRET_"): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key bytes are cut or zero-padded to 16, so both keys used here give AES-128.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray().copyOf(16), "AES"))
        // Lowercase hex, two digits per byte, so byte 0x0A becomes "0a". Negative bytes still give
        // two digits.
        return cipher.doFinal(plain.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private val repo get() = AppStateRepository.getInstance(app)

    @Test
    fun appStartRunsTheWholeChain() {
        // These are all set up by application start, before any request.
        assertTrue(app.isWebServerRunning)
        assertNotNull(app.localHttpProxyServer)
        assertNotNull(app.webDavSubtitleProxyServer)
        assertNotNull(app.proxyMediaSourceFactory)
        // LibVLC is built off the main thread.
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 s, because LibVLC may still be under construction.
        while (TytyApplication.getLibVLC() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertNotNull(TytyApplication.getLibVLC())
    }

    @Test
    fun tokenPageMainPageAndForbiddenWithoutTheStoredToken() {
        // The first token is made once and stored, so the page and MainActivity show the same one.
        assertEquals(token, AppDataStore.getInstance(app).getString(AppDataStore.Keys.WEB_TOKEN))
        assertEquals(token, Prefs(app).getWebToken())

        val tokenPage = get("/")
        assertEquals(200, tokenPage.code)
        // Without a token the page still answers 200 but lacks the main page's content.
        assertFalse(tokenPage.body.contains("猫眼榜单"))
        val mainPage = get("/?token=$token")
        assertEquals(200, mainPage.code)
        assertTrue(mainPage.body.contains("猫眼榜单"))

        assertEquals(403, get("/?token=wrong").code)
        assertEquals(403, get("/api/logs").code)
        // An unknown path with a valid token is 404, not 403.
        assertEquals(404, get("/nothing?token=$token").code)
        // A wrong token is refused before the body is read.
        assertEquals(403, post("/api/config?token=wrong", """{"search_api":"http://x"}""").code)
    }

    @Test
    fun preflightAnswersAllowedOriginsOnly() {
        val lan = options("/api/config", "http://192.168.1.20:8080")
        assertEquals(200, lan.code)
        // The allowed origin is echoed back, not answered with a wildcard.
        assertEquals("http://192.168.1.20:8080", lan.headers["Access-Control-Allow-Origin"])
        assertEquals(200, options("/api/share", "https://tyty.example").code)
        assertEquals(200, options("/api/share", "http://172.31.0.9").code)
        // The two 172.x origins straddle the top of the private 172.16/12 block: the first is
        // expected to pass, the second to be refused.
        assertEquals(403, options("/api/config", "http://172.32.0.9").code)
        assertEquals(403, options("/api/config", "https://evil.example.com").code)

        // An allowed origin's POST gets the CORS headers too; another origin's gets none.
        val saved = send(
            Request.Builder().url(url("/api/config?token=$token")).header("Origin", "http://localhost:3000")
                .post("""{"plaza_api":"http://127.0.0.1:9"}""".toRequestBody("application/json".toMediaType())).build()
        )
        // The CORS header also comes on the real POST, not only on the preflight.
        assertEquals("http://localhost:3000", saved.headers["Access-Control-Allow-Origin"])
    }

    @Test
    fun configMergesWebDavAccountsByUrl() {
        val url = "http://127.0.0.1:8081/dav-${UUID.randomUUID()}/"
        // The single-object form of "webdav".
        val first = post("/api/config?token=$token", """{"webdav":{"url":"$url","username":"a","password":"p"}}""")
        assertEquals(200, first.code)
        // Keeps the id so the merge can be checked to update in place.
        val id = runBlocking { repo.getAllWebDavAccounts() }.single { it.url == url }.id

        val other = "$url/other"
        // The array form: the first entry has a known URL and updates that account, the second
        // adds one.
        val second = post(
            "/api/config?token=$token",
            """{"webdav":[{"url":"$url","username":"b","display_name":"家"},{"url":"$other"}]}"""
        )
        assertEquals(200, second.code)
        val accounts = runBlocking { repo.getAllWebDavAccounts() }
        val updated = accounts.single { it.url == url }
        // Same URL, same id: the account is updated, not replaced.
        assertEquals(id, updated.id)
        assertEquals("b", updated.username)
        assertEquals("家", updated.displayName)
        // The new URL was added once.
        assertEquals(1, accounts.count { it.url == other })

        val missingUrl = post("/api/config?token=$token", """{"webdav":{"username":"c"}}""")
        // An entry without a url fails the request with 500 and is reported under errors.webdav.
        assertEquals(500, missingUrl.code)
        assertTrue(missingUrl.json.getAsJsonObject("errors").has("webdav"))
    }

    @Test
    fun postedSettingsAreReadByTheirReaders() {
        val store = AppDataStore.getInstance(app)
        try {
            // Values of mixed JSON types: the string "true" counts as a boolean, and 7 as an int.
            val reply = post(
                "/api/config?token=$token",
                """{"debugLogging":true,"casPlayInFamily":"true","brightness":7,"search_api":"http://127.0.0.1:9/s"}"""
            )
            assertEquals(200, reply.code)
            assertTrue(store.getBoolean(AppDataStore.Keys.DEBUG_LOGGING))
            assertTrue(store.getBoolean(AppDataStore.Keys.CAS_PLAY_IN_FAMILY))
            assertEquals(7, store.getInt(AppDataStore.Keys.BRIGHTNESS))
            assertEquals("http://127.0.0.1:9/s", store.getString(AppDataStore.Keys.SEARCH_API))

            // FileLogger follows the switch: its lines now reach the log the page reads.
            val line = "settings-test-${UUID.randomUUID()}"
            val deadline = System.currentTimeMillis() + 5000
            // Logs and rereads for up to 5 s until the line shows up, because the logger may pick
            // up the switch only after a delay.
            while (FileLogger.readLogs()?.contains(line) != true && System.currentTimeMillis() < deadline) {
                FileLogger.i("Test", line)
                Thread.sleep(50)
            }
            // The logs endpoint returns the tail of the same file FileLogger writes.
            assertTrue(get("/api/logs?token=$token&tail=50").body.contains(line))

            val bad = post("/api/config?token=$token", """{"casPlayInFamily":"yes"}""")
            assertEquals(500, bad.code)
            assertTrue(bad.json.getAsJsonObject("errors").has("casPlayInFamily"))
            // A rejected value leaves the previous one in place.
            assertTrue(store.getBoolean(AppDataStore.Keys.CAS_PLAY_IN_FAMILY))
        } finally {
            // Switches both settings off again whatever the outcome, since the store outlives this
            // test.
            post("/api/config?token=$token", """{"debugLogging":false,"casPlayInFamily":false}""")
        }
    }

    /**
     * One account entry: an id plus an appToken object with the session and access keys.
     */
    private fun account(id: String, sessionKey: String) = JsonObject().apply {
        addProperty("id", id)
        add("appToken", JsonObject().apply {
            addProperty("sessionKey", sessionKey)
            addProperty("sessionSecret", "secret-$id")
            addProperty("familySessionKey", "fkey-$id")
            addProperty("familySessionSecret", "fsecret-$id")
            addProperty("accessToken", "access-$id")
        })
    }

    @Test
    fun configDecryptsCloud189AccountsAndMergesThemById() {
        // Random suffixes keep these ids apart from accounts stored by other tests.
        val a = "1330000${UUID.randomUUID().toString().take(4)}"
        val b = "1390000${UUID.randomUUID().toString().take(4)}"
        val first = JsonArray().apply { add(account(a, "k1")) }
        // The encrypted payload goes in as a hex string.
        assertEquals(200, post("/api/config?token=$token", """{"cloud189_accounts":"${encrypt(first.toString())}"}""").code)

        val second = JsonArray().apply { add(account(a, "k2")); add(account(b, "k3")) }
        // Merged by id: a takes the new key k2, and b is added.
        assertEquals(200, post("/api/config?token=$token", """{"cloud189_accounts":"${encrypt(second.toString())}"}""").code)

        val accounts = runBlocking { repo.getAllTYAccounts() }
        assertEquals("k2", accounts.single { it.id == a }.sessionKey)
        // The access token from appToken is stored as well.
        assertEquals("access-$a", accounts.single { it.id == a }.accessToken)
        assertEquals("k3", accounts.single { it.id == b }.sessionKey)
    }

    @Test
    fun configRejectsCloud189AccountsItCannotDecrypt() {
        val id = "1880000${UUID.randomUUID().toString().take(4)}"
        val payload = JsonArray().apply { add(account(id, "k")) }.toString()
        val before = runBlocking { repo.getAllTYAccounts() }

        val wrongKey = post("/api/config?token=$token", """{"cloud189_accounts":"${encrypt(payload, "another-key-16by")}"}""")
        // A payload encrypted with another key fails with 500 under errors.cloud189_accounts.
        assertEquals(500, wrongKey.code)
        assertTrue(wrongKey.json.getAsJsonObject("errors").has("cloud189_accounts"))
        val plain = JsonObject().apply { addProperty("cloud189_accounts", payload) }
        // Plain JSON is refused as well, since it is not the hex that encrypt produces.
        val notHex = post("/api/config?token=$token", plain.toString())
        assertEquals(500, notHex.code)
        // Neither failed request changed the stored accounts.
        assertEquals(before, runBlocking { repo.getAllTYAccounts() })
    }

    @Test
    fun shareAddsAFavoriteAndRefusesDuplicatesAndTheLimit() {
        val code = "share${UUID.randomUUID().toString().take(8)}"
        val added = post("/api/share?token=$token", """{"name":"夜航船","shareCode":"$code","overview":"简介"}""")
        assertEquals(200, added.code)
        val favorite = runBlocking { repo.mediaFavoritesFlow.first() }
            .single { it.hasTyShare() && it.tyShare.shareCode == code }
        assertEquals("夜航船", favorite.name)
        assertEquals("简介", favorite.overview)

        // Each new favorite gets a fresh id, so the duplicate is the same share code.
        val duplicate = post("/api/share?token=$token", """{"name":"又一个","shareCode":"$code"}""")
        // A second favorite with the same share code is refused with 409.
        assertEquals(409, duplicate.code)
        assertTrue(duplicate.json["message"].asString.contains("已存在"))

        val filled = mutableListOf(favorite.id)
        try {
            // Adds favorites until the count reaches MAX_FAVORITES, recording each id for cleanup.
            while (runBlocking { repo.getMediaFavoritesCount() } < AppStateRepository.MAX_FAVORITES) {
                val c = "fill${UUID.randomUUID().toString().take(8)}"
                assertEquals(200, post("/api/share?token=$token", """{"name":"$c","shareCode":"$c"}""").code)
                filled += runBlocking { repo.mediaFavoritesFlow.first() }.single { it.tyShare.shareCode == c }.id
            }
            val full = post("/api/share?token=$token", """{"name":"满","shareCode":"full-$code"}""")
            // At the limit, the next share is refused with 409 and a message about the limit.
            assertEquals(409, full.code)
            assertTrue(full.json["message"].asString.contains("上限"))
        } finally {
            // Removes everything added here, including the first favorite, so other tests see
            // their own counts.
            runBlocking { filled.forEach { repo.removeMediaFavorite(it) } }
        }
    }

    @Test
    fun searchBringsMainActivityForwardUnlessThePlayerIsInFront() {
        val reply = post("/api/search?token=$token", """{"type":"广场","keyword":"山海"}""")
        assertEquals(200, reply.code)
        // A successful search starts MainActivity with the search type and keyword as extras.
        val intent = shadowOf(app).nextStartedActivity
        assertNotNull(intent)
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(true, intent.getBooleanExtra("extra_remote_search", false))
        assertEquals("广场", intent.getStringExtra("extra_search_type"))
        assertEquals("山海", intent.getStringExtra("extra_search_keyword"))

        // A type outside the accepted set gets 400.
        assertEquals(400, post("/api/search?token=$token", """{"type":"别处","keyword":"山海"}""").code)
        PlayerActivity.isPlayerForeground = true
        try {
            // With the player in front, the search gets 409 and no activity starts.
            assertEquals(409, post("/api/search?token=$token", """{"type":"盘搜","keyword":"山海"}""").code)
        } finally {
            // Reset in finally, because the flag is static and would otherwise leak into other
            // tests.
            PlayerActivity.isPlayerForeground = false
        }
        // Neither refused search started an activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun maoyanPassesThroughTheHeatList() {
        MaoyanHeatServer.start()
        val reply = get("/api/maoyan?token=$token&seriesType=1&showDate=2")
        assertEquals(200, reply.code)
        val names = reply.json.getAsJsonObject("dataList").getAsJsonArray("list")
            .map { it.asJsonObject.getAsJsonObject("seriesInfo")["name"].asString }
        assertEquals(listOf("夜航船", "云端密室", "白鹭洲"), names)
    }

    @Test
    fun logsAreMissingUntilACrashIsWritten() {
        FileLogger.getLogFile()?.delete()
        // With no log file, the endpoint answers 404.
        assertEquals(404, get("/api/logs?token=$token").code)

        // The crash handler TytyApplication installed writes even with debugLogging off.
        assertFalse(AppDataStore.getInstance(app).getBoolean(AppDataStore.Keys.DEBUG_LOGGING))
        val crash = "crash-${UUID.randomUUID()}"
        // The uncaught exception reaches the handler on the new thread. join waits until it has
        // been handled.
        Thread { throw IllegalStateException(crash) }.apply { start(); join() }

        val logs = get("/api/logs?token=$token&tail=200")
        assertEquals(200, logs.code)
        assertTrue(logs.body.contains(crash))
        // tail=1 returns exactly one line.
        assertEquals(1, get("/api/logs?token=$token&tail=1").body.lines().size)
    }
}
