/*
 * Plays one media Uri from the launching intent and can step through a playlist passed by the
 * detail page. startPlayback is the single entry point. It releases the previous engine and proxy
 * session, may turn the Uri into a proxy session, builds an engine and binds its Media3 facade to
 * the surface and listeners. It then starts at once or first probes audio decoding when the
 * fallback engine setting is active. Errors and undecodable audio go to switchToVlc, which
 * restarts the same PlaybackSource with fallenBackToVlc set. A main-thread ticker applies the
 * start position, triggers tail skipping and redraws progress. Item ends route through
 * moveOnFromCurrentItem to playEpisode, whose Cloud189 lookups are async and checked against
 * playlistIndex for staleness.
 */
package org.evnenex.tyty

import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Player
import com.google.gson.Gson
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.evnenex.tyty.cloud189.Cloud189PlaybackBridge
import org.evnenex.tyty.cloud189.model.Cloud189ProxySourceInfo
import org.evnenex.tyty.cloud189.model.isCasFile
import org.evnenex.tyty.cloud189.repository.Cloud189Repository
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.player.EngineListener
import org.evnenex.tyty.player.IPlayerEngine
import org.evnenex.tyty.player.PlayerEngineFactory
import org.evnenex.tyty.player.PlayerEngineFactory.EngineType
import org.evnenex.tyty.player.SubtitleSource
import org.evnenex.tyty.player.VlcEngine
import org.evnenex.tyty.proxy.DownloadScheduler
import org.evnenex.tyty.proxy.DownloadStatus
import org.evnenex.tyty.proxy.DownloadTask
import org.evnenex.tyty.proxy.ProxySourceType
import org.evnenex.tyty.util.FileLogger

/**
 * 播放页：各页面以 ACTION_VIEW + 媒体 Uri + extras 启动。
 * - 引擎取自设置 playerEngine（PlayerEngineFactory）；system_vlc_fallback 在系统播放器解不了任何音轨时换成 VLC
 * - 天翼云盘 / WebDAV 地址经 ProxyMediaSourceFactory 走本地代理，换集或退出时移除代理会话
 * - 外挂字幕：本地为 subs / subs.name，其余为 detail_subtitle_url / detail_subtitle_name（WebDAV 经字幕代理带认证头）
 * - 跳过片头片尾；详情页播放列表的上一集 / 下一集，并把播放的集数写回收藏记录
 * 控件绑定在引擎的 Media3 门面 asMedia3Player() 上。
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "PlayerActivity"
        /**
         * Interval of the progress ticker, so the start seek and tail skip react within about half
         * a second.
         */
        private const val PROGRESS_INTERVAL_MS = 500L
        /**
         * Controls hide after this long, and only while playing.
         */
        private const val CONTROLS_HIDE_DELAY_MS = 5_000L

        /** 播放页在前台时为 true（网页配置页的远程搜索据此拒绝打断播放）。 */
        @JvmStatic
        @Volatile
        var isPlayerForeground: Boolean = false
    }

    /** 详情页传来的播放列表条目；fileId 按来源是天翼云盘文件 id、本地路径或现成 URL。 */
    private data class PlaylistItem(
        val fileId: String?,
        val title: String?,
        val record: String?,
        val subtitleFileId: String?,
        val subtitleFileName: String?
    )

    /** 一次播放所需的全部输入；换引擎时据此重建。 */
    private data class PlaybackSource(
        val uri: Uri,
        val title: String,
        val subtitles: List<SubtitleSource>,
        val cloud189ProxySourceInfo: Cloud189ProxySourceInfo?
    )

    private lateinit var surfaceView: SurfaceView
    private lateinit var subtitleSurfaceView: SurfaceView
    private lateinit var tvSubtitle: TextView
    private lateinit var pbBuffering: ProgressBar
    private lateinit var layoutControls: View
    private lateinit var tvTitle: TextView
    private lateinit var sbProgress: SeekBar
    private lateinit var tvPosition: TextView
    private lateinit var btnPlayPause: Button
    private lateinit var btnPrevEpisode: Button
    private lateinit var btnNextEpisode: Button

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Placeholder until onCreate reads the setting.
     */
    private var engineType = EngineType.SYSTEM_VLC_FALLBACK
    /**
     * Once set it is never cleared, so every later episode in this activity also plays on VLC.
     */
    private var fallenBackToVlc = false
    /**
     * player is engine's facade; if the engine offers none, player stays null and every control
     * action becomes a no-op.
     */
    private var engine: IPlayerEngine? = null
    private var player: Player? = null
    private var currentSource: PlaybackSource? = null
    /**
     * Non-null only while a proxy session exists; releasePlayback removes it and downloadCallback
     * compares against it.
     */
    private var proxySessionId: String? = null
    private var sourceType: ProxySourceType? = null
    /**
     * A Basic auth header, or empty when no username was passed.
     */
    private var authHeaders: Map<String, String> = emptyMap()
    /**
     * Tracked because the engine may be built before or after the surface exists; whichever
     * happens second attaches it.
     */
    private var surfaceReady = false

    private var playlist: List<PlaylistItem> = emptyList()
    /**
     * -1 disables episode navigation; otherwise always a valid index into playlist.
     */
    private var playlistIndex = -1
    private var favoriteId: String? = null
    private var skipHeadMs = 0L
    private var skipTailMs = 0L

    /** 起播位置（片头或换引擎前的位置），时长可知后只 seek 一次。 */
    private var startPositionMs = 0L
    /**
     * Reset by each startPlayback so the start seek happens once per engine.
     */
    private var startPositionApplied = false
    /**
     * Blocks a second move-on when both the tail check and STATE_ENDED fire for one item;
     * startPlayback clears it.
     */
    private var movingOn = false

    private val progressTicker = object : Runnable {
        override fun run() {
            onProgressTick()
            // Reposts itself forever; only removeCallbacksAndMessages(null) in onDestroy stops it.
            mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    private val hideControls = Runnable { layoutControls.visibility = View.GONE }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            surfaceReady = true
            // Attaches late when the engine already exists; startPlayback covers the opposite
            // order.
            player?.setVideoSurfaceView(surfaceView)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            surfaceReady = false
            // Detaches before the surface goes away so the player stops drawing into it.
            player?.clearVideoSurfaceView(surfaceView)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            btnPlayPause.setText(if (isPlaying) R.string.player_pause else R.string.player_play)
            // Pause or stop keeps controls up with no timer; playing starts the hide timer.
            if (isPlaying) scheduleHideControls() else showControls(autoHide = false)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            pbBuffering.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            if (playbackState == Player.STATE_ENDED) {
                // Playback end is one of two routes to the next item; the other is the tail check
                // in onProgressTick.
                moveOnFromCurrentItem()
            }
        }
    }

    // 引擎回调可能来自非主线程，统一切回主线程。
    private val engineListener = object : EngineListener {
        override fun onPlayerError(exc: Exception) {
            mainHandler.post { handlePlayerError(exc) }
        }

        override fun onSubtitleTextOutput(text: String?) {
            mainHandler.post {
                tvSubtitle.text = text.orEmpty()
                tvSubtitle.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            }
        }
    }

    // 代理分块下载彻底失败（已重试）时立即提示，不必等顺序读取超时。
    private val downloadCallback = object : DownloadScheduler.DownloadCallback {
        override fun onTaskStatusChanged(task: DownloadTask) {
            // Filtered on the callback's thread, then checked again on the main thread in case the
            // session changed in between.
            if (task.status != DownloadStatus.FAILED || task.sessionId != proxySessionId) return
            mainHandler.post {
                if (task.sessionId == proxySessionId) {
                    Toast.makeText(
                        this@PlayerActivity,
                        getString(R.string.player_play_failed, task.errorMessage.orEmpty()),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        surfaceView = findViewById(R.id.sv_video)
        subtitleSurfaceView = findViewById(R.id.sv_subtitles)
        // VLC 直接渲染模式下字幕画在视频之上的透明层
        subtitleSurfaceView.setZOrderMediaOverlay(true)
        subtitleSurfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
        tvSubtitle = findViewById(R.id.tv_subtitle)
        pbBuffering = findViewById(R.id.pb_buffering)
        layoutControls = findViewById(R.id.layout_controls)
        tvTitle = findViewById(R.id.tv_player_title)
        sbProgress = findViewById(R.id.sb_progress)
        tvPosition = findViewById(R.id.tv_position)
        btnPlayPause = findViewById(R.id.btn_play_pause)
        btnPrevEpisode = findViewById(R.id.btn_prev_episode)
        btnNextEpisode = findViewById(R.id.btn_next_episode)

        val data = intent.data
        if (data == null) {
            Toast.makeText(this, R.string.player_no_source, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The engine choice is read once here, so a settings change takes effect on the next
        // launch.
        engineType = EngineType.fromKey(AppDataStore.getInstance(this).getString(AppDataStore.Keys.PLAYER_ENGINE))
        // Matched by enum name; a missing or unknown name leaves null, so the source is never
        // proxied.
        sourceType = intent.getStringExtra("proxy_source_type")
            ?.let { name -> ProxySourceType.entries.firstOrNull { it.name == name } }
        authHeaders = buildAuthHeaders(intent.getStringExtra("auth_username"), intent.getStringExtra("auth_password"))
        // Negative skip values are clamped to 0, which turns skipping off.
        skipHeadMs = intent.getLongExtra("skip_head_ms", 0L).coerceAtLeast(0L)
        skipTailMs = intent.getLongExtra("skip_tail_ms", 0L).coerceAtLeast(0L)
        favoriteId = intent.getStringExtra("detail_favorite_id")
        // Malformed JSON yields an empty playlist rather than a crash.
        playlist = intent.getStringExtra("detail_playlist_json")
            ?.let { json -> runCatching { Gson().fromJson(json, Array<PlaylistItem>::class.java).toList() }.getOrNull() }
            .orEmpty()
        // An index outside the parsed list becomes -1 and disables navigation.
        playlistIndex = intent.getIntExtra("detail_playlist_index", -1).takeIf { it in playlist.indices } ?: -1

        btnPlayPause.setOnClickListener { togglePlayPause() }
        btnPrevEpisode.setOnClickListener { playEpisode(playlistIndex - 1) }
        btnNextEpisode.setOnClickListener { playEpisode(playlistIndex + 1) }
        // Episode buttons need a valid index and at least two items.
        val hasPlaylist = playlistIndex >= 0 && playlist.size > 1
        btnPrevEpisode.visibility = if (hasPlaylist) View.VISIBLE else View.GONE
        btnNextEpisode.visibility = if (hasPlaylist) View.VISIBLE else View.GONE
        surfaceView.holder.addCallback(surfaceCallback)
        // Registered after the no-data check, and unregistered in onDestroy.
        TytyApplication.instance?.downloadScheduler?.registerCallback(downloadCallback)

        // Malformed JSON gives null, so the proxy gets no Cloud189 refresh context or URL
        // snapshot.
        val cloud189Info = intent.getStringExtra("cloud189_proxy_source_info")?.let { json ->
            runCatching { Gson().fromJson(json, Cloud189ProxySourceInfo::class.java) }.getOrNull()
        }
        // The first item starts at skipHeadMs; onProgressTick applies it once the duration is
        // known.
        startPlayback(
            PlaybackSource(
                uri = data,
                title = intent.getStringExtra("title") ?: data.lastPathSegment.orEmpty(),
                subtitles = readIntentSubtitles(),
                cloud189ProxySourceInfo = cloud189Info
            ),
            startAtMs = skipHeadMs
        )
        mainHandler.post(progressTicker)
    }

    override fun onResume() {
        super.onResume()
        isPlayerForeground = true
    }

    override fun onPause() {
        isPlayerForeground = false
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Only pauses; the engine is kept until onDestroy.
        player?.pause()
    }

    override fun onDestroy() {
        // Drops the ticker, the hide timer and any posted engine callbacks before the engine is
        // released.
        mainHandler.removeCallbacksAndMessages(null)
        TytyApplication.instance?.downloadScheduler?.unregisterCallback(downloadCallback)
        releasePlayback()
        super.onDestroy()
    }

    // ==================== 数据源 ====================

    private fun buildAuthHeaders(username: String?, password: String?): Map<String, String> {
        // A null or empty username sends no header; a null password counts as empty, so user "a"
        // encodes "a:".
        if (username.isNullOrEmpty()) return emptyMap()
        val credentials = "$username:${password.orEmpty()}".toByteArray(Charsets.UTF_8)
        return mapOf("Authorization" to "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP))
    }

    private fun readIntentSubtitles(): List<SubtitleSource> {
        @Suppress("DEPRECATION")
        val localUris = intent.getParcelableArrayExtra("subs")?.mapNotNull { it as? Uri }.orEmpty()
        val localNames = intent.getStringArrayExtra("subs.name")
        // Names pair with URIs by position, and a missing name becomes null; the last argument is
        // true only for the first local subtitle.
        val local = localUris.mapIndexed { index, uri ->
            SubtitleSource(uri, null, null, localNames?.getOrNull(index), index == 0)
        }
        // The detail subtitle, if any, comes after all local ones.
        return local + listOfNotNull(
            buildSubtitle(intent.getStringExtra("detail_subtitle_url"), intent.getStringExtra("detail_subtitle_name"))
        )
    }

    /** WebDAV 字幕需要认证，经字幕代理带上账号的认证头；其余地址直接交给引擎。 */
    private fun buildSubtitle(url: String?, name: String?): SubtitleSource? {
        if (url.isNullOrBlank()) return null
        val subtitleProxy = TytyApplication.instance?.webDavSubtitleProxyServer
        // Only WebDAV sources with a running subtitle proxy get auth headers; any other URL is
        // parsed as is and fetched without them.
        val uri = if (sourceType == ProxySourceType.WEBDAV && subtitleProxy != null) {
            subtitleProxy.createProxyUri(url, name.orEmpty(), authHeaders)
        } else {
            Uri.parse(url)
        }
        return SubtitleSource(uri, null, null, name, true)
    }

    /**
     * 建一个新引擎播放 source。天翼云盘 / WebDAV 地址换成本地代理地址（认证头由代理带给上游），
     * 其他地址原样交给引擎。
     */
    private fun startPlayback(source: PlaybackSource, startAtMs: Long) {
        // Releasing first removes the old proxy session before a new one is created.
        releasePlayback()
        currentSource = source
        startPositionMs = startAtMs
        startPositionApplied = false
        movingOn = false
        tvTitle.text = source.title

        var playbackUri = source.uri
        var engineHeaders = authHeaders
        val type = sourceType
        val proxyFactory = TytyApplication.instance?.proxyMediaSourceFactory
        // With no source type or no proxy factory, the engine gets the original Uri plus
        // authHeaders directly.
        if (type != null && proxyFactory != null) {
            val result = proxyFactory.createMediaSource(
                originalUri = source.uri,
                headers = authHeaders,
                sourceType = type,
                cloud189RefreshContext = source.cloud189ProxySourceInfo?.refreshContext,
                cloud189DownloadUrlSnapshot = source.cloud189ProxySourceInfo?.downloadUrlSnapshot
            )
            // When the factory declines, the original Uri and headers are kept.
            if (result.proxied) {
                proxySessionId = result.sessionId
                playbackUri = result.playbackUri
                engineHeaders = emptyMap()
            }
        }
        FileLogger.i(TAG, "Start playback, engine=$engineType, fallback=$fallenBackToVlc, proxied=${proxySessionId != null}")

        // After fallback VLC is forced regardless of the setting.
        val newEngine = PlayerEngineFactory.create(this, if (fallenBackToVlc) EngineType.VLC else engineType)
        newEngine.addEngineListener(engineListener)
        newEngine.setDataSource(this, playbackUri, null, engineHeaders, source.subtitles)
        // The subtitle surface is shown and handed over only for a VLC engine in direct-rendering
        // mode.
        val vlcDirectRendering = (newEngine as? VlcEngine)?.takeIf { it.isDirectRenderingMode }
        subtitleSurfaceView.visibility = if (vlcDirectRendering != null) View.VISIBLE else View.GONE
        vlcDirectRendering?.attachSubtitleSurface(subtitleSurfaceView)
        engine = newEngine
        player = newEngine.asMedia3Player()?.also { facade ->
            facade.addListener(playerListener)
            // If the surface is not ready yet, surfaceCallback attaches it later.
            if (surfaceReady) facade.setVideoSurfaceView(surfaceView)
        }
        // Shown until the first playback-state callback hides it.
        pbBuffering.visibility = View.VISIBLE
        showControls(autoHide = true)

        // Starts at once unless the fallback mode is set and VLC has not been taken yet.
        if (engineType != EngineType.SYSTEM_VLC_FALLBACK || fallenBackToVlc) {
            beginPlayback(newEngine)
            return
        }
        // 系统播放器先检查音轨能否解码（会读媒体，放到 IO 线程），一条都解不了就换 VLC。
        lifecycleScope.launch {
            val support = withContext(Dispatchers.IO) { newEngine.getAudioTrackDecoderSupport() }
            // Another startPlayback or a release may have replaced the engine while probing; the
            // old result is then dropped.
            if (engine !== newEngine) return@launch
            if (support.hasNoDecodableAudioTracks()) {
                switchToVlc(support.firstUndecodableAudioMime)
            } else {
                beginPlayback(newEngine)
            }
        }
    }

    private fun beginPlayback(target: IPlayerEngine) {
        target.prepare()
        target.play()
    }

    private fun switchToVlc(reason: String?) {
        val source = currentSource ?: return
        FileLogger.i(TAG, "Falling back to VLC, reason=$reason")
        Toast.makeText(this, R.string.player_switch_to_vlc, Toast.LENGTH_SHORT).show()
        // The larger of the current and pending start positions is kept. Failing at 0 with a
        // pending 90000 ms head skip resumes VLC at 90000.
        val position = engine?.currentPosition ?: 0L
        fallenBackToVlc = true
        startPlayback(source, maxOf(position, startPositionMs))
    }

    private fun handlePlayerError(error: Exception) {
        FileLogger.e(TAG, "Playback error", error)
        // Only the first error in fallback mode switches engines; any other error shows a toast
        // and closes the page.
        if (engineType == EngineType.SYSTEM_VLC_FALLBACK && !fallenBackToVlc) {
            switchToVlc(error.message)
            return
        }
        Toast.makeText(this, getString(R.string.player_play_failed, error.message.orEmpty()), Toast.LENGTH_LONG).show()
        finish()
    }

    /** 释放引擎并移除代理会话。 */
    private fun releasePlayback() {
        val facade = player
        if (facade != null) {
            // Exactly one release call is made: through the facade when it exists, else on the
            // engine.
            facade.removeListener(playerListener)
            facade.release()
        } else {
            engine?.release()
        }
        player = null
        engine = null
        // The session is removed even if the engine was never started.
        proxySessionId?.let { TytyApplication.instance?.proxyMediaSourceFactory?.removeSession(it) }
        proxySessionId = null
    }

    // ==================== 片头片尾与选集 ====================

    private fun onProgressTick() {
        val facade = player ?: return
        val position = facade.currentPosition
        // Nothing runs until a positive, known duration exists, so live or still-loading media
        // never seek or skip.
        val duration = facade.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: return

        if (!startPositionApplied) {
            startPositionApplied = true
            // Seeks only forward and inside the item. Start 90000, position 0, duration 1200000
            // seeks; a head skip past the end is ignored. That tick then returns without drawing
            // progress.
            if (startPositionMs in (position + 1) until duration) {
                facade.seekTo(startPositionMs)
            }
            return
        }
        // With duration 1200000 and skipTailMs 60000, moving on starts at position 1140000.
        if (skipTailMs > 0L && !movingOn && position >= duration - skipTailMs) {
            moveOnFromCurrentItem()
        }
        // Multiplied in Long before dividing to avoid overflow. Position 600000 of 1200000 with
        // max 1000 gives 500.
        sbProgress.progress = (position * sbProgress.max / duration).toInt()
        sbProgress.secondaryProgress = (facade.bufferedPosition * sbProgress.max / duration).toInt()
        tvPosition.text = getString(R.string.player_position_format, formatTime(position), formatTime(duration))
    }

    /** 片尾或播放结束：有下一集就播下一集，否则关闭播放页。 */
    private fun moveOnFromCurrentItem() {
        if (movingOn) return
        movingOn = true
        // Moves on only when there is a next item; with no playlist or on the last item the page
        // closes.
        if (playlistIndex >= 0 && playlistIndex + 1 < playlist.size) {
            playEpisode(playlistIndex + 1)
        } else {
            finish()
        }
    }

    private fun playEpisode(index: Int) {
        // Without a playlist, "next" asks for index 0 and gets the end message, while "previous"
        // asks for -2 and gets the start message; media keys reach this even when the buttons are
        // hidden.
        if (playlistIndex < 0 || index !in playlist.indices) {
            Toast.makeText(
                this,
                if (index < 0) R.string.player_playlist_start else R.string.player_playlist_end,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val item = playlist[index]
        val fileId = item.fileId.orEmpty()
        // A blank id shows a toast and leaves the current item and index unchanged.
        if (fileId.isBlank()) {
            Toast.makeText(this, getString(R.string.player_episode_failed, item.title.orEmpty()), Toast.LENGTH_SHORT).show()
            return
        }
        // Set before any async work so Cloud189 callbacks can tell they are stale.
        playlistIndex = index
        // The play record is written when the episode is chosen, before it resolves or plays.
        Cloud189PlaybackBridge.updatePlayRecord(this, favoriteId, item.record)
        val title = item.title.orEmpty()
        when {
            // A Cloud189 account extra wins; otherwise WebDAV treats fileId as a URL, and any
            // other source treats it and the subtitle id as local file paths.
            intent.hasExtra("detail_account_id") -> resolveCloud189Episode(item, fileId, title)
            sourceType == ProxySourceType.WEBDAV -> startPlayback(
                PlaybackSource(Uri.parse(fileId), title, listOfNotNull(buildSubtitle(item.subtitleFileId, item.subtitleFileName)), null),
                skipHeadMs
            )
            else -> {
                // A blank subtitle path means no subtitle.
                val subtitles = item.subtitleFileId?.takeIf { it.isNotBlank() }?.let { path ->
                    listOf(SubtitleSource(Uri.fromFile(File(path)), null, null, item.subtitleFileName, true))
                }.orEmpty()
                startPlayback(PlaybackSource(Uri.fromFile(File(fileId)), title, subtitles, null), skipHeadMs)
            }
        }
    }

    /**
     * 天翼云盘剧集按来源取地址：分享走 fetchShareDownloadInfo，秒传 .cas 走 fetchCasDownloadInfo，
     * 个人 / 家庭云走 fetchDownloadInfo（字幕另取 fetchDownloadUrl）。回调都在主线程。
     */
    private fun resolveCloud189Episode(item: PlaylistItem, fileId: String, title: String) {
        val accountId = intent.getStringExtra("detail_account_id").orEmpty()
        val familyId = intent.getStringExtra("detail_family_id")?.takeIf { it.isNotBlank() }
        // A share id of 0 means not a share.
        val shareId = intent.getLongExtra("detail_share_id", 0L).takeIf { it != 0L }
        val shareMode = intent.getIntExtra("detail_share_mode", 0)
        val accessCode = intent.getStringExtra("detail_access_code").orEmpty()
        val subtitleFileId = item.subtitleFileId?.takeIf { it.isNotBlank() }
        val subtitleFileName = item.subtitleFileName?.takeIf { it.isNotBlank() }
        // Captured so results from an earlier episode request are ignored.
        val requestedIndex = playlistIndex

        // The old video stops while the new address resolves; only the spinner shows meanwhile.
        releasePlayback()
        pbBuffering.visibility = View.VISIBLE
        fun play(info: Cloud189ProxySourceInfo, downloadUrl: String, subtitleUrl: String?, subtitleName: String?) {
            // Ignores results after destroy or when the user has already moved to another episode.
            if (isDestroyed || playlistIndex != requestedIndex) return
            startPlayback(
                PlaybackSource(Uri.parse(downloadUrl), title, listOfNotNull(buildSubtitle(subtitleUrl, subtitleName)), info),
                skipHeadMs
            )
        }
        fun fail(message: String) {
            if (isDestroyed || playlistIndex != requestedIndex) return
            // On failure the current engine is already released, so the page stays without video
            // until another episode is chosen.
            pbBuffering.visibility = View.GONE
            Toast.makeText(this, getString(R.string.player_episode_failed, message), Toast.LENGTH_LONG).show()
        }
        val shareCallback = object : Cloud189PlaybackBridge.ShareDownloadInfoCallback {
            override fun onSuccess(
                downloadUrl: String,
                subtitleDownloadUrl: String?,
                subtitleFileName: String?,
                proxySourceInfo: Cloud189ProxySourceInfo
            ) = play(proxySourceInfo, downloadUrl, subtitleDownloadUrl, subtitleFileName)

            override fun onError(message: String) = fail(message)
        }

        when {
            // A share's .cas is not in the account's own space: its link comes with the share id,
            // as MediaDetailFragment resolves it.
            isCasFile(title, 0L) && shareId != null -> lifecycleScope.launch {
                val repository = Cloud189Repository.getInstance(this@PlayerActivity)
                val account = repository.getAccount(accountId)
                    ?: return@launch fail(getString(R.string.media_detail_account_not_found))
                // Success passes the .cas link on with a null account, so the share id is the only
                // scope given; failure reports the error message.
                repository.getFileDownloadUrl(account, fileId, null, shareId).fold(
                    { casUrl ->
                        Cloud189PlaybackBridge.fetchCasDownloadInfo(
                            this@PlayerActivity, null, casUrl, subtitleFileId, subtitleFileName, null, shareId, shareCallback
                        )
                    },
                    { fail(it.message.orEmpty()) }
                )
            }
            // Two steps: fetch the .cas file's own link, then resolve its content through
            // fetchCasDownloadInfo.
            isCasFile(title, 0L) -> Cloud189PlaybackBridge.fetchDownloadUrl(
                this, accountId, fileId, familyId,
                object : Cloud189PlaybackBridge.DownloadUrlCallback {
                    override fun onSuccess(downloadUrl: String) = Cloud189PlaybackBridge.fetchCasDownloadInfo(
                        this@PlayerActivity, accountId, downloadUrl, subtitleFileId, subtitleFileName,
                        familyId, shareId, shareCallback
                    )

                    override fun onError(message: String) = fail(message)
                }
            )
            // Non-.cas share files resolve in one call, subtitle included.
            shareId != null -> Cloud189PlaybackBridge.fetchShareDownloadInfo(
                this, fileId, title, shareId, shareMode, accessCode, subtitleFileId, subtitleFileName, shareCallback
            )
            else -> Cloud189PlaybackBridge.fetchDownloadInfo(
                this, accountId, fileId, familyId,
                object : Cloud189PlaybackBridge.DownloadInfoCallback {
                    override fun onSuccess(info: Cloud189ProxySourceInfo) {
                        // The video plays from the snapshot's final URL, and info goes along for
                        // proxy refreshes.
                        val finalUrl = info.downloadUrlSnapshot.finalUrl
                        if (subtitleFileId == null) {
                            play(info, finalUrl, null, null)
                            return
                        }
                        // 字幕地址取不到时照常播放视频。
                        Cloud189PlaybackBridge.fetchDownloadUrl(
                            this@PlayerActivity, accountId, subtitleFileId, familyId,
                            object : Cloud189PlaybackBridge.DownloadUrlCallback {
                                override fun onSuccess(downloadUrl: String) =
                                    play(info, finalUrl, downloadUrl, subtitleFileName)

                                // A failed subtitle lookup still plays the video without a
                                // subtitle.
                                override fun onError(message: String) = play(info, finalUrl, null, null)
                            }
                        )
                    }

                    override fun onError(message: String) = fail(message)
                }
            )
        }
    }

    // ==================== 控件 ====================

    private fun togglePlayPause() {
        val facade = player ?: return
        // Toggles through the facade, then restarts the hide timer.
        if (facade.isPlaying) facade.pause() else facade.play()
        showControls(autoHide = true)
    }

    private fun showControls(autoHide: Boolean) {
        layoutControls.visibility = View.VISIBLE
        mainHandler.removeCallbacks(hideControls)
        if (autoHide) scheduleHideControls()
    }

    private fun scheduleHideControls() {
        mainHandler.removeCallbacks(hideControls)
        // While paused or without a player no timer is set, so the controls stay visible.
        if (player?.isPlaying == true) mainHandler.postDelayed(hideControls, CONTROLS_HIDE_DELAY_MS)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Any tap is consumed: it toggles play when controls show and only reveals them
            // otherwise.
            if (layoutControls.visibility == View.VISIBLE) togglePlayPause() else showControls(autoHide = true)
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Read before any handling changes visibility, so a key that reveals the controls is
        // judged as hidden.
        val controlsHidden = layoutControls.visibility != View.VISIBLE
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_SPACE -> togglePlayPause()
            KeyEvent.KEYCODE_MEDIA_PLAY -> player?.play()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> player?.pause()
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_CHANNEL_UP -> playEpisode(playlistIndex + 1)
            KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_CHANNEL_DOWN -> playEpisode(playlistIndex - 1)
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> player?.seekForward()
            KeyEvent.KEYCODE_MEDIA_REWIND -> player?.seekBack()
            // 控件隐藏时：确认键暂停 / 继续，左右键快退 / 快进；控件显示时交给按钮焦点处理。
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (controlsHidden) togglePlayPause() else return super.onKeyDown(keyCode, event)
            KeyEvent.KEYCODE_DPAD_LEFT ->
                if (controlsHidden) player?.seekBack() else return super.onKeyDown(keyCode, event)
            KeyEvent.KEYCODE_DPAD_RIGHT ->
                if (controlsHidden) player?.seekForward() else return super.onKeyDown(keyCode, event)
            else -> return super.onKeyDown(keyCode, event)
        }
        // Every handled key shows the controls and restarts the hide timer; keys passed to super
        // return before reaching this.
        showControls(autoHide = true)
        return true
    }

    private fun formatTime(ms: Long): String {
        // Truncates to whole seconds: 3725000 ms shows 1:02:05 and 65000 ms shows 01:05.
        val totalSeconds = ms / 1000L
        val hours = totalSeconds / 3600L
        val minutes = totalSeconds % 3600L / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }
}
