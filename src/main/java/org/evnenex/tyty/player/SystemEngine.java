/*
 * Adapts Android's MediaPlayer to the engine interface by turning its strict, callback-driven
 * lifecycle into Media3-style playback states. Public calls first record intent in fields: the
 * data source, playWhenReady, a pending seek, speed, volume and subtitle sources. They then touch
 * the player only when the internal state allows it. MediaPlayer callbacks run on the same lock,
 * move the internal state forward, replay the deferred work (seek, subtitle registration, start)
 * and refresh the cached position, duration, tracks and video size. The data source always reaches
 * the player through a reset to idle, and after an error the next prepare, play or stop re-applies
 * the stored source.
 */
package org.evnenex.tyty.player;

import static androidx.media3.common.C.TIME_UNSET;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 基于 Android 系统的 {@link IPlayerEngine} 实现，底层委托 {@link MediaPlayer}。
 *
 * <p>核心约束：</p>
 * <ul>
 *     <li>{@link MediaPlayer#prepareAsync()} 是异步链路，因此 {@link #prepare()} 不会同步返回后立刻就绪。</li>
 *     <li>{@link MediaPlayer#setDisplay(SurfaceHolder)} 需要可用 SurfaceHolder 才能绑定视频输出。</li>
 *     <li>音轨 / 字幕选择依赖 {@link MediaPlayer#getTrackInfo()} 在准备完成后返回可用轨道索引。</li>
 *     <li>{@link MediaPlayer} 一旦进入错误态，必须 reset / release 后重新进入 IDLE 才能继续使用。</li>
 * </ul>
 */
public final class SystemEngine implements IPlayerEngine {

    /**
     * 内部虚拟播放状态。
     *
     * <p>对外暴露的是 Media3 兼容的 {@link Player} 播放状态，但内部仍然需要保留更细的运行阶段，
     * 用于正确映射 {@link MediaPlayer} 的异步准备、暂停、停止、错误恢复等行为。</p>
     */
    private static final int INTERNAL_STATE_IDLE = 0;
    /**
     * These values are only compared for equality, so their numeric order means nothing. The set
     * follows the MediaPlayer lifecycle, and only release sets RELEASED.
     */
    private static final int INTERNAL_STATE_INITIALIZED = 1;
    private static final int INTERNAL_STATE_PREPARING = 2;
    private static final int INTERNAL_STATE_PREPARED = 3;
    private static final int INTERNAL_STATE_STARTED = 4;
    private static final int INTERNAL_STATE_PAUSED = 5;
    private static final int INTERNAL_STATE_STOPPED = 6;
    private static final int INTERNAL_STATE_PLAYBACK_COMPLETED = 7;
    private static final int INTERNAL_STATE_ERROR = 8;
    private static final int INTERNAL_STATE_RELEASED = 9;

    /**
     * 线程安全锁。
     *
     * <p>所有 public 接口、MediaPlayer 回调以及所有状态修改都串到同一把锁上。</p>
     */
    private final Object lock = new Object();

    /**
     * Engine 监听器集合，使用快照式并发集合，派发事件时可安全遍历。
     */
    private final CopyOnWriteArraySet<EngineListener> engineListeners = new CopyOnWriteArraySet<>();

    /**
     * 外部 SurfaceView。
     *
     * <p>通过 SurfaceHolder 回调在以下场景重新恢复视频输出：</p>
     * <ul>
     *     <li>SurfaceView 被 attach</li>
     *     <li>底层 Surface 已创建或发生变化</li>
     *     <li>底层 Surface 被销毁后重新创建</li>
     * </ul>
     */
    @Nullable
    private SurfaceView attachedSurfaceView;

    /**
     * 保存最近一次 setDataSource 提供的 Context（ApplicationContext）。
     */
    @Nullable
    private Context dataSourceContext;

    /**
     * 保存最近一次 setDataSource 提供的播放配置。
     *
     * <p>用于在 Idle / Error 等状态下通过 applyStoredDataSourceLocked 重新设置数据源。</p>
     */
    @Nullable
    private Uri dataSourceUri;

    /**
     * Replaced together with the URI in setDataSource and cleared together with it in
     * clearMediaItems and release.
     */
    @Nullable
    private String dataSourceMimeType;

    /**
     * Never null: setDataSource stores a private copy, or an empty map when no headers are given.
     * It is passed to MediaPlayer.setDataSource as is, and to MediaExtractor only when non-empty.
     */
    private Map<String, String> dataSourceHeaders = new HashMap<>();

    /**
     * True only for http or https schemes, compared case-insensitively. On API 26 and later it
     * selects SEEK_PREVIOUS_SYNC instead of SEEK_CLOSEST.
     */
    private boolean isNetworkDataSource;

    /**
     * 外部字幕源列表。
     */
    private final List<SubtitleSource> subtitleSources = new ArrayList<>();

    /**
     * 已成功注册到 MediaPlayer 的外部字幕 key（`uri + "#" + mimeType`）。
     */
    private final Set<String> appliedSubtitleKeys = new HashSet<>();

    /**
     * Engine 粒度保留上层期望的播放倍速。
     *
     * <p>Android MediaPlayer 在 API 23 起才支持 setPlaybackParams 调整速率。
     * 本地始终缓存期望值，并在播放器开始播放时应用。</p>
     */
    private float playbackSpeed = PlaybackParameters.DEFAULT.speed;

    /**
     * 记录音量配置，避免播放器未创建时调用 setVolume 丢失目标值。
     */
    private float volume = 1f;

    /**
     * 最近记录的总时长，以及当前缓存的播放进度。
     *
     * <p>MediaPlayer 的 getCurrentPosition / getDuration 在错误状态或准备之前调用都会抛 IllegalStateException，
     * 因此这里缓存一份上一次成功读取的结果，用于查询时提供稳定输出。</p>
     */
    private long durationMs = TIME_UNSET;

    /**
     * Holds the last position read from the player or the target of the latest seek. It is
     * returned whenever the player cannot be queried, and stop, clearMediaItems and release reset
     * it to 0.
     */
    private long currentPositionMs;

    /**
     * Derived from the buffering percentage times the duration. It is never reported below the
     * current position.
     */
    private long bufferedPositionMs;

    /**
     * TIME_UNSET means no seek is waiting. Otherwise it holds a clamped target that onPrepared or
     * onSeekComplete runs later. Only the most recent request is kept.
     */
    private long pendingSeekPositionMs = TIME_UNSET;

    /**
     * Set by performSeekLocked and cleared by onSeekComplete, stop, reset and errors. While it is
     * set, seekTo only overwrites pendingSeekPositionMs instead of calling the player.
     */
    private boolean seekInProgress;

    /**
     * 可用音轨 / 字幕 / 视频轨索引映射。
     *
     * <p>Engine 对外暴露 TrackInfo，但 MediaPlayer 实际操作需要使用 getTrackInfo 中的原始索引。
     * 这里维护 id → 原始索引 的映射关系。</p>
     */
    private final List<TrackInfo> audioTracks = new ArrayList<>();
    private final List<TrackInfo> subtitleTracks = new ArrayList<>();
    private final List<TrackInfo> videoTracks = new ArrayList<>();
    /**
     * Rebuilt from scratch on every refresh. Each map turns an exposed id back into the raw
     * getTrackInfo index that selectTrack and deselectTrack need.
     */
    private final Map<String, Integer> audioTrackIndexMap = new HashMap<>();
    private final Map<String, Integer> subtitleTrackIndexMap = new HashMap<>();
    private final Map<String, Integer> videoTrackIndexMap = new HashMap<>();

    /**
     * On refresh, the audio and video ids fall back to the first listed track when the current id
     * disappears. The subtitle id falls back to null instead.
     */
    @Nullable
    private String selectedAudioTrackId;
    @Nullable
    private String selectedSubtitleTrackId;
    @Nullable
    private String selectedVideoTrackId;

    /**
     * 视频格式缓存：由 onPrepared 与 onVideoSizeChanged 更新。
     */
    @Nullable
    private VideoFormat videoFormat;

    /**
     * 记录首帧是否已经真正渲染，避免重复通知。
     */
    private boolean firstFrameRendered;

    /**
     * 对外暴露的播放状态（{@link Player} 的 STATE_* 常量）。
     */
    private int playbackState = Player.STATE_IDLE;
    /**
     * Only ever true together with STATE_BUFFERING: while preparing, while seeking, and between
     * the buffering-start and buffering-end info events.
     */
    private boolean loading;
    /**
     * Changed only through updateIsPlayingLocked, so listeners hear about each real change exactly
     * once.
     */
    private boolean playing;
    /**
     * Records the caller's intent, not the player state. onPrepared, onSeekComplete and surface
     * creation read it to decide whether to call start.
     */
    private boolean playWhenReady;

    /**
     * 用于处理 SurfaceView 尚未创建或尚未绑定完成但调用方已提前请求播放的情况。
     *
     * <p>这里缓存“是否需要在 Surface 可用后立即继续播放”，避免调用方为了兼容播放器
     * 生命周期而不得不自己等待 surfaceCreated 回调。</p>
     */
    private boolean pendingStartAfterSurface;

    /**
     * 音频会话 ID。
     */
    private int audioSessionId;

    /**
     * 底层 MediaPlayer 实例。
     */
    @Nullable
    private MediaPlayer mediaPlayer;

    /**
     * Media3 兼容桥。
     */
    @Nullable
    private Media3PlayerBridge media3PlayerBridge;

    /**
     * Engine 内部虚拟状态机。
     */
    private int internalState = INTERNAL_STATE_IDLE;

    /**
     * Engine 是否已经释放，释放后任何 public 方法都应快速返回。
     */
    private boolean released;

    /**
     * 是否在音频输出被打断时暂停播放。
     *
     * <p>当前仅记录该配置，默认关闭。</p>
     */
    private boolean handleAudioBecomingNoisy;

    /**
     * Field initializers, including volume and surfaceCallback, have already run here, so the new
     * player gets volume 1 and, with no SurfaceView attached, a null display.
     */
    public SystemEngine() {
        this.mediaPlayer = createMediaPlayer();
        // Must follow the assignment above, because the query reads the mediaPlayer field. It
        // yields 0 if the player refuses.
        this.audioSessionId = queryAudioSessionIdLocked();
    }

    @Override
    public void setDataSource(
            @NonNull Context context,
            @NonNull Uri dataSourceUri,
            @Nullable String dataSourceMimeType,
            @Nullable Map<String, String> headers,
            @Nullable List<SubtitleSource> subtitleSources
    ) {
        // These checks run before the lock and before the released check, so a null argument
        // throws even on a released engine.
        Objects.requireNonNull(context, "context == null");
        Objects.requireNonNull(dataSourceUri, "uri == null");
        synchronized (lock) {
            if (released) {
                return;
            }

            // 这里只保存数据源相关配置。
            // 由于 MediaPlayer 必须 reset 后才能安全重设 DataSource，
            // 因此实际对 MediaPlayer.setDataSource 的调用统一放到 applyStoredDataSourceLocked 中执行。
            this.dataSourceContext = context.getApplicationContext();
            this.dataSourceUri = dataSourceUri;
            this.dataSourceMimeType = dataSourceMimeType;
            // Copying the map means later changes by the caller to their own map do not reach the
            // player.
            this.dataSourceHeaders = headers == null ? new HashMap<>() : new HashMap<>(headers);

            // For example, "HTTPS" counts as network, while a content, file or missing scheme
            // counts as local and later seeks use SEEK_CLOSEST.
            String scheme = dataSourceUri.getScheme();
            isNetworkDataSource = scheme != null
                    && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));

            // Duplicates in the given list stay in it, but only the first source with a given key
            // is registered, because tryAddTimedTextSourceLocked checks appliedSubtitleKeys.
            this.subtitleSources.clear();
            if (subtitleSources != null && !subtitleSources.isEmpty()) {
                this.subtitleSources.addAll(subtitleSources);
            }

            appliedSubtitleKeys.clear();
            // A seek requested for the previous item must not be replayed on the new one.
            pendingSeekPositionMs = TIME_UNSET;
            clearTrackStateLocked();
            // Also clears pendingStartAfterSurface, so a start deferred for the old item cannot
            // fire for the new one.
            resetPlaybackMetadataLocked();

            // On failure, handlePlayerErrorLocked has already moved to ERROR, reported STATE_IDLE
            // and notified listeners, so the updates below are skipped.
            if (!applyStoredDataSourceLocked()) {
                return;
            }

            // Internally the player is now INITIALIZED, but it stays visibly idle until prepare.
            // Playing is forced false because the reset stopped any playback.
            updatePlaybackStateLocked(Player.STATE_IDLE, false);
            updateIsPlayingLocked(false);
        }
    }

    @Override
    public void prepare() {
        synchronized (lock) {
            if (released) {
                return;
            }

            // Recreates a missing player. Release is the only place that nulls the field, and it
            // also sets released, so this mainly guards the state checks below.
            if (mediaPlayer == null) {
                mediaPlayer = createMediaPlayer();
            }

            // Without a stored source there is nothing to prepare, so the call returns without
            // changing any state.
            if (dataSourceUri == null || dataSourceContext == null) {
                return;
            }

            // From IDLE or ERROR, re-applying the source resets the player and leaves it
            // INITIALIZED, so execution falls through to prepareAsync. For example, after an
            // error, play calls prepare, which resets, sets the source and prepares again.
            if (internalState == INTERNAL_STATE_IDLE || internalState == INTERNAL_STATE_ERROR) {
                if (!applyStoredDataSourceLocked()) {
                    return;
                }
            }

            // A second prepareAsync is never issued once preparation has begun. Only a PREPARED
            // player with playWhenReady set is started here; STARTED and PAUSED are left
            // untouched.
            if (internalState == INTERNAL_STATE_PREPARING
                    || internalState == INTERNAL_STATE_PREPARED
                    || internalState == INTERNAL_STATE_STARTED
                    || internalState == INTERNAL_STATE_PAUSED) {
                if (internalState == INTERNAL_STATE_PREPARED && playWhenReady) {
                    startPlaybackLocked();
                }
                return;
            }

            // A completed player is not prepared again; if playback is wanted it is simply
            // started.
            if (internalState == INTERNAL_STATE_PLAYBACK_COMPLETED) {
                if (playWhenReady) {
                    startPlaybackLocked();
                }
                return;
            }

            // Only INITIALIZED and STOPPED may reach prepareAsync. A stopped player is prepared
            // again without setting its data source again.
            if (internalState != INTERNAL_STATE_INITIALIZED && internalState != INTERNAL_STATE_STOPPED) {
                return;
            }

            try {
                // The state is assigned only after prepareAsync returns, so a throw leaves the
                // error handler to set ERROR. The visible state stays BUFFERING with loading set
                // until onPrepared.
                mediaPlayer.prepareAsync();
                internalState = INTERNAL_STATE_PREPARING;
                updatePlaybackStateLocked(Player.STATE_BUFFERING, true);
                updateIsPlayingLocked(false);
            } catch (IllegalStateException e) {
                handlePlayerErrorLocked(e);
            }
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            if (released) {
                return;
            }

            // 统一回收：播放器资源、SurfaceView 回调、缓存状态、Media3 兼容桥以及监听器集合。
            released = true;
            internalState = INTERNAL_STATE_RELEASED;
            // These fields are assigned directly instead of through the update helpers, so release
            // sends no state or isPlaying events.
            playbackState = Player.STATE_IDLE;
            loading = false;
            playing = false;
            playWhenReady = false;
            pendingSeekPositionMs = TIME_UNSET;
            clearTrackStateLocked();
            subtitleSources.clear();
            appliedSubtitleKeys.clear();
            dataSourceHeaders.clear();
            dataSourceContext = null;
            dataSourceUri = null;
            dataSourceMimeType = null;
            durationMs = TIME_UNSET;
            currentPositionMs = 0L;
            bufferedPositionMs = 0L;
            videoFormat = null;
            firstFrameRendered = false;

            // Removing the callback stops surface events from reaching a released engine.
            if (attachedSurfaceView != null) {
                attachedSurfaceView.getHolder().removeCallback(surfaceCallback);
                attachedSurfaceView = null;
            }

            if (mediaPlayer != null) {
                try {
                    // Each step swallows its exception, so the native release is attempted even if
                    // clearing the display fails.
                    mediaPlayer.setDisplay(null);
                } catch (IllegalStateException ignored) {
                }
                try {
                    mediaPlayer.release();
                } catch (RuntimeException ignored) {
                }
                mediaPlayer = null;
            }

            // Listeners are dropped last, so no callback can be delivered to them once release
            // returns.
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

            // The intent is stored before the state checks, so an onPrepared that arrives later
            // starts playback by itself.
            playWhenReady = true;

            if (internalState == INTERNAL_STATE_STARTED) {
                updateIsPlayingLocked(true);
                return;
            }

            // These are the states from which MediaPlayer.start is valid; the start can still be
            // deferred until a surface becomes valid.
            if (internalState == INTERNAL_STATE_PREPARED
                    || internalState == INTERNAL_STATE_PAUSED
                    || internalState == INTERNAL_STATE_PLAYBACK_COMPLETED) {
                startPlaybackLocked();
                return;
            }

            // 未准备完成时，直接标记 playWhenReady，并触发 prepare。
            // 真正 start 可以等待 onPrepared 后继续执行。
            if (internalState == INTERNAL_STATE_INITIALIZED
                    || internalState == INTERNAL_STATE_STOPPED
                    || internalState == INTERNAL_STATE_IDLE
                    || internalState == INTERNAL_STATE_ERROR) {
                // A PREPARING engine needs no call here, because onPrepared reads playWhenReady
                // and starts.
                prepare();
            }
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            if (released) {
                return;
            }

            // Clearing the intent stops onPrepared, onSeekComplete and surface creation from
            // starting playback later.
            playWhenReady = false;

            if (mediaPlayer == null) {
                updateIsPlayingLocked(false);
                return;
            }

            if (internalState == INTERNAL_STATE_STARTED) {
                try {
                    // MediaPlayer.pause is called only from STARTED. The position is cached
                    // straight afterwards for queries made while paused.
                    mediaPlayer.pause();
                    internalState = INTERNAL_STATE_PAUSED;
                    currentPositionMs = safeGetCurrentPositionLocked();
                    updatePlaybackStateLocked(Player.STATE_READY, false);
                    updateIsPlayingLocked(false);
                } catch (IllegalStateException e) {
                    handlePlayerErrorLocked(e);
                }
                return;
            }

            // In these states the player is not running, so only the reported playing flag is
            // lowered.
            if (internalState == INTERNAL_STATE_PREPARING
                    || internalState == INTERNAL_STATE_PREPARED
                    || internalState == INTERNAL_STATE_PAUSED
                    || internalState == INTERNAL_STATE_PLAYBACK_COMPLETED) {
                updateIsPlayingLocked(false);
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

            if (mediaPlayer == null) {
                updatePlaybackStateLocked(Player.STATE_IDLE, false);
                updateIsPlayingLocked(false);
                return;
            }

            // Nothing is running in these states, so only the cached positions and any pending
            // seek are cleared.
            if (internalState == INTERNAL_STATE_INITIALIZED
                    || internalState == INTERNAL_STATE_STOPPED) {
                updatePlaybackStateLocked(Player.STATE_IDLE, false);
                updateIsPlayingLocked(false);
                currentPositionMs = 0L;
                bufferedPositionMs = 0L;
                pendingSeekPositionMs = TIME_UNSET;
                return;
            }

            if (internalState == INTERNAL_STATE_PREPARING
                    || internalState == INTERNAL_STATE_IDLE
                    || internalState == INTERNAL_STATE_ERROR) {
                // Re-applying the source resets the player to INITIALIZED, so a later prepare
                // starts fresh. If applying fails, the engine stays in ERROR.
                if (dataSourceUri != null && dataSourceContext != null) {
                    applyStoredDataSourceLocked();
                }

                updatePlaybackStateLocked(Player.STATE_IDLE, false);
                updateIsPlayingLocked(false);
                currentPositionMs = 0L;
                bufferedPositionMs = 0L;
                pendingSeekPositionMs = TIME_UNSET;
                return;
            }

            try {
                // Reached from PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED. A later prepare
                // goes through prepareAsync from STOPPED without setting the source again.
                mediaPlayer.stop();
                internalState = INTERNAL_STATE_STOPPED;
                currentPositionMs = 0L;
                bufferedPositionMs = 0L;
                pendingSeekPositionMs = TIME_UNSET;
                // A stopped player sends no onSeekComplete for a seek still running.
                seekInProgress = false;
                // Cleared so that the next rendering-start event notifies listeners again.
                firstFrameRendered = false;
                updatePlaybackStateLocked(Player.STATE_IDLE, false);
                updateIsPlayingLocked(false);
            } catch (IllegalStateException e) {
                handlePlayerErrorLocked(e);
            }
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (lock) {
            if (released) {
                return;
            }

            // play and pause set the same field again. Delegating makes true behave exactly like
            // play() and false exactly like pause().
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
            return playing;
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

            // Example: with a duration of 60000, a request for 90000 becomes 60000 and one for
            // -500 becomes 0. With an unknown duration, the value is only kept non-negative.
            long safePosition = Math.max(0L, clampToDurationLocked(positionMs));

            if (internalState == INTERNAL_STATE_PREPARED
                    || internalState == INTERNAL_STATE_STARTED
                    || internalState == INTERNAL_STATE_PAUSED
                    || internalState == INTERNAL_STATE_PLAYBACK_COMPLETED) {
                if (seekInProgress) {
                    // 前一个 seek 尚未完成时，只缓存“最后一次”目标位置，等待 onSeekComplete 回调后继续。
                    pendingSeekPositionMs = safePosition;
                    currentPositionMs = safePosition;
                } else {
                    pendingSeekPositionMs = TIME_UNSET;
                    performSeekLocked(safePosition);
                }
                return;
            }

            // The shown position jumps to the target at once. Requests made in IDLE or ERROR match
            // neither branch and are dropped.
            if (internalState == INTERNAL_STATE_INITIALIZED
                    || internalState == INTERNAL_STATE_PREPARING
                    || internalState == INTERNAL_STATE_STOPPED) {
                // 尚未 prepared 时的 seekTo 暂存到 pending 中，待 onPrepared 后再执行。
                pendingSeekPositionMs = safePosition;
                currentPositionMs = safePosition;
            }
        }
    }

    @Override
    public long getCurrentPosition() {
        synchronized (lock) {
            if (released || mediaPlayer == null) {
                // After release the cached value has been zeroed, so this returns 0.
                return Math.max(0L, currentPositionMs);
            }

            // The player is queried only where getCurrentPosition is valid. Elsewhere, for example
            // while preparing with a pending seek, the cached target is returned.
            if (internalState == INTERNAL_STATE_PREPARED
                    || internalState == INTERNAL_STATE_STARTED
                    || internalState == INTERNAL_STATE_PAUSED
                    || internalState == INTERNAL_STATE_PLAYBACK_COMPLETED) {
                currentPositionMs = safeGetCurrentPositionLocked();
            }
            return Math.max(0L, currentPositionMs);
        }
    }

    @Override
    public long getDuration() {
        synchronized (lock) {
            // Once a non-negative duration is cached it is returned without querying again, until
            // a new source, clearMediaItems or release resets it.
            if (durationMs != TIME_UNSET && durationMs >= 0L) {
                return durationMs;
            }
            if (released || mediaPlayer == null) {
                return TIME_UNSET;
            }

            // PREPARING and INITIALIZED are excluded because the duration is not known there.
            // STOPPED is included.
            if (internalState == INTERNAL_STATE_PREPARED
                    || internalState == INTERNAL_STATE_STARTED
                    || internalState == INTERNAL_STATE_PAUSED
                    || internalState == INTERNAL_STATE_STOPPED
                    || internalState == INTERNAL_STATE_PLAYBACK_COMPLETED) {
                durationMs = safeGetDurationLocked();
            }
            return durationMs;
        }
    }

    @Override
    public long getBufferedPosition() {
        synchronized (lock) {
            // Example: with a current position of 30000 and a buffered value of 25000, this
            // returns 30000.
            long position = getCurrentPosition();
            return Math.max(position, bufferedPositionMs);
        }
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        synchronized (lock) {
            // TIME_UNSET is negative, so an unknown duration, like a duration of 0, makes the item
            // unseekable.
            return dataSourceUri != null && getDuration() > 0L;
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
            return loading;
        }
    }

    @Override
    public int getAudioSessionId() {
        synchronized (lock) {
            // A value of 0 or below means an earlier query failed, so the query is retried lazily
            // here.
            if (audioSessionId <= 0) {
                audioSessionId = queryAudioSessionIdLocked();
            }
            return audioSessionId;
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        synchronized (lock) {
            if (released) {
                return;
            }
            // Values of 0 or below, and NaN, become 1.0. The value is stored even when it cannot
            // be applied yet; it is applied at each start.
            playbackSpeed = sanitizePlaybackSpeed(speed);
            // The speed is applied immediately only while STARTED. On API levels below 23 the
            // stored value is set back to 1, and getPlaybackSpeed then reports 1.
            applyPlaybackSpeedLocked();
        }
    }

    @Override
    public float getPlaybackSpeed() {
        synchronized (lock) {
            return playbackSpeed;
        }
    }

    @Override
    public void setVolume(float volume) {
        synchronized (lock) {
            if (released) {
                return;
            }
            // Examples: 1.5 becomes 1, -0.2 becomes 0 and NaN becomes 1. The value is stored
            // before the player check so that creating or resetting a player applies it.
            this.volume = clampVolume(volume);
            if (mediaPlayer == null) {
                return;
            }
            try {
                // The same gain goes to both channels. A failure is ignored, because the stored
                // value is applied again on the next reset or new player.
                mediaPlayer.setVolume(this.volume, this.volume);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @NonNull
    @Override
    public List<TrackInfo> getAudioTracks() {
        synchronized (lock) {
            // Refreshing on each call keeps the ids in line with getTrackInfo, and it may also
            // correct the selected ids as a side effect. The returned list is a copy.
            refreshTrackInfoLocked();
            return new ArrayList<>(audioTracks);
        }
    }

    @NonNull
    @Override
    public List<TrackInfo> getSubtitleTracks() {
        synchronized (lock) {
            refreshTrackInfoLocked();
            return new ArrayList<>(subtitleTracks);
        }
    }

    @NonNull
    @Override
    public List<TrackInfo> getVideoTracks() {
        synchronized (lock) {
            refreshTrackInfoLocked();
            return new ArrayList<>(videoTracks);
        }
    }

    @Override
    public void selectAudioTrack(@NonNull String trackId) {
        Objects.requireNonNull(trackId, "trackId == null");
        synchronized (lock) {
            // Before preparation the request is dropped rather than stored.
            if (released || mediaPlayer == null || !canSelectTrackLocked()) {
                return;
            }

            // Ids are valid only against the maps built by the latest refresh.
            Integer mappedIndex = audioTrackIndexMap.get(trackId);
            if (mappedIndex == null) {
                // 未知的 track id 直接忽略。
                return;
            }

            try {
                // The selection is recorded only if selectTrack succeeds. The refresh that follows
                // keeps it, because the id is still present.
                mediaPlayer.selectTrack(mappedIndex);
                selectedAudioTrackId = trackId;
                refreshTrackInfoLocked();
            } catch (IllegalStateException | IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void selectSubtitleTrack(@NonNull String trackId) {
        Objects.requireNonNull(trackId, "trackId == null");
        synchronized (lock) {
            if (released || mediaPlayer == null || !canSelectTrackLocked()) {
                return;
            }

            Integer mappedIndex = subtitleTrackIndexMap.get(trackId);
            if (mappedIndex == null) {
                return;
            }

            try {
                mediaPlayer.selectTrack(mappedIndex);
                selectedSubtitleTrackId = trackId;
                refreshTrackInfoLocked();
            } catch (IllegalStateException | IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void disableSubtitles() {
        synchronized (lock) {
            if (released || mediaPlayer == null) {
                selectedSubtitleTrackId = null;
                return;
            }

            if (!canSelectTrackLocked()) {
                // 选择行为发生在准备之前时，不强行操作底层 MediaPlayer。
                // 统一记录目标状态即可，等 prepared 后由后续轨道刷新接管。
                selectedSubtitleTrackId = null;
                return;
            }

            // Only the recorded track is deselected. With no recorded selection, nothing is sent
            // to the player.
            Integer selectedIndex = selectedSubtitleTrackId == null
                    ? null
                    : subtitleTrackIndexMap.get(selectedSubtitleTrackId);
            if (selectedIndex != null) {
                try {
                    mediaPlayer.deselectTrack(selectedIndex);
                } catch (IllegalStateException | IllegalArgumentException ignored) {
                }
            }

            selectedSubtitleTrackId = null;
            // Sending null tells listeners to clear any subtitle text on screen.
            notifySubtitleTextOutput(null);
        }
    }

    @Nullable
    @Override
    public String getSelectedAudioTrackId() {
        synchronized (lock) {
            return selectedAudioTrackId;
        }
    }

    @Nullable
    @Override
    public String getSelectedSubtitleTrackId() {
        synchronized (lock) {
            return selectedSubtitleTrackId;
        }
    }

    @Nullable
    @Override
    public String getSelectedVideoTrackId() {
        synchronized (lock) {
            return selectedVideoTrackId;
        }
    }

    @Nullable
    @Override
    public VideoFormat getVideoFormat() {
        synchronized (lock) {
            return videoFormat;
        }
    }

    @NonNull
    @Override
    public AudioTrackDecoderSupportResult getAudioTrackDecoderSupport() {
        synchronized (lock) {
            // Extraction runs synchronously while the lock is held, so other engine calls and
            // player callbacks wait until it finishes.
            return checkAudioTrackDecoderSupportLocked();
        }
    }

    /**
     * 通过 {@link MediaExtractor} 读取媒体中的音轨格式，并逐一验证是否存在可用解码器。
     *
     * <p>该方法在持有 {@link #lock} 的情况下调用，不依赖 {@link MediaPlayer} 的运行状态，因此在 IDLE 阶段也可安全执行。</p>
     *
     * @return 解码器支持结果；缺少数据源时返回全零结果，发生异常时返回异常前已统计的结果
     */
    @NonNull
    private AudioTrackDecoderSupportResult checkAudioTrackDecoderSupportLocked() {
        Context context = dataSourceContext;
        Uri uri = dataSourceUri;
        if (context == null || uri == null) {
            // The result is all zeros with null MIME types when no source is set.
            return new AudioTrackDecoderSupportResult(0, 0, 0, null, null, null);
        }

        MediaExtractor extractor = new MediaExtractor();
        int audioTrackCount = 0;
        int checkedTrackCount = 0;
        int supportedTrackCount = 0;
        String firstAudioMimeType = null;
        String firstSupportedMimeType = null;
        String firstUnsupportedMimeType = null;
        try {
            // An empty header map is passed as null.
            Map<String, String> headers = dataSourceHeaders == null || dataSourceHeaders.isEmpty()
                    ? null : dataSourceHeaders;
            extractor.setDataSource(context, uri, headers);

            // REGULAR_CODECS limits the search to codecs meant for ordinary playback.
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

            // Tracks without a MIME type or with a non-audio type are skipped. Example: one video
            // track and two audio tracks, one of them decodable, give counts of 2 checked and 1
            // supported, with the other track's type as the first unsupported.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format == null || !format.containsKey(MediaFormat.KEY_MIME)) {
                    continue;
                }
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (mimeType == null || !mimeType.startsWith("audio/")) {
                    continue;
                }
                audioTrackCount++;
                if (firstAudioMimeType == null) {
                    firstAudioMimeType = mimeType;
                }
                try {
                    // findDecoderForFormat returns null when no decoder matches the format.
                    boolean supported = codecList.findDecoderForFormat(format) != null;
                    checkedTrackCount++;
                    if (supported) {
                        supportedTrackCount++;
                        if (firstSupportedMimeType == null) {
                            firstSupportedMimeType = mimeType;
                        }
                    } else if (firstUnsupportedMimeType == null) {
                        firstUnsupportedMimeType = mimeType;
                    }
                } catch (RuntimeException ignored) {
                    // 查询解码器失败时按不支持计数，保证检测不中断。
                    checkedTrackCount++;
                    if (firstUnsupportedMimeType == null) {
                        firstUnsupportedMimeType = mimeType;
                    }
                }
            }
        } catch (Exception e) {
            // If opening the source fails, the counts gathered so far are returned, possibly all
            // zero, exactly as if the media held no audio.
            e.printStackTrace();
        } finally {
            // The extractor is released on every path, including failures.
            extractor.release();
        }
        return new AudioTrackDecoderSupportResult(
                audioTrackCount,
                checkedTrackCount,
                supportedTrackCount,
                firstAudioMimeType,
                firstSupportedMimeType,
                firstUnsupportedMimeType
        );
    }

    @Override
    public void addEngineListener(@NonNull EngineListener listener) {
        // No lock is taken, because the copy-on-write set handles concurrent changes; adding the
        // same listener twice keeps one entry.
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

            // An unchanged SurfaceView keeps its registered callback. Only the display binding is
            // refreshed.
            if (attachedSurfaceView == surfaceView) {
                // 同一个 SurfaceView 重复 attach 时只重新绑定，不替换 SurfaceHolder.Callback。
                bindAttachedSurfaceLocked();
                // This resumes a start that was deferred because the surface was not yet valid.
                if (pendingStartAfterSurface && playWhenReady && hasSurfaceAvailableLocked()) {
                    pendingStartAfterSurface = false;
                    startPlaybackLocked();
                }
                return;
            }

            if (attachedSurfaceView != null) {
                // The old view's holder stops delivering surface events to this engine.
                attachedSurfaceView.getHolder().removeCallback(surfaceCallback);
            }

            attachedSurfaceView = surfaceView;
            // Removing before adding keeps the callback from being registered twice on one holder.
            attachedSurfaceView.getHolder().removeCallback(surfaceCallback);
            attachedSurfaceView.getHolder().addCallback(surfaceCallback);
            // If the surface is not valid yet, binding sets a null display, and surfaceCreated
            // binds it later.
            bindAttachedSurfaceLocked();

            if (pendingStartAfterSurface && playWhenReady && hasSurfaceAvailableLocked()) {
                pendingStartAfterSurface = false;
                startPlaybackLocked();
            }
        }
    }

    @Override
    public void detachSurface() {
        synchronized (lock) {
            // There is no released check: after release both fields are null, so this does
            // nothing.
            if (attachedSurfaceView != null) {
                attachedSurfaceView.getHolder().removeCallback(surfaceCallback);
                attachedSurfaceView = null;
            }
            if (mediaPlayer == null) {
                return;
            }
            try {
                // Playback can continue without video output. With no view attached,
                // hasSurfaceAvailableLocked reports true, so starts are no longer deferred.
                mediaPlayer.setDisplay(null);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @NonNull
    @Override
    public Player asMedia3Player() {
        synchronized (lock) {
            // A single bridge is created lazily and reused for later calls.
            if (media3PlayerBridge == null) {
                media3PlayerBridge = new Media3PlayerBridge(this);
            }
            return media3PlayerBridge;
        }
    }

    @Override
    public void setHandleAudioBecomingNoisy(boolean enabled) {
        synchronized (lock) {
            handleAudioBecomingNoisy = enabled;
        }
    }

    @Override
    public void clearMediaItems() {
        synchronized (lock) {
            if (released) {
                return;
            }

            // 相比 release，clearMediaItems 保留播放器实例，只清空“当前媒体相关”的数据与状态。
            playWhenReady = false;
            dataSourceContext = null;
            dataSourceUri = null;
            dataSourceMimeType = null;
            dataSourceHeaders.clear();
            subtitleSources.clear();
            appliedSubtitleKeys.clear();
            pendingSeekPositionMs = TIME_UNSET;
            clearTrackStateLocked();
            resetPlaybackMetadataLocked();
            // The source has already been cleared, so the reset leaves the player IDLE with
            // nothing to re-apply, and prepare returns early until setDataSource is called.
            resetPlayerToIdleLocked();
            updatePlaybackStateLocked(Player.STATE_IDLE, false);
            updateIsPlayingLocked(false);
        }
    }

    @Override
    public int getMediaItemCount() {
        synchronized (lock) {
            // The engine holds at most one media item.
            return dataSourceUri == null ? 0 : 1;
        }
    }

    @Override
    public void addExternalSubtitle(@NonNull Uri uri, @Nullable String mimeType) {
        Objects.requireNonNull(uri, "uri == null");
        synchronized (lock) {
            if (released) {
                return;
            }

            // The key is uri#mime, so the same URI with a null MIME type and with an explicit one
            // counts as two sources.
            SubtitleSource subtitleSource = new SubtitleSource(uri, mimeType, null, null, false);
            String key = buildSubtitleKey(subtitleSource);

            boolean exists = false;
            for (SubtitleSource item : subtitleSources) {
                if (key.equals(buildSubtitleKey(item))) {
                    exists = true;
                    break;
                }
            }
            // Keeping the source in the list lets the next onPrepared register it again after any
            // reset.
            if (!exists) {
                subtitleSources.add(subtitleSource);
            }

            // Before preparation the source only waits in the list.
            if (!canAddTimedTextSourceLocked()) {
                return;
            }

            // With refreshAndSelect false the new track is not selected. The refresh afterwards
            // makes it appear in getSubtitleTracks.
            tryAddTimedTextSourceLocked(subtitleSource, false);
            refreshTrackInfoLocked();
        }
    }

    /**
     * 创建并配置 MediaPlayer，拆分出来方便 release 后重建。
     */
    @NonNull
    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        // The same attributes, screen-on flag and volume are set again after every reset, because
        // reset clears them.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        player.setScreenOnWhilePlaying(true);
        player.setVolume(volume, volume);

        player.setOnPreparedListener(eventPlayer -> {
            synchronized (lock) {
                // The identity check drops callbacks from any player that resetPlayerToIdleLocked
                // has since replaced.
                if (released || eventPlayer != mediaPlayer) {
                    return;
                }

                // onPrepared 说明这个 MediaPlayer 已正式完成异步 prepare，
                // 后续 getCurrentPosition / getDuration / selectTrack / PlaybackParams 等调用才安全。
                internalState = INTERNAL_STATE_PREPARED;
                durationMs = safeGetDurationLocked();
                currentPositionMs = safeGetCurrentPositionLocked();
                bufferedPositionMs = Math.max(bufferedPositionMs, currentPositionMs);
                // The old session id is kept so that listeners are told only when preparation
                // produced a new one.
                int previousAudioSessionId = audioSessionId;
                audioSessionId = queryAudioSessionIdLocked();
                // Audio-only media reports a size of 0, which updateVideoFormatLocked ignores.
                updateVideoFormatLocked(eventPlayer.getVideoWidth(), eventPlayer.getVideoHeight());

                // External subtitles are applied before the track refresh (the speed waits for the
                // start). Subtitle sources added here only show up in getTrackInfo after they are
                // registered.
                applyPlaybackSpeedLocked();
                applyPendingTimedTextSourcesLocked();
                refreshTrackInfoLocked();

                // The stored seek is issued before READY is reported and before start is called.
                if (pendingSeekPositionMs != TIME_UNSET) {
                    long seekPositionMs = pendingSeekPositionMs;
                    pendingSeekPositionMs = TIME_UNSET;
                    performSeekLocked(seekPositionMs);
                }

                updatePlaybackStateLocked(Player.STATE_READY, false);

                // Only a positive session id that differs from the previous one is announced.
                if (audioSessionId > 0 && audioSessionId != previousAudioSessionId) {
                    notifyAudioSessionIdChanged(audioSessionId);
                }

                // Starting may still be deferred here if the attached surface is not valid yet.
                if (playWhenReady) {
                    startPlaybackLocked();
                } else {
                    updateIsPlayingLocked(false);
                }
            }
        });

        player.setOnCompletionListener(eventPlayer -> {
            synchronized (lock) {
                if (released || eventPlayer != mediaPlayer) {
                    return;
                }

                // When the duration is known, the position is pinned to it, so the reported end
                // position matches the duration exactly.
                internalState = INTERNAL_STATE_PLAYBACK_COMPLETED;
                if (durationMs > 0L) {
                    currentPositionMs = durationMs;
                } else {
                    currentPositionMs = safeGetCurrentPositionLocked();
                }
                bufferedPositionMs = Math.max(bufferedPositionMs, currentPositionMs);
                updatePlaybackStateLocked(Player.STATE_ENDED, false);
                updateIsPlayingLocked(false);
            }
        });

        player.setOnErrorListener((eventPlayer, what, extra) -> {
            synchronized (lock) {
                if (released || eventPlayer != mediaPlayer) {
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener for it.
                    return true;
                }
                // The error codes are folded into the exception message that listeners receive.
                handlePlayerErrorLocked(new IllegalStateException("MediaPlayer error. what=" + what + ", extra=" + extra));
                return true;
            }
        });

        player.setOnBufferingUpdateListener((eventPlayer, percent) -> {
            synchronized (lock) {
                if (released || eventPlayer != mediaPlayer) {
                    return;
                }

                // buffering 百分比需要依赖稳定 duration 才能换算成真实时间位置。
                // 这里做一次兜底缓存，避免首次回调早于 duration 初始化时产生 0 / TIME_UNSET 脏值。
                if ((durationMs == TIME_UNSET || durationMs < 0L)
                        && internalState != INTERNAL_STATE_PREPARING) {
                    durationMs = safeGetDurationLocked();
                }

                // Example: duration 200000 and 25 percent give 50000. If the current position is
                // 60000, 60000 is reported instead. A negative percentage counts as 0.
                if (durationMs > 0L) {
                    bufferedPositionMs = Math.max(
                            currentPositionMs,
                            durationMs * Math.max(0, percent) / 100L
                    );
                } else {
                    bufferedPositionMs = Math.max(bufferedPositionMs, currentPositionMs);
                }
            }
        });

        player.setOnVideoSizeChangedListener((eventPlayer, width, height) -> {
            synchronized (lock) {
                if (released || eventPlayer != mediaPlayer) {
                    return;
                }
                updateVideoFormatLocked(width, height);
            }
        });

        player.setOnInfoListener((eventPlayer, what, extra) -> {
            synchronized (lock) {
                if (released || eventPlayer != mediaPlayer) {
                    return true;
                }

                // The first-frame event fires once per source, because firstFrameRendered is reset
                // only on applying a source or stopping.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (!firstFrameRendered) {
                        firstFrameRendered = true;
                        notifyRenderedFirstFrame();
                    }
                    return true;
                }

                // During a stall the internal state stays STARTED, but listeners see BUFFERING and
                // not playing.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    updatePlaybackStateLocked(Player.STATE_BUFFERING, true);
                    updateIsPlayingLocked(false);
                    return true;
                }

                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    // Playing is reported again only if the player is still STARTED, and an ended
                    // item reports ENDED instead of READY.
                    updatePlaybackStateLocked(internalState == INTERNAL_STATE_PLAYBACK_COMPLETED
                            ? Player.STATE_ENDED
                            : Player.STATE_READY, false);
                    updateIsPlayingLocked(internalState == INTERNAL_STATE_STARTED);
                    return true;
                }

                // Returning false reports all other info codes as unhandled.
                return false;
            }
        });

        player.setOnTimedTextListener((eventPlayer, text) -> {
            synchronized (lock) {
                if (released || eventPlayer != mediaPlayer) {
                    return;
                }
                // A null text object becomes null output, which clears the displayed subtitle.
                notifySubtitleTextOutput(text == null ? null : text.getText());
            }
        });

        player.setOnSeekCompleteListener(eventPlayer -> {
            synchronized (lock) {
                if (released || eventPlayer != mediaPlayer) {
                    return;
                }
                // 收到 onSeekComplete 后才继续执行缓存的下一次 seek，或恢复播放。
                seekInProgress = false;
                // The actual position is read again, because it can differ from the requested
                // target, for example when a network source seeks to a previous sync frame.
                currentPositionMs = safeGetCurrentPositionLocked();
                bufferedPositionMs = Math.max(bufferedPositionMs, currentPositionMs);

                // A queued target starts the next seek right away. The READY update and any start
                // wait for that seek to complete.
                if (pendingSeekPositionMs != TIME_UNSET) {
                    long nextSeekPositionMs = pendingSeekPositionMs;
                    pendingSeekPositionMs = TIME_UNSET;
                    performSeekLocked(nextSeekPositionMs);
                    return;
                }

                if (internalState == INTERNAL_STATE_STARTED
                        || internalState == INTERNAL_STATE_PREPARED
                        || internalState == INTERNAL_STATE_PAUSED
                        || internalState == INTERNAL_STATE_PLAYBACK_COMPLETED) {
                    updatePlaybackStateLocked(internalState == INTERNAL_STATE_PLAYBACK_COMPLETED
                            ? Player.STATE_ENDED
                            : Player.STATE_READY, false);
                    // A seek issued from the end has already moved the state from
                    // PLAYBACK_COMPLETED to PAUSED, so with playWhenReady set, playback restarts
                    // here.
                    if (playWhenReady && internalState != INTERNAL_STATE_STARTED
                            && internalState != INTERNAL_STATE_PLAYBACK_COMPLETED) {
                        startPlaybackLocked();
                    } else {
                        updateIsPlayingLocked(internalState == INTERNAL_STATE_STARTED);
                    }
                }
            }
        });

        // Uses the parameter because the new player is not yet stored in the field.
        bindAttachedSurfaceLocked(player);
        return player;
    }

    /**
     * 使 MediaPlayer 回到 IDLE 状态，尽量通过 reset 复用对象，失败再重建。
     */
    private void resetPlayerToIdleLocked() {
        // A seek on the old player never completes after a reset, so the flag is cleared here.
        seekInProgress = false;
        if (mediaPlayer == null) {
            mediaPlayer = createMediaPlayer();
            internalState = INTERNAL_STATE_IDLE;
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setVolume(volume, volume);
            bindAttachedSurfaceLocked();
            internalState = INTERNAL_STATE_IDLE;
        } catch (RuntimeException e) {
            try {
                mediaPlayer.release();
            } catch (RuntimeException ignored) {
            }
            mediaPlayer = createMediaPlayer();
            internalState = INTERNAL_STATE_IDLE;
        }
    }

    /**
     * 将最近保存的数据源写入 MediaPlayer。
     *
     * @return 是否成功设置 DataSource
     */
    private boolean applyStoredDataSourceLocked() {
        if (dataSourceContext == null || dataSourceUri == null) {
            return false;
        }

        // MediaPlayer accepts setDataSource only in its idle state, so the reset must come first.
        resetPlayerToIdleLocked();
        // Subtitle registrations and track ids belong to the previous preparation. Clearing them
        // lets the next onPrepared register the subtitles again.
        appliedSubtitleKeys.clear();
        clearTrackStateLocked();
        firstFrameRendered = false;

        try {
            mediaPlayer.setDataSource(dataSourceContext, dataSourceUri, dataSourceHeaders);
            bindAttachedSurfaceLocked();
            internalState = INTERNAL_STATE_INITIALIZED;
            return true;
        } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
            // On failure the engine enters ERROR and notifies listeners, and callers see false.
            handlePlayerErrorLocked(e);
            return false;
        }
    }

    /**
     * 将当前 SurfaceView 绑定到 MediaPlayer，若 Surface 不可用则解除绑定。
     */
    private void bindAttachedSurfaceLocked() {
        bindAttachedSurfaceLocked(mediaPlayer);
    }

    private void bindAttachedSurfaceLocked(@Nullable MediaPlayer player) {
        if (player == null) {
            return;
        }
        try {
            if (attachedSurfaceView == null) {
                player.setDisplay(null);
                return;
            }
            SurfaceHolder holder = attachedSurfaceView.getHolder();
            // A display whose surface is missing or invalid is unbound, not bound.
            if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
                player.setDisplay(null);
                return;
            }
            player.setDisplay(holder);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * 真正发起 MediaPlayer.start。
     */
    private void startPlaybackLocked() {
        if (mediaPlayer == null) {
            return;
        }
        // Any other state is ignored; a PREPARING engine is started later by onPrepared.
        if (internalState != INTERNAL_STATE_PREPARED
                && internalState != INTERNAL_STATE_PAUSED
                && internalState != INTERNAL_STATE_PLAYBACK_COMPLETED) {
            return;
        }

        // prepared / paused / completed 三种状态都可以触发 start：
        // - prepared：首次开始播放；
        // - paused：恢复播放；
        // - playbackCompleted：重新开始播放。
        if (!hasSurfaceAvailableLocked()) {
            // 已绑定 SurfaceView 但 Surface 尚不可用时，用 pending 标记保留调用方的播放意图，
            // 等 Surface 真正可用后再继续播放。
            pendingStartAfterSurface = true;
            return;
        }
        pendingStartAfterSurface = false;

        try {
            // Speed is applied right after start, so a value set while paused or before preparing
            // takes effect.
            mediaPlayer.start();
            // The state is set before the speed is applied, because canApplyPlaybackParamsLocked
            // requires STARTED.
            internalState = INTERNAL_STATE_STARTED;
            applyPlaybackSpeedLocked();
            currentPositionMs = safeGetCurrentPositionLocked();
            updatePlaybackStateLocked(Player.STATE_READY, false);
            updateIsPlayingLocked(true);
        } catch (IllegalStateException e) {
            handlePlayerErrorLocked(e);
        }
    }

    /**
     * 判断当前是否已经拿到可用于视频输出的 Surface。
     *
     * <p>未绑定 SurfaceView 时视为可用；已绑定时只有 Surface 有效才可用。</p>
     */
    private boolean hasSurfaceAvailableLocked() {
        if (attachedSurfaceView == null) {
            return true;
        }
        SurfaceHolder holder = attachedSurfaceView.getHolder();
        return holder != null && holder.getSurface() != null && holder.getSurface().isValid();
    }

    /**
     * 真正执行 seek。
     */
    private void performSeekLocked(long positionMs) {
        if (mediaPlayer == null) {
            return;
        }

        // The target is clamped again, because the duration may have become known after the
        // request was stored.
        long safePositionMs = Math.max(0L, clampToDurationLocked(positionMs));

        try {
            // seek 主动串行化：只有收到 onSeekComplete 后，才允许再次 seekTo 或恢复 start。
            // 网络源使用 SEEK_PREVIOUS_SYNC，本地源使用 SEEK_CLOSEST。
            seekInProgress = true;
            // The state stays visibly BUFFERING until onSeekComplete reports READY or ENDED.
            updatePlaybackStateLocked(Player.STATE_BUFFERING, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int seekMode = isNetworkDataSource
                        ? MediaPlayer.SEEK_PREVIOUS_SYNC
                        : MediaPlayer.SEEK_CLOSEST;
                mediaPlayer.seekTo(safePositionMs, seekMode);
            } else {
                // Older API levels take int milliseconds. The cap stops overflow, so 3000000000
                // becomes Integer.MAX_VALUE.
                mediaPlayer.seekTo((int) Math.min(Integer.MAX_VALUE, safePositionMs));
            }
            currentPositionMs = safePositionMs;
            // Moving from PLAYBACK_COMPLETED to PAUSED lets onSeekComplete and startPlaybackLocked
            // treat the player as resumable.
            if (internalState == INTERNAL_STATE_PLAYBACK_COMPLETED) {
                internalState = INTERNAL_STATE_PAUSED;
            }
        } catch (IllegalStateException e) {
            seekInProgress = false;
            handlePlayerErrorLocked(e);
        }
    }

    /**
     * 将倍速设置应用到 MediaPlayer，仅在 API 23+ 上生效。
     */
    private void applyPlaybackSpeedLocked() {
        if (mediaPlayer == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // On API levels below 23 the stored speed is forced back to 1.
            playbackSpeed = PlaybackParameters.DEFAULT.speed;
            return;
        }

        if (!canApplyPlaybackParamsLocked()) {
            return;
        }

        try {
            // The player's current params are read and only the speed is changed. A failure leaves
            // the stored speed to be tried again at the next start.
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
        } catch (RuntimeException ignored) {
        }
    }

    private boolean canApplyPlaybackParamsLocked() {
        // A non-zero speed starts a prepared or paused MediaPlayer, so it is applied only while
        // playing; startPlaybackLocked applies it at each start.
        return internalState == INTERNAL_STATE_STARTED;
    }

    /**
     * 在 prepared 阶段补挂外部字幕源。
     *
     * <p>此时 MediaPlayer 已进入可用 timed text 添加阶段，补挂后刷新轨道列表才能让新增字幕稳定映射到轨道索引。
     * 若存在默认字幕且当前未选择字幕，则自动选择最后一条字幕轨。</p>
     */
    private void applyPendingTimedTextSourcesLocked() {
        if (!canAddTimedTextSourceLocked()) {
            return;
        }
        boolean anyApplied = false;
        boolean shouldAutoSelect = false;
        // Every source is tried; keys that are already registered are skipped and do not count as
        // applied.
        for (SubtitleSource source : subtitleSources) {
            boolean applied = tryAddTimedTextSourceLocked(source, false);
            anyApplied = anyApplied || applied;
            // The default flag is honoured even if that source's own registration failed.
            if (source.isDefault()) {
                shouldAutoSelect = true;
            }
        }
        if (anyApplied) {
            refreshTrackInfoLocked();
            if (shouldAutoSelect && selectedSubtitleTrackId == null && !subtitleTracks.isEmpty()) {
                // The track picked is the last entry of subtitleTracks, meaning the subtitle track
                // with the highest getTrackInfo index.
                selectSubtitleTrack(subtitleTracks.get(subtitleTracks.size() - 1).getId());
            }
        }
    }

    /**
     * 尝试把单个字幕源注册到 MediaPlayer。
     *
     * <p>该方法只负责一条字幕挂载，失败时不抛异常，返回 false。</p>
     */
    private boolean tryAddTimedTextSourceLocked(
            @NonNull SubtitleSource source,
            boolean refreshAndSelect
    ) {
        if (mediaPlayer == null || dataSourceContext == null || !canAddTimedTextSourceLocked()) {
            return false;
        }
        String key = buildSubtitleKey(source);
        // A source that is already registered returns false, so it does not trigger another
        // refresh.
        if (appliedSubtitleKeys.contains(key)) {
            return false;
        }

        String mimeType = resolveTimedTextMimeType(source.getMimeType(), source.getUri());
        try {
            mediaPlayer.addTimedTextSource(dataSourceContext, source.getUri(), mimeType);
            appliedSubtitleKeys.add(key);
            // With this flag set, the last subtitle track is selected right after the refresh.
            if (refreshAndSelect) {
                refreshTrackInfoLocked();
                if (!subtitleTracks.isEmpty()) {
                    selectSubtitleTrack(subtitleTracks.get(subtitleTracks.size() - 1).getId());
                }
            }
            return true;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException ignored) {
            // 单条字幕挂载失败采用跳过策略，保证异常字幕源不影响整体播放链路。
            return false;
        }
    }

    private boolean canAddTimedTextSourceLocked() {
        return internalState == INTERNAL_STATE_PREPARED
                || internalState == INTERNAL_STATE_STARTED
                || internalState == INTERNAL_STATE_PAUSED
                || internalState == INTERNAL_STATE_STOPPED
                || internalState == INTERNAL_STATE_PLAYBACK_COMPLETED;
    }

    /**
     * 当前状态是否可以安全执行音轨/字幕轨选择。
     *
     * <p>仅在 prepared 及之后的状态（含 stopped、completed）允许轨道操作，
     * 排除 Idle / Initialized / Preparing / Error / Released 等状态。</p>
     */
    private boolean canSelectTrackLocked() {
        return internalState == INTERNAL_STATE_PREPARED
                || internalState == INTERNAL_STATE_STARTED
                || internalState == INTERNAL_STATE_PAUSED
                || internalState == INTERNAL_STATE_STOPPED
                || internalState == INTERNAL_STATE_PLAYBACK_COMPLETED;
    }

    /**
     * 刷新轨道缓存，并校正已选择的轨道 id。
     */
    private void refreshTrackInfoLocked() {
        // The lists are cleared first. Outside the allowed states they stay empty while the
        // selected ids are left untouched.
        audioTracks.clear();
        subtitleTracks.clear();
        videoTracks.clear();
        audioTrackIndexMap.clear();
        subtitleTrackIndexMap.clear();
        videoTrackIndexMap.clear();

        if (mediaPlayer == null || !canSelectTrackLocked()) {
            return;
        }

        MediaPlayer.TrackInfo[] originalTrackInfos;
        try {
            originalTrackInfos = mediaPlayer.getTrackInfo();
        } catch (RuntimeException ignored) {
            return;
        }
        if (originalTrackInfos == null || originalTrackInfos.length == 0) {
            return;
        }

        boolean hasApplicableAudioTrack = false;
        boolean hasApplicableSubtitleTrack = false;
        boolean hasApplicableVideoTrack = false;

        // The loop index is the raw getTrackInfo position. Null entries are skipped but still use
        // up an index.
        for (int index = 0; index < originalTrackInfos.length; index++) {
            MediaPlayer.TrackInfo trackInfo = originalTrackInfos[index];
            if (trackInfo == null) {
                continue;
            }

            int trackType = trackInfo.getTrackType();
            if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                String id = buildTrackId(C.TRACK_TYPE_AUDIO, index);
                audioTracks.add(buildTrackInfo(trackInfo, id, index, C.TRACK_TYPE_AUDIO));
                audioTrackIndexMap.put(id, index);
                // These flags record whether the current selection still exists among the new
                // tracks.
                hasApplicableAudioTrack = hasApplicableAudioTrack || Objects.equals(id, selectedAudioTrackId);
            } else if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    || trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
                String id = buildTrackId(C.TRACK_TYPE_TEXT, index);
                subtitleTracks.add(buildTrackInfo(trackInfo, id, index, C.TRACK_TYPE_TEXT));
                subtitleTrackIndexMap.put(id, index);
                hasApplicableSubtitleTrack = hasApplicableSubtitleTrack || Objects.equals(id, selectedSubtitleTrackId);
            } else if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                String id = buildTrackId(C.TRACK_TYPE_VIDEO, index);
                videoTracks.add(buildTrackInfo(trackInfo, id, index, C.TRACK_TYPE_VIDEO));
                videoTrackIndexMap.put(id, index);
                hasApplicableVideoTrack = hasApplicableVideoTrack || Objects.equals(id, selectedVideoTrackId);
            }
        }

        if (!hasApplicableAudioTrack) {
            // The first track becomes the recorded selection without any call to the player; with
            // ids "1:0" and "1:1" and none selected, "1:0" is recorded.
            selectedAudioTrackId = audioTracks.isEmpty() ? null : audioTracks.get(0).getId();
        }

        if (!hasApplicableSubtitleTrack) {
            selectedSubtitleTrackId = null;
        }

        if (!hasApplicableVideoTrack) {
            selectedVideoTrackId = videoTracks.isEmpty() ? null : videoTracks.get(0).getId();
        }
    }

    /**
     * 将系统 TrackInfo 转换为 TrackInfo。
     *
     * <p>MediaPlayer 原生只提供语言 / 轨道类型等少量元数据，这里补齐 id、label、trackType。</p>
     */
    @NonNull
    private TrackInfo buildTrackInfo(
            @NonNull MediaPlayer.TrackInfo trackInfo,
            @NonNull String id,
            int originalIndex,
            int trackType
    ) {
        String language = normalizeLanguage(trackInfo.getLanguage());
        String mimeType = extractMimeType(trackInfo);

        String labelPrefix;
        if (trackType == C.TRACK_TYPE_AUDIO) {
            labelPrefix = "Audio";
        } else if (trackType == C.TRACK_TYPE_VIDEO) {
            labelPrefix = "Video";
        } else {
            labelPrefix = "Subtitle";
        }

        // Example: index 2 with language "eng" gives "Audio 3 (eng)". Without a language, the
        // label is just "Audio 3".
        String label = labelPrefix + " " + (originalIndex + 1);
        if (language != null && !language.isEmpty()) {
            label = label + " (" + language + ")";
        }

        return new TrackInfo(id, language, label, mimeType, trackType);
    }

    /**
     * 读取轨道 mimeType，失败时安静降级为 null。
     */
    @Nullable
    private String extractMimeType(@NonNull MediaPlayer.TrackInfo trackInfo) {
        try {
            MediaFormat trackFormat = trackInfo.getFormat();
            if (trackFormat != null && trackFormat.containsKey(MediaFormat.KEY_MIME)) {
                return trackFormat.getString(MediaFormat.KEY_MIME);
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * 统一语言字符串格式，避免 "und" 直接以脏值展示给 UI。
     */
    @Nullable
    private String normalizeLanguage(@Nullable String rawLanguage) {
        if (rawLanguage == null) {
            return null;
        }
        String normalized = rawLanguage.trim();
        // "und" is the ISO 639 code for an undetermined language; for example, " UND " becomes
        // null.
        if (normalized.isEmpty() || "und".equalsIgnoreCase(normalized)) {
            return null;
        }
        return normalized;
    }

    @NonNull
    private String buildTrackId(int trackType, int originalIndex) {
        // Example: an audio track (C.TRACK_TYPE_AUDIO = 1) at raw index 2 gets the id "1:2".
        return trackType + ":" + originalIndex;
    }

    @NonNull
    private String buildSubtitleKey(@NonNull SubtitleSource subtitleSource) {
        return buildSubtitleKey(subtitleSource.getUri(), subtitleSource.getMimeType());
    }

    @NonNull
    private String buildSubtitleKey(@NonNull Uri uri, @Nullable String mimeType) {
        // A null MIME type gives an empty suffix, so "uri#" and "uri#application/x-subrip" are
        // different keys.
        return uri.toString() + "#" + (mimeType == null ? "" : mimeType);
    }

    /**
     * 推断字幕的 timed text mimeType。
     *
     * <p>调用方显式传入的类型中包含 subrip / srt 时统一为 SRT；其他非空类型原样返回；
     * 未传入类型时默认按 SRT 处理。</p>
     */
    @NonNull
    private String resolveTimedTextMimeType(@Nullable String requestedMimeType, @NonNull Uri uri) {
        if (requestedMimeType != null) {
            // The lowercase copy is used only for matching; for example "SubRip" maps to SRT,
            // while "text/vtt" is returned exactly as the caller gave it.
            String normalized = requestedMimeType.trim().toLowerCase(Locale.US);
            if (normalized.contains("subrip") || normalized.contains("srt")) {
                return "application/x-subrip";
            }
            if (!normalized.isEmpty()) {
                return requestedMimeType;
            }
        }
        // Whatever the file name, a missing or blank type resolves to SRT.
        String lastSegment = uri.getLastPathSegment();
        if (lastSegment != null && lastSegment.toLowerCase(Locale.US).endsWith(".srt")) {
            return "application/x-subrip";
        }
        return "application/x-subrip";
    }

    /**
     * Resets only values tied to the current item; playWhenReady, speed and volume are kept.
     */
    private void resetPlaybackMetadataLocked() {
        durationMs = TIME_UNSET;
        currentPositionMs = 0L;
        bufferedPositionMs = 0L;
        // The session id is read again from whichever player is current.
        audioSessionId = queryAudioSessionIdLocked();
        videoFormat = null;
        firstFrameRendered = false;
        pendingStartAfterSurface = false;
    }

    /**
     * Unlike refreshTrackInfoLocked, this also forgets the selected ids.
     */
    private void clearTrackStateLocked() {
        audioTracks.clear();
        subtitleTracks.clear();
        videoTracks.clear();
        audioTrackIndexMap.clear();
        subtitleTrackIndexMap.clear();
        videoTrackIndexMap.clear();
        selectedAudioTrackId = null;
        selectedSubtitleTrackId = null;
        selectedVideoTrackId = null;
    }

    private void updatePlaybackStateLocked(int newState, boolean newLoading) {
        // A change in loading alone also notifies, carrying the same state; going from BUFFERING
        // with loading to BUFFERING without it reports BUFFERING again.
        boolean changed = playbackState != newState || loading != newLoading;
        playbackState = newState;
        loading = newLoading;
        if (changed) {
            notifyPlaybackStateChanged(newState);
        }
    }

    private void updateIsPlayingLocked(boolean newPlaying) {
        if (playing == newPlaying) {
            return;
        }
        playing = newPlaying;
        notifyIsPlayingChanged(newPlaying);
    }

    private void updateVideoFormatLocked(int width, int height) {
        // Zero or negative sizes are ignored, so the previous format is kept.
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean changed = videoFormat == null
                || videoFormat.getWidth() != width
                || videoFormat.getHeight() != height;
        // The format object is rebuilt every time, but listeners hear only about an actual size
        // change.
        videoFormat = new VideoFormat(width, height, 0f, 1f, 0);
        if (changed) {
            notifyVideoSizeChanged(width, height);
        }
    }

    private int queryAudioSessionIdLocked() {
        if (mediaPlayer == null) {
            return 0;
        }
        try {
            return mediaPlayer.getAudioSessionId();
        } catch (IllegalStateException ignored) {
            return 0;
        }
    }

    private long safeGetCurrentPositionLocked() {
        if (mediaPlayer == null) {
            // Falls back to the cached position when there is no player or the player rejects the
            // query.
            return Math.max(0L, currentPositionMs);
        }
        try {
            return Math.max(0L, mediaPlayer.getCurrentPosition());
        } catch (IllegalStateException ignored) {
            return Math.max(0L, currentPositionMs);
        }
    }

    private long safeGetDurationLocked() {
        if (mediaPlayer == null) {
            return durationMs;
        }
        try {
            int duration = mediaPlayer.getDuration();
            // A negative duration, such as MediaPlayer's -1 for live content, is mapped to
            // TIME_UNSET.
            return duration >= 0 ? duration : TIME_UNSET;
        } catch (IllegalStateException ignored) {
            return durationMs;
        }
    }

    /**
     * 将位置裁剪到当前 duration 范围内。若 duration 尚未可用，则仅保证非负。
     */
    private long clampToDurationLocked(long positionMs) {
        // Goes through getDuration, which may query the player and cache the result.
        long duration = getDuration();
        if (duration == TIME_UNSET || duration < 0L) {
            return Math.max(0L, positionMs);
        }
        return Math.max(0L, Math.min(duration, positionMs));
    }

    private float clampVolume(float volume) {
        if (Float.isNaN(volume)) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, volume));
    }

    /**
     * 处理播放器错误。
     *
     * <p>对于 Android 系统媒体框架，错误后唯一安全的方式是 reset / release，再重新初始化。
     * 因此这里直接回到 Error 状态，后续 prepare / play 会重新设置数据源。</p>
     */
    private void handlePlayerErrorLocked(@NonNull Exception exception) {
        // The player itself is not reset here; the next prepare, play or stop re-applies the
        // stored source, and that resets it.
        internalState = INTERNAL_STATE_ERROR;
        seekInProgress = false;
        pendingSeekPositionMs = TIME_UNSET;
        pendingStartAfterSurface = false;
        updatePlaybackStateLocked(Player.STATE_IDLE, false);
        updateIsPlayingLocked(false);
        // Listeners are notified last, so an engine queried from inside onPlayerError already
        // reports idle and not playing.
        notifyPlayerError(exception);
    }

    private void notifyPlaybackStateChanged(int playbackState) {
        // Every caller holds the lock, so listeners run synchronously on that thread. Calling back
        // into the engine re-enters the lock, while other threads wait.
        for (EngineListener listener : engineListeners) {
            listener.onPlaybackStateChanged(playbackState);
        }
    }

    private void notifyIsPlayingChanged(boolean isPlaying) {
        for (EngineListener listener : engineListeners) {
            listener.onIsPlayingChanged(isPlaying);
        }
    }

    private void notifyPlayerError(@NonNull Exception exception) {
        for (EngineListener listener : engineListeners) {
            listener.onPlayerError(exception);
        }
    }

    private void notifyAudioSessionIdChanged(int audioSessionId) {
        for (EngineListener listener : engineListeners) {
            listener.onAudioSessionIdChanged(audioSessionId);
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

    private void notifySubtitleTextOutput(@Nullable String textOutput) {
        for (EngineListener listener : engineListeners) {
            listener.onSubtitleTextOutput(textOutput);
        }
    }

    private float sanitizePlaybackSpeed(float speed) {
        return speed > 0f ? speed : PlaybackParameters.DEFAULT.speed;
    }

    /**
     * SurfaceHolder 回调。
     *
     * <p>MediaPlayer 只在 Surface 可用时才绑定视频输出，Surface 创建或变化时重新 setDisplay，
     * 销毁时解除绑定。</p>
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            synchronized (lock) {
                // Events are ignored after release or when there is no player or view.
                if (released || mediaPlayer == null || attachedSurfaceView == null) {
                    return;
                }
                // Events from a holder other than the attached view's are ignored.
                if (attachedSurfaceView.getHolder() == holder) {
                    bindAttachedSurfaceLocked();
                    // This resumes a start deferred by startPlaybackLocked, provided the caller
                    // still wants playback.
                    if (pendingStartAfterSurface && playWhenReady) {
                        pendingStartAfterSurface = false;
                        startPlaybackLocked();
                    }
                }
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            synchronized (lock) {
                if (released || mediaPlayer == null || attachedSurfaceView == null) {
                    return;
                }
                if (attachedSurfaceView.getHolder() == holder) {
                    // The display is bound again whenever the surface format or size changes.
                    bindAttachedSurfaceLocked();
                }
            }
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            synchronized (lock) {
                if (released || mediaPlayer == null || attachedSurfaceView == null) {
                    return;
                }
                // The display is cleared before the surface goes away. A later start is deferred
                // until a valid surface returns.
                if (attachedSurfaceView.getHolder() == holder) {
                    try {
                        mediaPlayer.setDisplay(null);
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        }
    };
}
