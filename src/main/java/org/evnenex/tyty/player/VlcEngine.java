/*
 * Adapts LibVLC to the IPlayerEngine contract used by the player layer. A data source is stored
 * first, then turned into a VLC Media carrying hardware-decoding options, HTTP header options and
 * subtitle slaves; the MediaPlayer itself is created lazily by prepare() or play(). Video is bound
 * to an attached SurfaceView only while its Surface is valid, and a start requested before then is
 * deferred until a surface callback or attachSurface resumes it. VLC events, surface callbacks and
 * public calls all go through one monitor and update cached state (playback state, playing flag,
 * position, duration, buffered position, video format), which is forwarded to registered listeners
 * only when it changes. release() is terminal: later mutating calls return without effect.
 */
package org.evnenex.tyty.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import org.evnenex.tyty.Prefs;
import org.evnenex.tyty.TytyApplication;
import org.evnenex.tyty.proxy.ProxySession;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public final class VlcEngine implements IPlayerEngine {

    private static final String LOCAL_PROXY_HOST = "127.0.0.1";
    private static final String LOCAL_PROXY_HOST_ALT = "localhost";
    private static final String LOCAL_PROXY_PATH_PREFIX = "/proxy/";

    /**
     * Priority passed to LibVLC with every subtitle slave attached to a Media built here.
     */
    private static final int SUBTITLE_SLAVE_PRIORITY = 4;

    /**
     * Guards every mutable field below; methods whose names end in Locked expect the caller to
     * already hold it. Java monitors are reentrant, so callbacks that hold it can still call
     * public methods such as play() or getDuration() on the same thread.
     */
    private final Object lock = new Object();

    private final Context appContext;
    private final LibVLC libVLC;

    /**
     * Fixed for the engine's lifetime. It chooses the LibVLC video output in the constructor, the
     * per-media decoder options in applyHardwareAccelerationLocked, and whether a separate
     * subtitle view is used.
     */
    private final String hwAccelerationMode;

    /**
     * Created by ensurePlayerLocked and cleared by releasePlayerLocked. While it is null, getters
     * skip native calls and answer from the cached fields.
     */
    @Nullable
    private MediaPlayer mediaPlayer;

    /**
     * Owned by this engine: built by setDataSource or prepare, handed to the player, and released
     * by releaseMediaLocked.
     */
    @Nullable
    private Media currentMedia;

    /**
     * A non-null value counts as one media item and is the precondition for prepare() and play().
     */
    @Nullable
    private Uri dataSourceUri;

    @Nullable
    private String dataSourceMimeType;

    /**
     * Always a private copy of the caller's map, so later changes by the caller do not reach the
     * next Media build.
     */
    @NonNull
    private Map<String, String> dataSourceHeaders = new HashMap<>();

    /**
     * Re-attached as slaves every time a Media is built, so external subtitles survive a media
     * rebuild.
     */
    @NonNull
    private final List<SubtitleSource> subtitleSources = new ArrayList<>();

    /**
     * The view currently chosen for video; when null, playback is allowed to start without any
     * surface.
     */
    @Nullable
    private SurfaceView attachedSurfaceView;

    /**
     * Handed to VLC only in direct rendering mode, and only during a surface bind.
     */
    @Nullable
    private SurfaceView subtitleSurfaceView;

    /**
     * Holder that surfaceCallback is registered on; the callback ignores events from any other
     * holder so a replaced view cannot affect the current one.
     */
    @Nullable
    private SurfaceHolder attachedSurfaceHolder;

    /**
     * A copy-on-write set lets listeners be added or removed without the lock and lets
     * notification loops run while the set changes; adding the same listener twice keeps a single
     * entry.
     */
    private final CopyOnWriteArraySet<EngineListener> engineListeners = new CopyOnWriteArraySet<>();

    @Nullable
    private Media3PlayerBridge media3PlayerBridge;

    /**
     * Holds Player.STATE_* values and is changed only through updatePlaybackStateLocked, so each
     * real change produces exactly one listener notification.
     */
    private int playbackState;
    private boolean playWhenReady;
    private boolean isPlaying;
    private boolean isLoading;
    private boolean released;

    /**
     * Cached positions in milliseconds, used whenever no player exists or a native call throws;
     * durationMs is C.TIME_UNSET while the length is unknown.
     */
    private long currentPositionMs;
    private long durationMs;
    private long bufferedPositionMs;
    private float playbackSpeed;
    /**
     * Kept in the range 0 to 1 and scaled to VLC's 0 to 100 scale whenever it is applied.
     */
    private float volume;

    @Nullable
    private VideoFormat videoFormat;

    @Nullable
    private String selectedAudioTrackId;

    @Nullable
    private String selectedSubtitleTrackId;

    @Nullable
    private String selectedVideoTrackId;

    /**
     * Set when play() is asked for while an attached view has no valid surface; surfaceCreated or
     * attachSurface consumes it and starts playback.
     */
    private boolean pendingStartAfterSurface;
    /**
     * Ensures onRenderedFirstFrame fires once per start; cleared on stop, surface loss and reset
     * so the next picture reports it again.
     */
    private boolean firstFrameRendered;
    /**
     * Last known validity of the attached holder's Surface; recomputed on every surface event and
     * registration.
     */
    private boolean surfaceValid;
    private boolean handleAudioBecomingNoisy;

    /**
     * Runs on the thread that owns the SurfaceView. Every branch checks the holder's identity
     * first, so callbacks from a holder that was swapped out are dropped.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            synchronized (lock) {
                if (released || attachedSurfaceView == null || attachedSurfaceHolder != holder) {
                    return;
                }
                surfaceValid = isSurfaceValidLocked();
                if (surfaceValid && mediaPlayer != null) {
                    bindSurfaceLocked(mediaPlayer);
                    // Resumes a start that play() deferred for lack of a surface; play() re-enters
                    // the lock this callback already holds.
                    if (pendingStartAfterSurface && playWhenReady && hasSurfaceAvailableLocked()) {
                        pendingStartAfterSurface = false;
                        play();
                    }
                }
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            synchronized (lock) {
                if (released || attachedSurfaceView == null || attachedSurfaceHolder != holder) {
                    return;
                }
                surfaceValid = isSurfaceValidLocked();
                if (surfaceValid && mediaPlayer != null) {
                    try {
                        IVLCVout vlcVout = mediaPlayer.getVLCVout();
                        // A format or size change on an already bound surface only resizes VLC's
                        // window; if the views are not attached yet, for example because the first
                        // bind failed, a full bind is attempted instead.
                        if (vlcVout.areViewsAttached()) {
                            updateWindowSizeLocked(vlcVout, width, height);
                        } else {
                            bindSurfaceLocked(mediaPlayer);
                        }
                    } catch (RuntimeException ignored) {
                        // native 层可能在释放过程中被瞬时访问
                    }
                }
            }
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            synchronized (lock) {
                if (attachedSurfaceHolder != holder) {
                    return;
                }
                // Losing the surface also drops a deferred start, while playWhenReady keeps its
                // value; a later play() call or attachSurface has to request the start again.
                surfaceValid = false;
                firstFrameRendered = false;
                pendingStartAfterSurface = false;
            }
        }
    };

    private final IVLCVout.Callback voutCallback = new IVLCVout.Callback() {
        @Override
        public void onSurfacesCreated(IVLCVout vout) {
            synchronized (lock) {
                if (released) {
                    return;
                }
            }
        }

        @Override
        public void onSurfacesDestroyed(IVLCVout vout) {
            synchronized (lock) {
                if (released) {
                    return;
                }
                // Lets the next video layout report a first frame again after VLC loses its output
                // surfaces.
                firstFrameRendered = false;
            }
        }
    };

    /**
     * Called by VLC when the decoded video layout is known. The visible size wins over the full
     * buffer size, so a 1920x1088 buffer with a 1920x1080 visible area is reported as 1920x1080; a
     * sample aspect ratio of 4:3 gives a pixel ratio of about 1.333, and a missing ratio gives
     * 1.0.
     */
    private final IVLCVout.OnNewVideoLayoutListener onNewVideoLayoutListener = (vout, width, height, visibleWidth, visibleHeight, sarNum, sarDen) -> {
        synchronized (lock) {
            if (released) {
                return;
            }
            int finalWidth = visibleWidth > 0 ? visibleWidth : width;
            int finalHeight = visibleHeight > 0 ? visibleHeight : height;
            if (finalWidth > 0 && finalHeight > 0) {
                float pixelWidthHeightRatio = sarNum > 0 && sarDen > 0 ? (float) sarNum / sarDen : 1.0f;
                updateVideoFormatLocked(finalWidth, finalHeight, pixelWidthHeightRatio);
                // The first valid layout counts as the first rendered frame, in addition to the
                // Playing and Vout events that can also report it.
                if (!firstFrameRendered) {
                    firstFrameRendered = true;
                    notifyRenderedFirstFrame();
                }
            }
        }
    };

    /**
     * Keeps only the application context. Before obtaining LibVLC, the hardware mode is read from
     * preferences, defaulting to auto, and mapped to a video output setting.
     */
    public VlcEngine(@NonNull Context context) {
        this.appContext = Objects.requireNonNull(context, "context == null").getApplicationContext();

        Prefs prefs = new Prefs(appContext);
        String configuredHwMode = prefs.vlcHwAcceleration;
        hwAccelerationMode = configuredHwMode != null ? configuredHwMode : "auto";
        String resolvedLibVout = TytyApplication.resolveLibVoutForHwAccelerationMode(hwAccelerationMode);
        this.libVLC = TytyApplication.requireLibVLC(appContext, resolvedLibVout);

        this.playbackState = Player.STATE_IDLE;
        this.currentPositionMs = 0L;
        // Duration is unknown until VLC reports a length; speed and volume start at normal values
        // and are pushed to each new player.
        this.durationMs = C.TIME_UNSET;
        this.bufferedPositionMs = 0L;
        this.playbackSpeed = 1.0f;
        this.volume = 1.0f;
    }

    /**
     * 硬解模式为 auto/full 时使用直接渲染模式。
     */
    public boolean isDirectRenderingMode() {
        // Read by bindSurfaceLocked to decide whether the separate subtitle view is handed to VLC.
        return "auto".equals(hwAccelerationMode)
                || "full".equals(hwAccelerationMode);
    }

    @Override
    public void setDataSource(@NonNull Context context,
                              @NonNull Uri uri,
                              @Nullable String mimeType,
                              @Nullable Map<String, String> headers,
                              @Nullable List<SubtitleSource> subtitles) {
        // Replaces the whole source. The previous player and media are released and a new Media is
        // built at once, but no player exists until prepare() or play(); playWhenReady keeps its
        // earlier value.
        Objects.requireNonNull(context, "context == null");
        Objects.requireNonNull(uri, "uri == null");

        synchronized (lock) {
            if (released) {
                return;
            }

            dataSourceUri = uri;
            dataSourceMimeType = mimeType;
            // The caller's headers are copied, and a null map becomes an empty one.
            dataSourceHeaders = headers == null ? new HashMap<>() : new HashMap<>(headers);
            subtitleSources.clear();
            if (subtitles != null && !subtitles.isEmpty()) {
                subtitleSources.addAll(subtitles);
            }

            clearTrackSelectionLocked();
            // Listeners hear that playback stopped before the cached state is reset.
            updatePlaybackStateLocked(Player.STATE_IDLE, false);
            updateIsPlayingLocked(false);
            resetPlaybackMetadataLocked();
            // The player is released before the media it was playing, and both before the new
            // Media is built, so only one native media object is held at a time.
            releasePlayerLocked();
            releaseMediaLocked();

            currentMedia = buildMediaLocked(uri);
        }
    }

    @Override
    public void prepare() {
        synchronized (lock) {
            if (released) {
                return;
            }

            // Without a source, listeners get an error and the state falls back to IDLE.
            if (dataSourceUri == null) {
                handlePlayerErrorLocked(new IllegalStateException("No data source set"));
                return;
            }

            // Rebuilds the media after a stop() left the player intact, or when an earlier build
            // produced nothing.
            if (currentMedia == null) {
                currentMedia = buildMediaLocked(dataSourceUri);
            }

            if (currentMedia == null) {
                handlePlayerErrorLocked(new IllegalStateException("Unable to create VLC media"));
                return;
            }

            ensurePlayerLocked();
            updatePlaybackStateLocked(Player.STATE_READY, false);

            if (playWhenReady) {
                play();
            }
        }
    }

    @Override
    public void release() {
        // Terminal: the flag makes every later mutating call return early. The player is released
        // before its media, and listeners are dropped last, so nothing is notified afterwards.
        synchronized (lock) {
            if (released) {
                return;
            }

            released = true;
            playWhenReady = false;
            pendingStartAfterSurface = false;
            handleAudioBecomingNoisy = false;

            unregisterSurfaceCallbackLocked();
            releasePlayerLocked();
            releaseMediaLocked();
            clearTrackSelectionLocked();
            resetPlaybackMetadataLocked();
            attachedSurfaceView = null;
            subtitleSurfaceView = null;
            engineListeners.clear();
            media3PlayerBridge = null;
        }
    }

    @Override
    public void play() {
        synchronized (lock) {
            if (released) {
                return;
            }

            playWhenReady = true;

            if (dataSourceUri == null) {
                handlePlayerErrorLocked(new IllegalStateException("No data source set"));
                return;
            }

            ensurePlayerLocked();
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer == null) {
                return;
            }

            // A view is attached but its surface is not ready: the state becomes BUFFERING with
            // loading set, and the start waits for surfaceCreated or attachSurface.
            if (!hasSurfaceAvailableLocked()) {
                pendingStartAfterSurface = true;
                updatePlaybackStateLocked(Player.STATE_BUFFERING, true);
                updateIsPlayingLocked(false);
                return;
            }

            pendingStartAfterSurface = false;
            try {
                // BUFFERING and isPlaying=true are announced before the native call; VLC's Playing
                // event later moves the state to READY. If play throws, isPlaying is rolled back
                // and the error path sets IDLE.
                updatePlaybackStateLocked(Player.STATE_BUFFERING, true);
                updateIsPlayingLocked(true);
                currentPlayer.play();
            } catch (RuntimeException error) {
                updateIsPlayingLocked(false);
                handlePlayerErrorLocked(error);
            }
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            if (released) {
                return;
            }

            playWhenReady = false;
            pendingStartAfterSurface = false;

            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer == null) {
                updateIsPlayingLocked(false);
                return;
            }

            try {
                currentPlayer.pause();
                // If no player exists, only isPlaying is reset and the playback state is left as
                // it was.
                currentPositionMs = safeGetCurrentPositionLocked();
                updatePlaybackStateLocked(Player.STATE_READY, false);
                updateIsPlayingLocked(false);
            } catch (RuntimeException error) {
                handlePlayerErrorLocked(error);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (released) {
                return;
            }

            playWhenReady = false;
            pendingStartAfterSurface = false;

            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                try {
                    currentPlayer.stop();
                } catch (RuntimeException ignored) {
                    // stop 可能在底层已释放后触发
                }
            }

            currentPositionMs = 0L;
            bufferedPositionMs = 0L;
            firstFrameRendered = false;

            updatePlaybackStateLocked(Player.STATE_IDLE, false);
            updateIsPlayingLocked(false);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (lock) {
            if (released) {
                return;
            }

            this.playWhenReady = playWhenReady;
            if (playWhenReady) {
                play();
            } else {
                pause();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        synchronized (lock) {
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                try {
                    isPlaying = currentPlayer.isPlaying();
                } catch (RuntimeException ignored) {
                    // 保留最近一次内部状态
                }
            }
            return isPlaying;
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        synchronized (lock) {
            return playWhenReady;
        }
    }

    @Override
    public void seekTo(long positionMs) {
        synchronized (lock) {
            if (released) {
                return;
            }

            long clampedPositionMs = Math.max(0L, clampToDurationLocked(positionMs));
            currentPositionMs = clampedPositionMs;

            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer == null) {
                return;
            }

            try {
                currentPlayer.setTime(clampedPositionMs);
            } catch (RuntimeException error) {
                handlePlayerErrorLocked(error);
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        // Negative native times are reported as 0, and the cache is refreshed on every call.
        synchronized (lock) {
            currentPositionMs = Math.max(0L, safeGetCurrentPositionLocked());
            return currentPositionMs;
        }
    }

    @Override
    public long getDuration() {
        synchronized (lock) {
            durationMs = safeGetDurationLocked();
            return durationMs;
        }
    }

    @Override
    public long getBufferedPosition() {
        synchronized (lock) {
            long position = Math.max(0L, safeGetCurrentPositionLocked());
            currentPositionMs = position;

            long proxyBufferedPosition = resolveProxyBufferedPositionLocked(position);
            if (proxyBufferedPosition != C.TIME_UNSET) {
                return Math.max(position, proxyBufferedPosition);
            }

            long estimatedBufferedPosition = estimateVlcBufferedPositionLocked(position);
            if (estimatedBufferedPosition != C.TIME_UNSET) {
                return Math.max(position, estimatedBufferedPosition);
            }

            return Math.max(position, bufferedPositionMs);
        }
    }

    /**
     * Returns C.TIME_UNSET only for URIs that are not local proxy URIs. For a proxy URI, any
     * missing piece (session id, application, session, duration, content length, cached range)
     * yields the current position, so the VLC estimate is not tried. Example: a duration of 100000
     * ms and 10,000,000 bytes put position 30000 at offset 3,000,000; a contiguous end at
     * 4,999,999 maps back to 50000 ms.
     */
    private long resolveProxyBufferedPositionLocked(long currentPositionMs) {
        if (!isLocalProxyUri(dataSourceUri)) {
            return C.TIME_UNSET;
        }

        String sessionId = extractProxySessionId(dataSourceUri);
        if (sessionId == null) {
            return currentPositionMs;
        }

        TytyApplication application = TytyApplication.getInstance();
        if (application == null || application.getProxySessionManager() == null) {
            return currentPositionMs;
        }

        ProxySession session = application.getProxySessionManager().getSession(sessionId);
        if (session == null) {
            return currentPositionMs;
        }

        long durationMs = safeGetDurationLocked();
        long contentLength = session.getContentLength();
        // Both values are needed to convert between time and bytes proportionally; a length of
        // zero or less makes the conversion meaningless.
        if (durationMs <= 0 || durationMs == C.TIME_UNSET || contentLength <= 0) {
            return currentPositionMs;
        }

        long currentOffset = positionMsToContentOffset(currentPositionMs, durationMs, contentLength);
        Long contiguousEnd = session.getContiguousCachedEndOffset(currentOffset);
        if (contiguousEnd == null) {
            return currentPositionMs;
        }

        // The cached end offset is inclusive, so one is added before converting back to a time.
        return Math.max(currentPositionMs,
                contentOffsetToPositionMs(contiguousEnd + 1L, durationMs, contentLength));
    }

    /**
     * Treats bytes as proportional to time. Bytes read from the input but not yet demuxed are
     * scaled by how many milliseconds the demuxed bytes covered. Example: position 20000 ms,
     * readBytes 3,000,000 and demuxReadBytes 2,000,000 leave 1,000,000 bytes ahead, worth 20000 *
     * 1,000,000 / 2,000,000 = 10000 ms, giving 30000 ms before clamping to the duration.
     */
    private long estimateVlcBufferedPositionLocked(long currentPositionMs) {
        MediaPlayer currentPlayer = mediaPlayer;
        if (currentPlayer == null) {
            return C.TIME_UNSET;
        }

        try {
            IMedia media = currentPlayer.getMedia();
            if (media == null) {
                return C.TIME_UNSET;
            }

            IMedia.Stats stats = media.getStats();
            if (stats == null) {
                return C.TIME_UNSET;
            }

            int readBytes = stats.readBytes;
            int demuxReadBytes = stats.demuxReadBytes;
            // No statistics yet, or counters that have not started, give no estimate and pass
            // control to the cached fallback.
            if (readBytes <= 0 || demuxReadBytes <= 0) {
                return C.TIME_UNSET;
            }

            int bufferedBytes = readBytes - demuxReadBytes;
            if (bufferedBytes <= 0) {
                return currentPositionMs;
            }

            // At position 0 there is no bytes-per-millisecond rate to scale with, so no estimate
            // is made.
            if (currentPositionMs <= 0) {
                return C.TIME_UNSET;
            }

            long bufferedMs = (currentPositionMs * bufferedBytes) / demuxReadBytes;
            return clampToDurationLocked(currentPositionMs + bufferedMs);
        } catch (RuntimeException ignored) {
            return C.TIME_UNSET;
        }
    }

    private boolean isLocalProxyUri(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        if (scheme == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
            return false;
        }

        String host = uri.getHost();
        if (host == null || (!LOCAL_PROXY_HOST.equals(host) && !LOCAL_PROXY_HOST_ALT.equalsIgnoreCase(host))) {
            return false;
        }

        String path = uri.getPath();
        return path != null && path.startsWith(LOCAL_PROXY_PATH_PREFIX);
    }

    /**
     * The session id is the first path segment after /proxy/: /proxy/abc123/video.mp4 gives
     * abc123, and /proxy/ or a blank segment gives null.
     */
    @Nullable
    private String extractProxySessionId(@Nullable Uri uri) {
        if (!isLocalProxyUri(uri)) {
            return null;
        }

        String path = uri.getPath();
        if (path == null) {
            return null;
        }

        String remainder = path.substring(LOCAL_PROXY_PATH_PREFIX.length());
        int firstSlash = remainder.indexOf('/');
        String sessionId = firstSlash >= 0 ? remainder.substring(0, firstSlash) : remainder;
        sessionId = sessionId.trim();
        return sessionId.isEmpty() ? null : sessionId;
    }

    /**
     * Maps a time to a byte offset proportionally, clamped to [0, contentLength - 1]. Example:
     * 45000 of 90000 ms over 1,000,000 bytes gives 500,000; any time at or past the duration gives
     * the last byte.
     */
    private long positionMsToContentOffset(long positionMs, long durationMs, long contentLength) {
        if (durationMs <= 0 || contentLength <= 0) {
            return 0L;
        }
        if (positionMs <= 0) {
            return 0L;
        }
        if (positionMs >= durationMs) {
            return contentLength - 1L;
        }

        long rawOffset = (positionMs * contentLength) / durationMs;
        return Math.max(0L, Math.min(contentLength - 1L, rawOffset));
    }

    /**
     * Inverse of the previous mapping: offsets at or past the content length give the full
     * duration, and non-positive offsets give 0. Invalid inputs give C.TIME_UNSET, although the
     * caller has already excluded them.
     */
    private long contentOffsetToPositionMs(long contentOffset, long durationMs, long contentLength) {
        if (durationMs <= 0 || contentLength <= 0) {
            return C.TIME_UNSET;
        }
        if (contentOffset <= 0) {
            return 0L;
        }
        if (contentOffset >= contentLength) {
            return durationMs;
        }

        long rawPositionMs = (contentOffset * durationMs) / contentLength;
        return clampToDurationLocked(rawPositionMs);
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        synchronized (lock) {
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                try {
                    return currentPlayer.isSeekable();
                } catch (RuntimeException ignored) {
                    // 回退到当前数据源状态
                }
            }
            return dataSourceUri != null;
        }
    }

    @Override
    public int getPlaybackState() {
        synchronized (lock) {
            return playbackState;
        }
    }

    @Override
    public boolean isLoading() {
        synchronized (lock) {
            return isLoading;
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        synchronized (lock) {
            if (released) {
                return;
            }

            playbackSpeed = sanitizePlaybackSpeed(speed);
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                try {
                    currentPlayer.setRate(playbackSpeed);
                } catch (RuntimeException ignored) {
                    // 某些短时状态下通过缓存值延迟应用
                }
            }
        }
    }

    @Override
    public float getPlaybackSpeed() {
        synchronized (lock) {
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                try {
                    playbackSpeed = sanitizePlaybackSpeed(currentPlayer.getRate());
                } catch (RuntimeException ignored) {
                    // 保留最近一次内部状态
                }
            }
            return playbackSpeed;
        }
    }

    @Override
    public void setVolume(float volume) {
        synchronized (lock) {
            if (released) {
                return;
            }

            this.volume = clampVolume(volume);
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                try {
                    currentPlayer.setVolume(Math.round(this.volume * 100f));
                } catch (RuntimeException ignored) {
                    // 若底层已释放则保留缓存值
                }
            }
        }
    }

    @Override
    public int getAudioSessionId() {
        // VLC 不提供 Android 音频会话 id
        return 0;
    }

    @Override
    public List<TrackInfo> getAudioTracks() {
        synchronized (lock) {
            List<TrackInfo> tracks = new ArrayList<>();
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer == null) {
                return tracks;
            }

            MediaPlayer.TrackDescription[] trackDescriptions;
            try {
                trackDescriptions = currentPlayer.getAudioTracks();
                int activeTrackId = currentPlayer.getAudioTrack();
                selectedAudioTrackId = activeTrackId >= 0 ? String.valueOf(activeTrackId) : null;
            } catch (RuntimeException ignored) {
                return tracks;
            }

            if (trackDescriptions == null) {
                return tracks;
            }

            for (int i = 0; i < trackDescriptions.length; i++) {
                MediaPlayer.TrackDescription description = trackDescriptions[i];
                if (description == null) {
                    continue;
                }

                String trackId = String.valueOf(description.id);
                String label = description.name != null && !description.name.trim().isEmpty()
                        ? description.name
                        : "Audio " + (i + 1);
                tracks.add(new TrackInfo(trackId, null, label, null, C.TRACK_TYPE_AUDIO));
            }
            return tracks;
        }
    }

    @Override
    public List<TrackInfo> getSubtitleTracks() {
        synchronized (lock) {
            List<TrackInfo> tracks = new ArrayList<>();
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer == null) {
                return tracks;
            }

            MediaPlayer.TrackDescription[] trackDescriptions;
            try {
                trackDescriptions = currentPlayer.getSpuTracks();
                int activeTrackId = currentPlayer.getSpuTrack();
                selectedSubtitleTrackId = activeTrackId >= 0 ? String.valueOf(activeTrackId) : null;
            } catch (RuntimeException ignored) {
                return tracks;
            }

            if (trackDescriptions == null) {
                return tracks;
            }

            for (int i = 0; i < trackDescriptions.length; i++) {
                MediaPlayer.TrackDescription description = trackDescriptions[i];
                if (description == null || description.id < 0) {
                    continue;
                }

                String trackId = String.valueOf(description.id);
                String label = description.name != null && !description.name.trim().isEmpty()
                        ? description.name
                        : "Subtitle " + (i + 1);
                tracks.add(new TrackInfo(trackId, null, label, null, C.TRACK_TYPE_TEXT));
            }
            return tracks;
        }
    }

    @Override
    public List<TrackInfo> getVideoTracks() {
        synchronized (lock) {
            List<TrackInfo> tracks = new ArrayList<>();
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer == null) {
                return tracks;
            }

            MediaPlayer.TrackDescription[] trackDescriptions;
            try {
                trackDescriptions = currentPlayer.getVideoTracks();
                int activeTrackId = currentPlayer.getVideoTrack();
                selectedVideoTrackId = activeTrackId >= 0 ? String.valueOf(activeTrackId) : null;
            } catch (RuntimeException ignored) {
                return tracks;
            }

            if (trackDescriptions == null) {
                return tracks;
            }

            for (int i = 0; i < trackDescriptions.length; i++) {
                MediaPlayer.TrackDescription description = trackDescriptions[i];
                if (description == null || description.id < 0) {
                    continue;
                }

                String trackId = String.valueOf(description.id);
                String label = description.name != null && !description.name.trim().isEmpty()
                        ? description.name
                        : "Video " + (i + 1);
                tracks.add(new TrackInfo(trackId, null, label, null, C.TRACK_TYPE_VIDEO));
            }
            return tracks;
        }
    }

    @Override
    public void selectAudioTrack(@NonNull String trackId) {
        Objects.requireNonNull(trackId, "trackId == null");

        synchronized (lock) {
            if (released) {
                return;
            }

            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer == null) {
                return;
            }

            try {
                int parsedTrackId = Integer.parseInt(trackId);
                boolean selected = currentPlayer.setAudioTrack(parsedTrackId);
                if (selected) {
                    selectedAudioTrackId = trackId;
                }
            } catch (RuntimeException ignored) {
                // 无效 id 或控件已释放状态
            }
        }
    }

    @Override
    public void selectSubtitleTrack(@NonNull String trackId) {
        Objects.requireNonNull(trackId, "trackId == null");

        synchronized (lock) {
            if (released) {
                return;
            }

            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer == null) {
                return;
            }

            try {
                int parsedTrackId = Integer.parseInt(trackId);
                boolean selected = currentPlayer.setSpuTrack(parsedTrackId);
                if (selected) {
                    selectedSubtitleTrackId = trackId;
                }
            } catch (RuntimeException ignored) {
                // 无效 id 或控件已释放状态
            }
        }
    }

    @Override
    public void disableSubtitles() {
        synchronized (lock) {
            selectedSubtitleTrackId = null;
            if (released) {
                notifySubtitleTextOutput(null);
                return;
            }

            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer == null) {
                notifySubtitleTextOutput(null);
                return;
            }

            try {
                // 清除字幕轨道选择
                currentPlayer.setSpuTrack(-1);
            } catch (RuntimeException ignored) {
                // 字幕禁用失败时仅清理应用态
            }

            notifySubtitleTextOutput(null);
        }
    }

    @Override
    @Nullable
    public String getSelectedAudioTrackId() {
        synchronized (lock) {
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                try {
                    int activeTrackId = currentPlayer.getAudioTrack();
                    selectedAudioTrackId = activeTrackId >= 0 ? String.valueOf(activeTrackId) : null;
                } catch (RuntimeException ignored) {
                    return selectedAudioTrackId;
                }
            }
            return selectedAudioTrackId;
        }
    }

    @Override
    @Nullable
    public String getSelectedSubtitleTrackId() {
        synchronized (lock) {
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                try {
                    int activeTrackId = currentPlayer.getSpuTrack();
                    selectedSubtitleTrackId = activeTrackId >= 0 ? String.valueOf(activeTrackId) : null;
                } catch (RuntimeException ignored) {
                    // 保留最近一次选中字幕轨道 id
                }
            }
            return selectedSubtitleTrackId;
        }
    }

    @Override
    @Nullable
    public String getSelectedVideoTrackId() {
        synchronized (lock) {
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                try {
                    int activeTrackId = currentPlayer.getVideoTrack();
                    selectedVideoTrackId = activeTrackId >= 0 ? String.valueOf(activeTrackId) : null;
                } catch (RuntimeException ignored) {
                    // 保留最近一次选中视频轨道 id
                }
            }
            return selectedVideoTrackId;
        }
    }

    @Override
    @Nullable
    public VideoFormat getVideoFormat() {
        synchronized (lock) {
            return videoFormat;
        }
    }

    @Override
    @NonNull
    public AudioTrackDecoderSupportResult getAudioTrackDecoderSupport() {
        synchronized (lock) {
            List<TrackInfo> tracks = getAudioTracks();
            int total = tracks.size();
            return new AudioTrackDecoderSupportResult(
                    total,
                    total,
                    total,
                    null,
                    null,
                    null);
        }
    }

    @Override
    public void addEngineListener(@NonNull EngineListener listener) {
        engineListeners.add(Objects.requireNonNull(listener, "listener == null"));
    }

    @Override
    public void removeEngineListener(@NonNull EngineListener listener) {
        engineListeners.remove(Objects.requireNonNull(listener, "listener == null"));
    }

    @Override
    public void attachSurface(@NonNull SurfaceView surfaceView) {
        Objects.requireNonNull(surfaceView, "surfaceView == null");

        synchronized (lock) {
            if (released) {
                return;
            }

            if (attachedSurfaceView != surfaceView) {
                unregisterSurfaceCallbackLocked();
                attachedSurfaceView = surfaceView;
                registerSurfaceCallbackLocked(surfaceView);
            } else if (attachedSurfaceHolder == null) {
                registerSurfaceCallbackLocked(surfaceView);
            } else {
                surfaceValid = isSurfaceValidLocked();
            }

            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                if (surfaceValid) {
                    bindSurfaceLocked(currentPlayer);
                }

                if (pendingStartAfterSurface && playWhenReady && hasSurfaceAvailableLocked()) {
                    pendingStartAfterSurface = false;
                    play();
                }
            }
        }
    }

    /**
     * Rebinds because VLC takes the subtitle view only during bindSurfaceLocked, before
     * attachViews. Passing null clears the stored view, and the next bind leaves VLC's subtitle
     * view unset. This call is allowed even after release.
     */
    public void attachSubtitleSurface(@Nullable SurfaceView subtitleSurface) {
        synchronized (lock) {
            this.subtitleSurfaceView = subtitleSurface;
            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null && surfaceValid && attachedSurfaceView != null) {
                bindSurfaceLocked(currentPlayer);
            }
        }
    }

    @Override
    public void detachSurface() {
        synchronized (lock) {
            unregisterSurfaceCallbackLocked();
            attachedSurfaceView = null;
            pendingStartAfterSurface = false;

            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer == null) {
                return;
            }

            try {
                IVLCVout vlcVout = currentPlayer.getVLCVout();
                vlcVout.removeCallback(voutCallback);
                if (vlcVout.areViewsAttached()) {
                    vlcVout.detachViews();
                }
            } catch (RuntimeException ignored) {
                // 解绑时 native 层可能已释放
            }
        }
    }

    @NonNull
    @Override
    public Player asMedia3Player() {
        synchronized (lock) {
            if (media3PlayerBridge == null) {
                media3PlayerBridge = new Media3PlayerBridge(this);
            }
            return media3PlayerBridge;
        }
    }

    @Override
    public void setHandleAudioBecomingNoisy(boolean handle) {
        synchronized (lock) {
            handleAudioBecomingNoisy = handle;
        }
    }

    @Override
    public void clearMediaItems() {
        synchronized (lock) {
            if (released) {
                return;
            }

            playWhenReady = false;
            handleAudioBecomingNoisy = false;
            dataSourceUri = null;
            dataSourceMimeType = null;
            dataSourceHeaders.clear();
            subtitleSources.clear();
            clearTrackSelectionLocked();
            // Listeners hear that playback stopped before the cached state is reset.
            updatePlaybackStateLocked(Player.STATE_IDLE, false);
            updateIsPlayingLocked(false);
            releasePlayerLocked();
            releaseMediaLocked();
            resetPlaybackMetadataLocked();
        }
    }

    @Override
    public int getMediaItemCount() {
        synchronized (lock) {
            return dataSourceUri != null ? 1 : 0;
        }
    }

    @Override
    public void addExternalSubtitle(@NonNull Uri uri, @Nullable String mimeType) {
        Objects.requireNonNull(uri, "uri == null");
        synchronized (lock) {
            if (released) {
                return;
            }

            SubtitleSource subtitleSource = new SubtitleSource(uri, mimeType, null, null, false);

            boolean exists = false;
            for (SubtitleSource source : subtitleSources) {
                if (Objects.equals(source.getUri(), subtitleSource.getUri())
                        && Objects.equals(source.getMimeType(), subtitleSource.getMimeType())) {
                    exists = true;
                    break;
                }
            }

            if (exists) {
                return;
            }

            subtitleSources.add(subtitleSource);

            Media currentVlcMedia = currentMedia;
            if (currentVlcMedia != null) {
                tryAddSubtitleSlaveLocked(currentVlcMedia, subtitleSource);
            }

            MediaPlayer currentPlayer = mediaPlayer;
            if (currentPlayer != null) {
                try {
                    currentPlayer.addSlave(IMedia.Slave.Type.Subtitle, uri, true);
                } catch (RuntimeException ignored) {
                    // 播放中注入失败时可在后续重建时生效
                }
            }
        }
    }

    @NonNull
    private Media buildMediaLocked(@NonNull Uri uri) {
        Media media = new Media(libVLC, uri);

        applyHardwareAccelerationLocked(media);
        media.setDefaultMediaPlayerOptions();
        applyHeadersLocked(media);
        applySubtitleSlavesLocked(media);

        return media;
    }

    private void applyHardwareAccelerationLocked(@NonNull Media media) {
        // "decoding" enables hardware decoding but adds options that turn off direct rendering for
        // mediacodec and omxil. "auto" and any unrecognised value leave LibVLC's defaults. Only
        // "auto" and "full" count as direct rendering mode.
        switch (hwAccelerationMode) {
            case "disabled":
                media.setHWDecoderEnabled(false, false);
                return;
            case "full":
                media.setHWDecoderEnabled(true, true);
                return;
            case "decoding":
                media.setHWDecoderEnabled(true, true);
                media.addOption(":no-mediacodec-dr");
                media.addOption(":no-omxil-dr");
                return;
            case "auto":
            default:
                return;
        }
    }

    /**
     * Only User-Agent and Referer or Referrer become VLC options, with keys compared ignoring
     * case; other headers and blank values are dropped.
     */
    private void applyHeadersLocked(@NonNull Media media) {
        for (Map.Entry<String, String> entry : dataSourceHeaders.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key == null || value == null || value.trim().isEmpty()) {
                continue;
            }

            if ("User-Agent".equalsIgnoreCase(key)) {
                media.addOption(":http-user-agent=" + value);
                continue;
            }

            if ("Referer".equalsIgnoreCase(key) || "Referrer".equalsIgnoreCase(key)) {
                media.addOption(":http-referrer=" + value);
            }
        }
    }

    private void applySubtitleSlavesLocked(@NonNull Media media) {
        for (SubtitleSource source : subtitleSources) {
            tryAddSubtitleSlaveLocked(media, source);
        }
    }

    /**
     * A failure is ignored, because addExternalSubtitle also attaches the subtitle to the running
     * player.
     */
    private void tryAddSubtitleSlaveLocked(@NonNull Media media, @NonNull SubtitleSource source) {
        try {
            media.addSlave(new IMedia.Slave(IMedia.Slave.Type.Subtitle,
                    SUBTITLE_SLAVE_PRIORITY,
                    source.getUri().toString()));
        } catch (RuntimeException ignored) {
            // 路径不支持 slave 时依赖运行时 addSlave 兜底
        }
    }

    /**
     * The holder is stored even when null, so attachSurface and bindSurfaceLocked can tell that a
     * registration was attempted. Removing the callback before adding it keeps a repeated
     * registration on the same holder from doubling the callbacks.
     */
    private void registerSurfaceCallbackLocked(@NonNull SurfaceView surfaceView) {
        SurfaceHolder holder = surfaceView.getHolder();
        attachedSurfaceHolder = holder;
        if (holder == null) {
            surfaceValid = false;
            return;
        }

        holder.removeCallback(surfaceCallback);
        attachedSurfaceHolder.addCallback(surfaceCallback);
        surfaceValid = isSurfaceValidLocked();
    }

    /**
     * Always marks the surface invalid, even when no holder was registered.
     */
    private void unregisterSurfaceCallbackLocked() {
        if (attachedSurfaceHolder != null) {
            try {
                attachedSurfaceHolder.removeCallback(surfaceCallback);
            } catch (RuntimeException ignored) {
                // callback 可能在 Surface 销毁时已被清理
            }
            attachedSurfaceHolder = null;
        }
        surfaceValid = false;
    }

    /**
     * The Surface is fetched twice, so both the null check and the validity check read the holder
     * at the moment of the call.
     */
    private boolean isSurfaceValidLocked() {
        return attachedSurfaceHolder != null
                && attachedSurfaceHolder.getSurface() != null
                && attachedSurfaceHolder.getSurface().isValid();
    }

    /**
     * Same test as isSurfaceValidLocked, except that having no attached view at all counts as
     * available.
     */
    private boolean hasSurfaceAvailableLocked() {
        if (attachedSurfaceView == null) {
            return true;
        }

        return attachedSurfaceHolder != null
                && attachedSurfaceHolder.getSurface() != null
                && attachedSurfaceHolder.getSurface().isValid();
    }

    /**
     * Zero or negative sizes, for example from a view not laid out yet, are skipped rather than
     * passed to VLC.
     */
    private void updateWindowSizeLocked(@NonNull IVLCVout vlcVout, int width, int height) {
        if (width > 0 && height > 0) {
            try {
                vlcVout.setWindowSize(width, height);
            } catch (RuntimeException ignored) {
                // native 层可能在释放过程中被访问
            }
        }
    }

    /**
     * Does nothing when a player already exists or no Media is built. The new player receives the
     * cached speed and volume and an immediate surface bind; VLC events are handled under the
     * engine's lock.
     */
    private void ensurePlayerLocked() {
        if (mediaPlayer != null) {
            return;
        }

        Media preparedMedia = currentMedia;
        if (preparedMedia == null) {
            return;
        }

        MediaPlayer player = new MediaPlayer(libVLC);
        player.setMedia(preparedMedia);
        player.setEventListener(event -> {
            synchronized (lock) {
                handleMediaPlayerEventLocked(event);
            }
        });
        // Assigned before binding because the surface callbacks and event handler read this field.
        mediaPlayer = player;

        bindSurfaceLocked(player);
        try {
            player.setRate(playbackSpeed);
        } catch (RuntimeException ignored) {
            // 显示状态稳定前可忽略 setRate 失败
        }
        try {
            player.setVolume(Math.round(volume * 100f));
        } catch (RuntimeException ignored) {
            // 初始化阶段延迟同步音量不是致命问题
        }
    }

    /**
     * Always detaches first, so repeated calls leave VLC attached at most once. With no view or an
     * invalid surface, the views stay detached and the vout callback stays unregistered until a
     * later bind.
     */
    private void bindSurfaceLocked(@NonNull MediaPlayer player) {
        try {
            IVLCVout vlcVout = player.getVLCVout();

            vlcVout.removeCallback(voutCallback);
            if (vlcVout.areViewsAttached()) {
                vlcVout.detachViews();
            }

            if (attachedSurfaceView != null) {
                if (attachedSurfaceHolder == null) {
                    registerSurfaceCallbackLocked(attachedSurfaceView);
                } else {
                    surfaceValid = isSurfaceValidLocked();
                }

                int width = attachedSurfaceView.getWidth();
                int height = attachedSurfaceView.getHeight();
                if (surfaceValid) {
                    vlcVout.setVideoView(attachedSurfaceView);
                    // 直接渲染模式下，字幕由 LibVLC 渲染到独立的字幕视图
                    if (isDirectRenderingMode() && subtitleSurfaceView != null) {
                        vlcVout.setSubtitlesView(subtitleSurfaceView);
                    }
                    updateWindowSizeLocked(vlcVout, width, height);
                    vlcVout.addCallback(voutCallback);
                    // The vout callback is registered before attachViews so surface events from
                    // this attach are observed.
                    vlcVout.attachViews(onNewVideoLayoutListener);
                }
            }
        } catch (RuntimeException ignored) {
            // 当 holder 不可用或 native 层拒绝绑定时，后续重试可恢复
        }
    }

    /**
     * Steps run in a fixed order: detach video output, stop, remove the event listener so no VLC
     * event reaches the cleared state, then release the native player. Each step has its own try
     * so one failure does not skip the rest. No listener is notified here.
     */
    private void releasePlayerLocked() {
        MediaPlayer player = mediaPlayer;
        if (player == null) {
            return;
        }

        try {
            IVLCVout vlcVout = player.getVLCVout();
            vlcVout.removeCallback(voutCallback);
            if (vlcVout.areViewsAttached()) {
                vlcVout.detachViews();
            }
        } catch (RuntimeException ignored) {
            // release 路径中容忍 native 层清理异常
        }

        try {
            player.stop();
        } catch (RuntimeException ignored) {
            // 强制 release 场景允许忽略 stop 异常
        }

        try {
            player.setEventListener(null);
        } catch (RuntimeException ignored) {
            // release 场景忽略事件解绑异常
        }

        try {
            player.release();
        } catch (RuntimeException ignored) {
            // release 场景吞噬 native 异常
        }

        mediaPlayer = null;
        isPlaying = false;
        isLoading = false;
    }

    /**
     * The handle is dropped even if the native release throws.
     */
    private void releaseMediaLocked() {
        Media preparedMedia = currentMedia;
        if (preparedMedia == null) {
            return;
        }

        try {
            preparedMedia.release();
        } catch (RuntimeException ignored) {
            // media release 错误可忽略，句柄最终仍会被丢弃
        }
        currentMedia = null;
    }

    /**
     * Translates VLC events into Media3 states and cached values; it always runs under the lock
     * through the listener installed in ensurePlayerLocked.
     */
    private void handleMediaPlayerEventLocked(@Nullable MediaPlayer.Event event) {
        if (released || event == null) {
            return;
        }

        switch (event.type) {
            case MediaPlayer.Event.Opening:
                updatePlaybackStateLocked(Player.STATE_BUFFERING, true);
                updateIsPlayingLocked(false);
                return;
            case MediaPlayer.Event.Buffering:
                durationMs = safeGetDurationLocked();
                float bufferingPercent = event.getBuffering();
                // The buffered position only grows: with a 120000 ms duration, 25% gives 30000 ms,
                // and a later, lower percentage leaves it unchanged.
                if (durationMs > 0L && bufferingPercent >= 0f) {
                    bufferedPositionMs = Math.max(bufferedPositionMs,
                            Math.round(durationMs * bufferingPercent / 100f));
                }
                // Reaching 100% reports READY, also during playback: VLC sends no new Playing event
                // after a rebuffer. Any other value reports BUFFERING with loading set.
                if (bufferingPercent >= 100f) {
                    updatePlaybackStateLocked(Player.STATE_READY, false);
                } else {
                    updatePlaybackStateLocked(Player.STATE_BUFFERING, true);
                }
                return;
            case MediaPlayer.Event.Playing:
                currentPositionMs = safeGetCurrentPositionLocked();
                durationMs = safeGetDurationLocked();
                bufferedPositionMs = Math.max(bufferedPositionMs, currentPositionMs);
                updatePlaybackStateLocked(Player.STATE_READY, false);
                updateIsPlayingLocked(true);
                if (!firstFrameRendered) {
                    firstFrameRendered = true;
                    notifyRenderedFirstFrame();
                }
                if (videoFormat == null) {
                    syncVideoFormatFromTrackLocked();
                }
                return;
            case MediaPlayer.Event.Paused:
                currentPositionMs = safeGetCurrentPositionLocked();
                updatePlaybackStateLocked(Player.STATE_READY, false);
                updateIsPlayingLocked(false);
                return;
            case MediaPlayer.Event.Stopped:
                currentPositionMs = 0L;
                bufferedPositionMs = 0L;
                firstFrameRendered = false;
                updatePlaybackStateLocked(Player.STATE_IDLE, false);
                updateIsPlayingLocked(false);
                return;
            case MediaPlayer.Event.EndReached:
                // Uses the larger of the last position and the duration, so ENDED reports the full
                // length even if the last TimeChanged event arrived earlier; getDuration re-enters
                // the lock.
                currentPositionMs = Math.max(safeGetCurrentPositionLocked(), getDuration());
                bufferedPositionMs = Math.max(bufferedPositionMs, currentPositionMs);
                updatePlaybackStateLocked(Player.STATE_ENDED, false);
                updateIsPlayingLocked(false);
                return;
            case MediaPlayer.Event.EncounteredError:
                handlePlayerErrorLocked(new IllegalStateException("LibVLC playback error"));
                return;
            case MediaPlayer.Event.TimeChanged:
                // Negative times from VLC are stored as 0.
                currentPositionMs = Math.max(0L, event.getTimeChanged());
                return;
            case MediaPlayer.Event.LengthChanged:
                // A negative length from VLC marks the duration as unknown.
                durationMs = event.getLengthChanged() >= 0L ? event.getLengthChanged() : C.TIME_UNSET;
                return;
            case MediaPlayer.Event.Vout:
                // A vout count above zero means VLC created a video output, which is also counted
                // as the first rendered frame.
                if (event.getVoutCount() > 0 && !firstFrameRendered) {
                    firstFrameRendered = true;
                    notifyRenderedFirstFrame();
                }
                if (videoFormat == null) {
                    syncVideoFormatFromTrackLocked();
                }
                return;
            // A stream selection may change the video track, so the format is re-read every time
            // rather than only when it is missing.
            case MediaPlayer.Event.ESSelected:
                syncVideoFormatFromTrackLocked();
                return;
            default:
                return;
        }
    }

    private void clearTrackSelectionLocked() {
        selectedAudioTrackId = null;
        selectedSubtitleTrackId = null;
        selectedVideoTrackId = null;
    }

    /**
     * Resets cached playback data without notifying anyone. playWhenReady and track selection are
     * left alone and are cleared elsewhere when needed.
     */
    private void resetPlaybackMetadataLocked() {
        playbackState = Player.STATE_IDLE;
        isPlaying = false;
        isLoading = false;
        firstFrameRendered = false;
        currentPositionMs = 0L;
        durationMs = C.TIME_UNSET;
        bufferedPositionMs = 0L;
        videoFormat = null;
        pendingStartAfterSurface = false;
    }

    /**
     * The stored format is replaced on every call, but listeners are told only when width, height
     * or pixel ratio differ. A ratio change alone still fires onVideoSizeChanged with the same
     * size.
     */
    private void updateVideoFormatLocked(int width, int height, float pixelWidthHeightRatio) {
        if (width <= 0 || height <= 0) {
            return;
        }

        float safeRatio = pixelWidthHeightRatio > 0f ? pixelWidthHeightRatio : 1f;
        boolean changed = videoFormat == null
                || videoFormat.getWidth() != width
                || videoFormat.getHeight() != height
                || Float.compare(videoFormat.getPixelWidthHeightRatio(), safeRatio) != 0;

        videoFormat = new VideoFormat(width, height, 0f, safeRatio, 0);
        if (changed) {
            notifyVideoSizeChanged(width, height);
        }
    }

    /**
     * Reads the size from VLC's current video track, used when the layout listener has not
     * reported it, for example while no surface is bound.
     */
    private void syncVideoFormatFromTrackLocked() {
        MediaPlayer player = mediaPlayer;
        if (player == null) {
            return;
        }

        try {
            IMedia.VideoTrack currentTrack = player.getCurrentVideoTrack();
            if (currentTrack == null || currentTrack.width <= 0 || currentTrack.height <= 0) {
                return;
            }

            float pixelWidthHeightRatio = currentTrack.sarNum > 0 && currentTrack.sarDen > 0
                    ? (float) currentTrack.sarNum / currentTrack.sarDen
                    : 1f;
            updateVideoFormatLocked(currentTrack.width, currentTrack.height, pixelWidthHeightRatio);
        } catch (RuntimeException ignored) {
            // 当轨道信息尚未可用时可安全忽略
        }
    }

    /**
     * Negative native times become 0; with no player or a failing call, the cached position is
     * returned.
     */
    private long safeGetCurrentPositionLocked() {
        MediaPlayer player = mediaPlayer;
        if (player == null) {
            return Math.max(0L, currentPositionMs);
        }

        try {
            return Math.max(0L, player.getTime());
        } catch (RuntimeException ignored) {
            return Math.max(0L, currentPositionMs);
        }
    }

    /**
     * A negative native length, or a failing call, leaves the cached duration in place.
     */
    private long safeGetDurationLocked() {
        MediaPlayer player = mediaPlayer;
        if (player == null) {
            return durationMs;
        }

        try {
            long nativeDuration = player.getLength();
            return nativeDuration >= 0L ? nativeDuration : durationMs;
        } catch (RuntimeException ignored) {
            return durationMs;
        }
    }

    /**
     * Calls getDuration, which refreshes the cached duration as a side effect. An unknown duration
     * only enforces the lower bound of 0.
     */
    private long clampToDurationLocked(long positionMs) {
        long currentDurationMs = getDuration();
        if (currentDurationMs == C.TIME_UNSET || currentDurationMs < 0L) {
            return Math.max(0L, positionMs);
        }
        return Math.max(0L, Math.min(currentDurationMs, positionMs));
    }

    private float clampVolume(float value) {
        if (Float.isNaN(value)) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Listeners first see IDLE, then isPlaying=false, then the error, and any deferred start is
     * dropped.
     */
    private void handlePlayerErrorLocked(@NonNull Exception error) {
        pendingStartAfterSurface = false;
        updatePlaybackStateLocked(Player.STATE_IDLE, false);
        updateIsPlayingLocked(false);
        notifyPlayerError(error);
    }

    /**
     * A change in the loading flag alone also fires onPlaybackStateChanged, with an unchanged
     * state value.
     */
    private void updatePlaybackStateLocked(int nextPlaybackState, boolean nextLoading) {
        boolean playbackStateChanged = playbackState != nextPlaybackState;
        boolean loadingChanged = isLoading != nextLoading;

        playbackState = nextPlaybackState;
        isLoading = nextLoading;

        if (playbackStateChanged || loadingChanged) {
            notifyPlaybackStateChanged(nextPlaybackState);
        }
    }

    private void updateIsPlayingLocked(boolean nextIsPlaying) {
        if (isPlaying == nextIsPlaying) {
            return;
        }

        isPlaying = nextIsPlaying;
        notifyIsPlayingChanged(nextIsPlaying);
    }

    /**
     * Every notify method runs on the calling thread while the engine's lock is held, so a
     * listener that calls back into the engine re-enters the same monitor.
     */
    private void notifyPlaybackStateChanged(int state) {
        for (EngineListener listener : engineListeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    private void notifyIsPlayingChanged(boolean isPlaying) {
        for (EngineListener listener : engineListeners) {
            listener.onIsPlayingChanged(isPlaying);
        }
    }

    private void notifyPlayerError(@NonNull Exception error) {
        for (EngineListener listener : engineListeners) {
            listener.onPlayerError(error);
        }
    }

    private void notifyVideoSizeChanged(int width, int height) {
        for (EngineListener listener : engineListeners) {
            listener.onVideoSizeChanged(width, height);
        }
    }

    private void notifyRenderedFirstFrame() {
        for (EngineListener listener : engineListeners) {
            listener.onRenderedFirstFrame();
        }
    }

    private void notifySubtitleTextOutput(@Nullable String subtitleText) {
        for (EngineListener listener : engineListeners) {
            listener.onSubtitleTextOutput(subtitleText);
        }
    }

    /**
     * Keeps speeds positive; zero, negative values and NaN become 1.0.
     */
    private float sanitizePlaybackSpeed(float speed) {
        return speed > 0f ? speed : 1f;
    }
}
