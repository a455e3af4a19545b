/*
 * Each test drives the proxy through the application's media source factory. It starts an
 * UpstreamServer or the Cloud189 fixture, creates a source and fetches its playback URI with
 * OkHttp. It then checks status, headers and bytes against what the upstream recorded. The session
 * manager is read only to inspect a session's current Cloud189 download snapshot. Each test ends
 * with removeSession, and tearDown stops whichever servers the nullable fields hold.
 */
package org.evnenex.tyty.proxy

import android.app.Application
import android.net.Uri
import java.io.File
import java.net.ServerSocket
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.evnenex.tyty.TytyApplication
import org.evnenex.tyty.cloud189.model.Cloud189RefreshContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's local proxy (started by TytyApplication) in front of a loopback upstream: Range and
 * 416, the block cache on disk, redirects resolved once, and the Cloud189 final-URL refresh.
 */
@RunWith(RobolectricTestRunner::class)
class LocalProxyTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * These are getters rather than vals, so each access reads the current application instance;
     * the !! fails the test if the application has not created the factory or the manager.
     */
    private val factory get() = TytyApplication.instance!!.proxyMediaSourceFactory!!
    private val manager get() = TytyApplication.instance!!.proxySessionManager!!
    private val client = OkHttpClient()
    private var upstream: UpstreamServer? = null
    private var cloud189: Cloud189Fixture? = null

    @After
    fun tearDown() {
        upstream?.stop()
        cloud189?.close()
    }

    @Test
    fun rangeIsServedFromTheDiskBlockCacheAnd416PastTheEnd() {
        val bytes = Random(3).nextBytes(1_500_000)
        val server = UpstreamServer(mapOf("/v.mkv" to bytes), "bob", "pw").also { upstream = it }
        val source = factory.createMediaSource(
            Uri.parse("${server.url}/v.mkv"),
            headers = mapOf("Authorization" to Credentials.basic("bob", "pw")),
            sourceType = ProxySourceType.WEBDAV
        )

        // Block files are named by their zero-padded index under the session's cache directory;
        // block 0 holds bytes 0 to 1048575, as the assertion below checks.
        val block = File(app.cacheDir, "proxy/${source.sessionId}/blocks/00000000.block")
        fun rangeRequest() = get(source.playbackUri, "bytes=100-199").use { response ->
            assertEquals(206, response.code)
            assertEquals("bytes 100-199/1500000", response.header("Content-Range"))
            assertArrayEquals(bytes.copyOfRange(100, 200), response.body.bytes())
        }
        // The first answer learns the length upstream; the second has block 0 fetched to disk.
        rangeRequest()
        rangeRequest()
        // The block file may appear only after the response is sent, so the test polls for up to
        // ten seconds before reading it.
        val deadline = System.currentTimeMillis() + 10_000
        while (!block.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertArrayEquals(bytes.copyOfRange(0, 1_048_576), block.readBytes())
        // The block fetch must ask for exactly the first 1048576 bytes and must carry the
        // Authorization header that was given to createMediaSource.
        assertTrue(server.hitsFor("/v.mkv").any { it.range == "bytes=0-1048575" && it.authorization != null })
        // Now the disk alone answers.
        val upstreamHits = server.hits.size
        rangeRequest()
        assertEquals(upstreamHits, server.hits.size)

        get(source.playbackUri, "bytes=1500000-").use { response ->
            assertEquals(416, response.code)
            assertEquals("bytes */1500000", response.header("Content-Range"))
        }
        factory.removeSession(source.sessionId)
        // Removing the session also deletes its cached blocks on disk.
        assertTrue(!block.exists())
    }

    @Test
    fun aRedirectIsWalkedOnceAndItsTargetReusedForEveryBlock() {
        val bytes = Random(4).nextBytes(2_500_000)
        // 2500000 bytes span three 1 MiB blocks: 0–1048575, 1048576–2097151 and 2097152–2499999.
        val server = UpstreamServer(mapOf("/real.mkv" to bytes), redirects = mapOf("/link.mkv" to "/real.mkv"))
            .also { upstream = it }
        val source = factory.createMediaSource(Uri.parse("${server.url}/link.mkv"), sourceType = ProxySourceType.WEBDAV)

        get(source.playbackUri, null).use { response ->
            assertEquals(200, response.code)
            assertArrayEquals(bytes, response.body.bytes())
        }
        // Only the range probe walks the redirect; the three block downloads go to its target.
        assertEquals(1, server.hitsFor("/link.mkv").size)
        // Four hits: the probe's request after following the redirect, plus one download per
        // block.
        assertEquals(4, server.hitsFor("/real.mkv").size)
        factory.removeSession(source.sessionId)
    }

    @Test
    fun anUpstreamThatIgnoresRangeNeverServesTheFileHeadAsALaterBlock() {
        val bytes = Random(8).nextBytes(1_500_000)
        // With ignoresRange, every upstream GET returns 200 with all 1500000 bytes, whatever Range
        // it asked for.
        val server = UpstreamServer(mapOf("/v.mkv" to bytes), ignoresRange = true).also { upstream = it }
        val source = factory.createMediaSource(Uri.parse("${server.url}/v.mkv"), sourceType = ProxySourceType.WEBDAV)

        // A range in block 1: the upstream's whole-file answers pass through as they are, never
        // cut from a block that holds the file from byte 0.
        repeat(3) {
            get(source.playbackUri, "bytes=1048676-1048775").use { response ->
                assertEquals(200, response.code)
                // The requested range starts at 1048576 + 100, inside block 1, yet the body must
                // equal the whole file on each of the three requests.
                assertArrayEquals(bytes, response.body.bytes())
            }
        }
        factory.removeSession(source.sessionId)
    }

    @Test
    fun cloud189FinalUrlIsRefreshedBeforeItExpiresAndAfterARequestFails() {
        val bytes = Random(5).nextBytes(200_000)
        val fixture = Cloud189Fixture(app, mapOf("ep.mp4" to bytes)).also { cloud189 = it }
        val fileId = fixture.fileIds.getValue("ep.mp4")
        // A fresh download snapshot is taken once; each case below copies it with either a near
        // expiry or a dead URL.
        val snapshot = runBlocking { fixture.repository.getFileDownloadInfo(fixture.account, fileId) }.getOrThrow()
        val context = Cloud189RefreshContext(fixture.owner, fileId)
        // Binding port 0 and closing the socket at once yields a local port with nothing listening
        // on it.
        val closedPort = ServerSocket(0).use { it.localPort }

        listOf(
            // Expires within the 60 s lead: refreshed before the request.
            snapshot.copy(finalUrlExpiresAtMs = System.currentTimeMillis() + 5_000),
            // Unknown expiry, dead host: the request fails, is refreshed and retried once.
            snapshot.copy(finalUrl = "http://127.0.0.1:$closedPort/gone", finalUrlExpiresAtMs = null)
        ).forEach { stale ->
            val source = factory.createMediaSource(
                Uri.parse(stale.finalUrl),
                sourceType = ProxySourceType.CLOUD189,
                cloud189RefreshContext = context,
                cloud189DownloadUrlSnapshot = stale
            )
            get(source.playbackUri, "bytes=10-19").use { response ->
                assertEquals(206, response.code)
                assertArrayEquals(bytes.copyOfRange(10, 20), response.body.bytes())
            }
            // The session's snapshot must now hold a final URL that differs from both the stale
            // one and the original, so a refresh really happened.
            val current = manager.getSession(source.sessionId!!)!!.getCloud189DownloadUrlSnapshotOrNull()!!
            assertNotEquals(stale.finalUrl, current.finalUrl)
            assertNotEquals(snapshot.finalUrl, current.finalUrl)
            factory.removeSession(source.sessionId)
        }
    }

    /**
     * Adds a Range header only when range is non-null; the caller must close the returned
     * Response, which every test does with use.
     */
    private fun get(uri: Uri, range: String?) = client.newCall(
        Request.Builder().url(uri.toString()).apply { range?.let { header("Range", it) } }.build()
    ).execute()
}
