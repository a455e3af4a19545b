/*
 * Adapts an IPlayerEngine to the Media3 Player interface so Media3 callers can drive it. Play,
 * pause, seek, speed, volume, surface and track-selection calls go to the engine. The media item
 * list, repeat and shuffle modes, playlist metadata, device volume and audio attributes are kept
 * only in bridge fields; of the queue methods, only clearMediaItems also reaches the engine. An
 * anonymous EngineListener registered in the constructor copies engine events into mirror fields
 * and passes them to dispatchListenerCallbacks, which delivers each listener callback followed by
 * a matching onEvents on the main looper. Several getters re-read the engine on every call and
 * refresh their mirror field.
 */
package org.evnenex.tyty.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.FlagSet;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.evnenex.tyty.util.FileLogger;

/**
 * Media3 对外门面，负责把 Media3 的 {@link Player} 接口翻译成基于 {@link IPlayerEngine} 的播放控制。
 * 自己不直接操作播放数据面，只做接口适配和回调交接。
 */
public final class Media3PlayerBridge implements Player {

    /**
     * Engine 回调到外层监听器的翻译接口。
     */
    private interface ListenerCallback {
        /**
         * 具体投递逻辑，由各业务方法传入。
         *
         * @param listener 当前注册在 bridge 上的监听器
         */
        void onDispatch(Listener listener);
    }

    /**
     * 当前模块允许导出的 Media3 能力集合。
     */
    private final Player.Commands availableCommands;

    /**
     * bridge 注册到 engine 上的内部监听器，负责统一把底层事件翻译成 Media3 事件。
     */
    private final EngineListener bridgeEngineListener;

    /**
     * bridge 对外暴露的媒体条目队列，与 engine 内部队列分开维护。
     */
    private final List<MediaItem> mediaItems;

    /**
     * Log tag for every FileLogger call in the bridge.
     */
    private static final String TAG = "Media3PlayerBridge";

    /**
     * 当前门面对应的底层播放引擎。
     */
    private final IPlayerEngine engine;

    /**
     * engine 回调可能来自非主线程，bridge 需要切回应用主线程再转发给监听器。
     */
    private final Handler mainHandler;

    /**
     * 应用主线程 looper，监听器回调在此线程上投递。
     */
    private final Looper applicationLooper;

    /**
     * 当前注册在 bridge 上的 Media3 监听器集合。
     */
    private final CopyOnWriteArraySet<Listener> listeners;

    /**
     * bridge 自己维护的后退 seek 增量。
     */
    private static final long SEEK_BACK_INCREMENT_MS = 10_000L;

    /**
     * bridge 自己维护的前进 seek 增量。
     */
    private static final long SEEK_FORWARD_INCREMENT_MS = 10_000L;

    /**
     * seekToPrevious 的最大回退阈值。
     */
    private static final long MAX_SEEK_TO_PREVIOUS_POSITION_MS = 3_000L;

    /**
     * bridge 当前对外暴露的轨道选择参数。
     */
    private TrackSelectionParameters trackSelectionParameters;

    /**
     * bridge 同步到 Media3 事件链上的播放参数快照。
     */
    private PlaybackParameters playbackParameters;

    /**
     * bridge 当前对外暴露的播放队列元数据。
     */
    private MediaMetadata playlistMetadata;

    /**
     * 当前 bridge 同步给 Media3 的音频属性快照。
     */
    private AudioAttributes audioAttributes;

    /**
     * bridge 当前对外暴露的视频尺寸快照。
     */
    private VideoSize videoSize;

    /**
     * bridge 当前向 Media3 输出的文本和字幕 cue 快照。
     */
    private CueGroup currentCues;

    /**
     * bridge 当前对外暴露的设备信息。
     */
    private DeviceInfo deviceInfo;

    /**
     * 当前挂接 surface 的尺寸快照。
     */
    private Size surfaceSize;

    /**
     * 最近一次由 bridge 产出或同步的 play-when-ready 状态。
     */
    private boolean playWhenReady;

    /**
     * 最近一次由 bridge 产出或同步的实际播放状态。
     */
    private boolean isPlaying;

    /**
     * 最近一次由 bridge 观察到的加载状态。
     */
    private boolean isLoading;

    /**
     * 最近一次由 bridge 产出或同步的播放状态码。
     */
    private int playbackState;

    /**
     * 当前门面级 repeat 模式，只做队列语义透传，不直接改动 engine。
     */
    private int repeatMode;

    /**
     * 当前门面级 shuffle 开关，只做队列语义透传，不直接改动 engine。
     */
    private boolean shuffleModeEnabled;

    /**
     * bridge 对外缓存的音量镜像。
     */
    private float volume;

    /**
     * 最近一次同步的 audio session id 镜像。
     */
    private int audioSessionId;

    /**
     * 最近一次由 bridge 设置的设备音量镜像。
     */
    private int deviceVolume;

    /**
     * bridge 当前设备静音状态镜像。
     */
    private boolean deviceMuted;

    /**
     * 最近一次透传给 Media3 的错误对象；清空后表示当前没有错误。
     */
    private PlaybackException playerError;

    /**
     * 当前通过 {@link #setVideoSurfaceView(SurfaceView)} 挂接的 surface 宿主，用于 clear 校验。
     */
    private SurfaceView attachedSurfaceView;

    /**
     * bridge 是否已经被统一释放。
     */
    private boolean released;

    /**
     * 创建 Media3 对外门面。
     *
     * @param engine 底层播放引擎
     */
    public Media3PlayerBridge(@Nonnull IPlayerEngine engine) {
        // Fails fast with a NullPointerException carrying "engine == null" before any later line
        // reads from the engine.
        this.engine = Objects.requireNonNull(engine, "engine == null");
        // The handler and applicationLooper are both bound to the main looper, so postToMainThread
        // can compare the current looper with applicationLooper and post through this handler when
        // they differ.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.applicationLooper = Looper.getMainLooper();
        this.listeners = new CopyOnWriteArraySet<>();
        this.mediaItems = new ArrayList<>();
        // Starts from the context-free default parameters; the value is replaced only by
        // setTrackSelectionParameters and is never read back from the engine.
        this.trackSelectionParameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT;
        // Seeds the parameters from the engine's current speed; a speed that is zero, negative or
        // NaN becomes 1.
        this.playbackParameters = new PlaybackParameters(sanitizeSpeed(engine.getPlaybackSpeed()));
        this.playlistMetadata = MediaMetadata.EMPTY;
        this.audioAttributes = AudioAttributes.DEFAULT;
        this.videoSize = VideoSize.UNKNOWN;
        this.currentCues = CueGroup.EMPTY_TIME_ZERO;
        this.deviceInfo = DeviceInfo.UNKNOWN;
        this.surfaceSize = Size.UNKNOWN;
        // These four mirrors start from the engine's current values, so the first play(), pause()
        // or setPlayWhenReady() compares against real engine state rather than a default.
        this.playWhenReady = engine.getPlayWhenReady();
        this.isPlaying = engine.isPlaying();
        this.isLoading = engine.isLoading();
        this.playbackState = engine.getPlaybackState();
        this.repeatMode = Player.REPEAT_MODE_OFF;
        this.shuffleModeEnabled = false;
        this.volume = 1F;
        this.audioSessionId = engine.getAudioSessionId();
        // Device volume and mute are bridge-only values; nothing reads them from the engine, so
        // they start at 0 and false.
        this.deviceVolume = 0;
        this.deviceMuted = false;
        // Builds an initial video size from the engine's format alone; without a usable format,
        // videoSize stays VideoSize.UNKNOWN.
        updateVideoSizeFromEngine();
        // The command set is built once and never changes, so isCommandAvailable and
        // getAvailableCommands always report the same answers.
        this.availableCommands = buildAvailableCommands();
        // Created after every mirror field is initialised because its callbacks write those fields
        // as soon as the engine starts calling it.
        this.bridgeEngineListener = new EngineListener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The previous loading flag is captured before it is overwritten so a change can
                // be detected, for example false then true gives loadingChanged == true.
                boolean wasLoading = Media3PlayerBridge.this.isLoading;
                Media3PlayerBridge.this.playbackState = playbackState;
                // The engine callback carries only the state, so the loading flag is read from the
                // engine here, on the calling thread.
                boolean loading = engine.isLoading();
                Media3PlayerBridge.this.isLoading = loading;
                boolean loadingChanged = wasLoading != loading;
                // When loading changed, both event flags go into one onEvents call; otherwise only
                // the playback-state flag is sent.
                int[] events = loadingChanged
                        ? new int[]{Player.EVENT_PLAYBACK_STATE_CHANGED,
                                Player.EVENT_IS_LOADING_CHANGED}
                        : new int[]{Player.EVENT_PLAYBACK_STATE_CHANGED};
                // The lambda runs later on the main thread when called from another thread.
                // getPlayWhenReady() is therefore read at delivery time; the loading flag is the
                // one this callback saw.
                dispatchListenerCallbacks(events, listener -> {
                    listener.onPlaybackStateChanged(playbackState);
                    // Also delivers the older combined onPlayerStateChanged callback, so listeners
                    // that use either form receive the state.
                    listener.onPlayerStateChanged(getPlayWhenReady(), playbackState);
                    if (loadingChanged) {
                        // Both the current and the older loading callbacks get the same value.
                        listener.onIsLoadingChanged(loading);
                        listener.onLoadingChanged(loading);
                    }
                });
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The mirror is updated at once on the engine's thread, before the posted delivery
                // runs, so isPlaying mirrors are current even while delivery is pending.
                Media3PlayerBridge.this.isPlaying = isPlaying;
                dispatchListenerCallbacks(
                        new int[]{Player.EVENT_IS_PLAYING_CHANGED},
                        listener -> listener.onIsPlayingChanged(isPlaying)
                );
            }

            @Override
            public void onPlayerError(Exception e) {
                // Logs the exception's simple class name and message together with the stack trace
                // before it is wrapped.
                FileLogger.e(TAG, "onPlayerError: type=" + e.getClass().getSimpleName()
                        + ", message=" + e.getMessage(), e);
                // The wrapped exception is kept in playerError until prepare() clears it, and the
                // same instance is delivered to listeners.
                PlaybackException playbackException = wrapPlaybackException(e);
                Media3PlayerBridge.this.playerError = playbackException;
                dispatchListenerCallbacks(
                        new int[]{Player.EVENT_PLAYER_ERROR},
                        listener -> {
                            // Each listener receives the same object through both onPlayerError
                            // and onPlayerErrorChanged.
                            listener.onPlayerError(playbackException);
                            listener.onPlayerErrorChanged(playbackException);
                        }
                );
            }

            @Override
            public void onAudioSessionIdChanged(int sessionId) {
                Media3PlayerBridge.this.audioSessionId = sessionId;
                dispatchListenerCallbacks(
                        new int[]{Player.EVENT_AUDIO_SESSION_ID},
                        listener -> listener.onAudioSessionIdChanged(sessionId)
                );
            }

            @Override
            public void onVideoSizeChanged(int width, int height) {
                // The callback size takes priority, and buildVideoSize fills in any non-positive
                // width or height from the engine's latest format.
                Media3PlayerBridge.this.videoSize = buildVideoSize(
                        width,
                        height,
                        engine.getVideoFormat()
                );
                dispatchListenerCallbacks(
                        new int[]{Player.EVENT_VIDEO_SIZE_CHANGED},
                        listener -> listener.onVideoSizeChanged(Media3PlayerBridge.this.videoSize)
                );
            }

            @Override
            public void onRenderedFirstFrame() {
                // No mirror field is kept for the first frame; the event is only forwarded.
                dispatchListenerCallbacks(
                        new int[]{Player.EVENT_RENDERED_FIRST_FRAME},
                        Listener::onRenderedFirstFrame
                );
            }

            @Override
            public void onSubtitleTextOutput(String text) {
                // The subtitle text is not turned into cues; the cue field is only reset to the
                // empty group, and no cue event is dispatched.
                Media3PlayerBridge.this.currentCues = CueGroup.EMPTY_TIME_ZERO;
            }
        };
        // Registered last, once every field the callbacks touch exists; release() removes this
        // same instance.
        this.engine.addEngineListener(bridgeEngineListener);
    }

    /**
     * 生成 bridge 当前对外暴露的最小 Media3 能力矩阵。
     *
     * @return 当前 bridge 允许的命令集合
     */
    @Nonnull
    private Commands buildAvailableCommands() {
        // Queue-editing, next/previous, repeat/shuffle and device-volume commands are not in this
        // set, so isCommandAvailable reports false for them even though the matching methods
        // exist.
        return new Commands.Builder()
                .add(Player.COMMAND_PLAY_PAUSE)
                .add(Player.COMMAND_PREPARE)
                .add(Player.COMMAND_STOP)
                .add(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
                .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_BACK)
                .add(Player.COMMAND_SEEK_FORWARD)
                .add(Player.COMMAND_SET_SPEED_AND_PITCH)
                .add(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS)
                .add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
                .add(Player.COMMAND_GET_METADATA)
                .add(Player.COMMAND_GET_VOLUME)
                .add(Player.COMMAND_SET_VOLUME)
                .add(Player.COMMAND_SET_VIDEO_SURFACE)
                .add(Player.COMMAND_GET_TRACKS)
                .add(Player.COMMAND_RELEASE)
                .build();
    }

    /**
     * 根据 engine 当前内部快照同步一份 Media3 {@link VideoSize} 镜像。
     */
    private void updateVideoSizeFromEngine() {
        // Passing 0 for both dimensions makes buildVideoSize take width and height from the
        // format.
        videoSize = buildVideoSize(0, 0, engine.getVideoFormat());
    }

    /**
     * 根据 engine 回调中的尺寸和最近一次格式快照构造 Media3 {@link VideoSize}。
     *
     * @param width engine 回传宽度
     * @param height engine 回传高度
     * @param format 最近一次可用的视频格式
     * @return 当前 bridge 可导出的 Media3 视频尺寸
     */
    @Nonnull
    private VideoSize buildVideoSize(int width, int height, VideoFormat format) {
        int resolvedWidth = width;
        int resolvedHeight = height;
        // Rotation 0 and pixel ratio 1 are used when no format is available.
        int rotationDegrees = 0;
        float pixelWidthHeightRatio = 1F;
        if (format != null) {
            // Example: a callback of 0 by 720 with a 1280 by 720 format resolves to 1280 by 720; a
            // positive callback value is never replaced by the format.
            if (resolvedWidth <= 0) {
                resolvedWidth = format.getWidth();
            }
            if (resolvedHeight <= 0) {
                resolvedHeight = format.getHeight();
            }
            rotationDegrees = format.getRotationDegrees();
            pixelWidthHeightRatio = sanitizePixelRatio(format.getPixelWidthHeightRatio());
        }
        // If either side is still not positive, for example when there is no format and the
        // callback reported 0, the size is reported as VideoSize.UNKNOWN instead of a zero-sized
        // frame.
        if (resolvedWidth <= 0 || resolvedHeight <= 0) {
            return VideoSize.UNKNOWN;
        }
        return new VideoSize(
                resolvedWidth,
                resolvedHeight,
                rotationDegrees,
                pixelWidthHeightRatio
        );
    }

    /**
     * 把底层引擎上报的位置收敛为 Media3 语义下的合法值。
     *
     * @param positionMs 底层引擎上报毫秒
     * @return Media3 可接受的位置毫秒
     */
    private long sanitizePosition(long positionMs) {
        // Negative positions become 0; for example, -40 reads as 0.
        return positionMs >= 0L ? positionMs : 0L;
    }

    /**
     * 对外 queue API 的 seek 请求做最小边界收敛，避免继续把负值或超出时长的位置直接下传。
     *
     * @param positionMs 目标位置毫秒
     * @return bridge 允许提交给 engine 的目标位置毫秒
     */
    private long clampPosition(long positionMs) {
        // getDuration turns a negative engine duration into C.TIME_UNSET, which is checked next.
        long durationMs = getDuration();
        long resolvedPosition = Math.max(0L, positionMs);
        // With an unknown duration, only the lower bound applies: -200 becomes 0 and a large value
        // passes through.
        if (durationMs == C.TIME_UNSET) {
            return resolvedPosition;
        }
        // Example: with a 60000 ms duration, a request for 75000 is sent to the engine as 60000.
        return Math.min(resolvedPosition, durationMs);
    }

    /**
     * 取 queue 对外可见的有效条目数，兼容 bridge 侧暂存镜像和 engine 真实快照短暂不一致的场景。
     *
     * @return 当前 bridge 可对外暴露的媒体条目数
     */
    private int getResolvedMediaItemCount() {
        // Takes the larger of the engine count and the stored list size; for example, an engine
        // with 1 item and an empty stored list gives 1. The outer max keeps a negative engine
        // count from leaking out.
        return Math.max(0, Math.max(engine.getMediaItemCount(), mediaItems.size()));
    }

    /**
     * 按 bridge 自己持有的对外游标队列读取媒体条目，越界时不把底层的 index 约束异常抛给上层。
     *
     * @param index 目标条目下标
     * @return 指定下标的媒体条目；越界时返回空对象
     */
    @Nonnull
    private MediaItem getStoredMediaItemOrEmpty(int index) {
        // Because the count above may exceed the stored list, index 0 can be in range for
        // getMediaItemCount while this returns MediaItem.EMPTY rather than throwing
        // IndexOutOfBoundsException.
        if (index < 0 || index >= mediaItems.size()) {
            return MediaItem.EMPTY;
        }
        return mediaItems.get(index);
    }

    /**
     * 读取 bridge 当前对外暴露的媒体元数据。
     * 如果 bridge 镜像队列为空或首个条目没有元数据，就返回空元数据。
     *
     * @return bridge 可对外暴露的当前媒体元数据
     */
    @Nonnull
    private MediaMetadata getCurrentMediaMetadataInternal() {
        if (!mediaItems.isEmpty()) {
            // Always uses item 0, matching getCurrentMediaItemIndex, which is never anything but 0
            // or C.INDEX_UNSET.
            MediaMetadata metadata = mediaItems.get(0).mediaMetadata;
            return metadata != null ? metadata : MediaMetadata.EMPTY;
        }
        return MediaMetadata.EMPTY;
    }

    /**
     * engine 侧可能直接抛普通异常，这里统一包装成 Media3 期望的播放异常对象。
     *
     * @param e 底层异常
     * @return Media3 {@link PlaybackException}
     */
    @Nonnull
    private PlaybackException wrapPlaybackException(@Nonnull Exception e) {
        // An exception that is already a PlaybackException is returned as the same instance.
        if (e instanceof PlaybackException) {
            return (PlaybackException) e;
        }
        String message = e.getMessage();
        // A null or blank message is replaced by the class's simple name, so an
        // IllegalStateException with no message becomes a PlaybackException whose message is
        // "IllegalStateException".
        if (message == null || message.trim().isEmpty()) {
            message = e.getClass().getSimpleName();
        }
        // The original exception is kept as the cause, with the unspecified error code.
        return new PlaybackException(message, e, PlaybackException.ERROR_CODE_UNSPECIFIED);
    }

    /**
     * 替换 bridge 当前对外暴露的媒体命令队列。
     *
     * @param newMediaItems 新的媒体命令队列
     */
    private void replaceStoredMediaItems(@Nullable List<MediaItem> newMediaItems) {
        // Clearing first means a null or empty argument leaves the stored queue empty.
        mediaItems.clear();
        if (newMediaItems == null || newMediaItems.isEmpty()) {
            return;
        }
        for (MediaItem mediaItem : newMediaItems) {
            // Null entries become MediaItem.EMPTY so positions are kept; the add and replace
            // methods store items as given.
            mediaItems.add(mediaItem != null ? mediaItem : MediaItem.EMPTY);
        }
    }

    /**
     * 把当前回调切回 Media3/Player 约定的应用线程。
     *
     * @param runnable 待执行逻辑
     */
    private void postToMainThread(@Nonnull Runnable runnable) {
        // On the main looper the runnable runs inline, so the listeners are called before the
        // calling method returns; from any other thread it runs later, in posting order.
        if (Looper.myLooper() == applicationLooper) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }

    /**
     * 按需构造 Media3 的事件集合对象。
     *
     * @param events 目标事件列表
     * @return 当前事件集合；事件列表为空时返回 null
     */
    @Nullable
    private Events buildEvents(@Nullable int[] events) {
        // A null or empty array yields null, which makes dispatchListenerCallbacks skip onEvents.
        if (events == null || events.length == 0) {
            return null;
        }
        FlagSet.Builder flagsBuilder = new FlagSet.Builder();
        for (int event : events) {
            flagsBuilder.add(event);
        }
        return new Events(flagsBuilder.build());
    }

    /**
     * 把 engine 回调翻译成 Media3 的监听器投递动作，并顺带补一次 `onEvents(...)`。
     *
     * @param events   Media3 事件列表
     * @param callback 具体的监听器调用逻辑
     */
    private void dispatchListenerCallbacks(
            @Nullable int[] events,
            @Nonnull ListenerCallback callback
    ) {
        // The whole delivery runs inside one runnable, so the event set is built once per dispatch
        // and shared by every listener.
        postToMainThread(() -> {
            Events eventSet = buildEvents(events);
            // Iterating a CopyOnWriteArraySet walks a snapshot, so a listener added or removed
            // during this loop does not affect the current pass.
            for (Listener registeredListener : listeners) {
                // Each listener receives its specific callback and then onEvents before the next
                // listener is called.
                callback.onDispatch(registeredListener);
                if (eventSet != null) {
                    registeredListener.onEvents(Media3PlayerBridge.this, eventSet);
                }
            }
        });
    }

    /**
     * 通知监听器当前门面的 play-when-ready 已经发生变化。
     *
     * @param playWhenReady 最新的 play-when-ready 状态
     * @param reason        状态变化原因
     */
    private void dispatchPlayWhenReadyChanged(
            boolean playWhenReady,
            @PlayWhenReadyChangeReason int reason
    ) {
        dispatchListenerCallbacks(
                new int[]{Player.EVENT_PLAY_WHEN_READY_CHANGED},
                listener -> {
                    listener.onPlayWhenReadyChanged(playWhenReady, reason);
                    // getPlaybackState() is called at delivery time and queries the engine, so the
                    // state paired with playWhenReady is the engine's state at that moment.
                    listener.onPlayerStateChanged(playWhenReady, getPlaybackState());
                }
        );
    }

    /**
     * 通知监听器当前播放参数已经变化。
     */
    private void dispatchPlaybackParametersChanged() {
        // The lambda reads the playbackParameters field at delivery time; the volume and
        // playlist-metadata dispatchers below read their fields the same way.
        dispatchListenerCallbacks(
                new int[]{Player.EVENT_PLAYBACK_PARAMETERS_CHANGED},
                listener -> listener.onPlaybackParametersChanged(playbackParameters)
        );
    }

    /**
     * 通知监听器当前音量镜像已经变化。
     */
    private void dispatchVolumeChanged() {
        dispatchListenerCallbacks(
                new int[]{Player.EVENT_VOLUME_CHANGED},
                listener -> listener.onVolumeChanged(volume)
        );
    }

    /**
     * 通知监听器当前轨道选择或轨道集合发生了变化。
     *
     * @param newTracks 最新轨道快照
     */
    private void dispatchTrackSelectionChanged(@Nonnull Tracks newTracks) {
        // Both flags are reported in one onEvents call because a parameter change and a new track
        // snapshot are delivered together.
        dispatchListenerCallbacks(
                new int[]{Player.EVENT_TRACK_SELECTION_PARAMETERS_CHANGED,
                        Player.EVENT_TRACKS_CHANGED},
                listener -> {
                    // trackSelectionParameters is read at delivery time, while newTracks is the
                    // snapshot captured when the dispatch was requested.
                    listener.onTrackSelectionParametersChanged(trackSelectionParameters);
                    listener.onTracksChanged(newTracks);
                }
        );
    }

    /**
     * 通知监听器当前队列级元数据已经变化。
     */
    private void dispatchPlaylistMetadataChanged() {
        dispatchListenerCallbacks(
                new int[]{Player.EVENT_PLAYLIST_METADATA_CHANGED},
                listener -> listener.onPlaylistMetadataChanged(playlistMetadata)
        );
    }

    /**
     * 把当前 engine 暴露的音视频轨道快照转换成 Media3 的 {@link Tracks}。
     *
     * @return 当前轨道快照
     */
    @Nonnull
    private Tracks buildTracks() {
        List<Tracks.Group> trackGroups = new ArrayList<>();
        // Groups are added in video, audio, subtitle order, one group for each engine track.
        List<TrackInfo> videoTracks = engine.getVideoTracks();
        String selectedVideoTrackId = engine.getSelectedVideoTrackId();
        // Only video has a fallback: with no engine selection, the first video track is marked
        // selected. For audio and subtitles, a null selected id matches only a track whose own id
        // is null, via Objects.equals.
        if (selectedVideoTrackId == null && !videoTracks.isEmpty()) {
            selectedVideoTrackId = videoTracks.get(0).getId();
        }
        for (TrackInfo trackInfo : videoTracks) {
            trackGroups.add(buildTrackGroup(
                    trackInfo,
                    selectedVideoTrackId,
                    MimeTypes.VIDEO_UNKNOWN
            ));
        }

        String selectedAudioTrackId = engine.getSelectedAudioTrackId();
        for (TrackInfo trackInfo : engine.getAudioTracks()) {
            trackGroups.add(buildTrackGroup(
                    trackInfo,
                    selectedAudioTrackId,
                    MimeTypes.AUDIO_UNKNOWN
            ));
        }

        String selectedSubtitleTrackId = engine.getSelectedSubtitleTrackId();
        for (TrackInfo trackInfo : engine.getSubtitleTracks()) {
            trackGroups.add(buildTrackGroup(
                    trackInfo,
                    selectedSubtitleTrackId,
                    MimeTypes.TEXT_UNKNOWN
            ));
        }
        // With no tracks of any kind, the shared empty Tracks instance is returned.
        if (trackGroups.isEmpty()) {
            return Tracks.EMPTY;
        }
        return new Tracks(trackGroups);
    }

    /**
     * 把单个 engine {@link TrackInfo} 转成 Media3 的轨道组。
     *
     * @param trackInfo         engine 轨道快照
     * @param selectedTrackId   当前已选中的轨道 id
     * @param fallbackMimeType media3 轨道类型兜底 mime
     * @return 单轨道组
     */
    @Nonnull
    private Tracks.Group buildTrackGroup(
            @Nonnull TrackInfo trackInfo,
            String selectedTrackId,
            @Nonnull String fallbackMimeType
    ) {
        String mimeType = trackInfo.getMimeType();
        // A null or blank MIME type is replaced by the type-specific fallback so each group keeps
        // its track type.
        if (mimeType == null || mimeType.trim().isEmpty()) {
            mimeType = fallbackMimeType;
        }
        Format format = new Format.Builder()
                .setId(trackInfo.getId())
                .setLabel(trackInfo.getLabel())
                .setLanguage(trackInfo.getLanguage())
                .setSampleMimeType(mimeType)
                .build();
        // The group id joins the engine track type and track id, so type value 1 with id "a0"
        // gives "1:a0".
        TrackGroup trackGroup = new TrackGroup(
                trackInfo.getTrackType() + ":" + trackInfo.getId(),
                format
        );
        // Each group holds one non-adaptive track, always reported as FORMAT_HANDLED, and is
        // selected only when its id equals selectedTrackId.
        return new Tracks.Group(
                trackGroup,
                false,
                new int[]{C.FORMAT_HANDLED},
                new boolean[]{Objects.equals(trackInfo.getId(), selectedTrackId)}
        );
    }

    /**
     * 把 {@link TrackSelectionParameters} 映射到 engine 已支持的轨道选择能力上。
     *
     * @param parameters Media3 轨道选择参数
     */
    private void applyTrackSelectionParameters(@Nonnull TrackSelectionParameters parameters) {
        // Listing the text type as disabled turns subtitles off; leaving it out does not turn them
        // back on. A text override in the same parameters runs afterwards and can select a
        // subtitle track again.
        if (parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
            engine.disableSubtitles();
        }
        for (TrackSelectionOverride override : parameters.overrides.values()) {
            if (override.trackIndices.isEmpty()) {
                continue;
            }
            // Only the first listed track index is used; any other indices in the override are
            // ignored.
            int trackIndex = override.trackIndices.get(0);
            // Indices outside the group are skipped instead of letting getFormat throw.
            if (trackIndex < 0 || trackIndex >= override.mediaTrackGroup.length) {
                continue;
            }
            // For groups built by buildTrackGroup, the format id is the engine track id, which is
            // what the engine's select methods receive.
            String trackId = override.mediaTrackGroup.getFormat(trackIndex).id;
            if (trackId == null || trackId.trim().isEmpty()) {
                continue;
            }
            // Only audio and text overrides reach the engine; overrides of any other type, video
            // included, are read but not applied.
            if (override.getType() == C.TRACK_TYPE_AUDIO) {
                engine.selectAudioTrack(trackId);
            } else if (override.getType() == C.TRACK_TYPE_TEXT) {
                engine.selectSubtitleTrack(trackId);
            }
        }
    }

    @Nonnull
    @Override
    public Looper getApplicationLooper() {
        return applicationLooper;
    }

    @Override
    public void addListener(@Nonnull Listener listener) {
        // Set semantics: adding a listener twice keeps a single entry, and removing an
        // unregistered listener does nothing.
        listeners.add(listener);
    }

    @Override
    public void removeListener(@Nonnull Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setMediaItems(@Nonnull List<MediaItem> mediaItems) {
        // Replaces only the bridge's list; the engine is not called.
        replaceStoredMediaItems(mediaItems);
    }

    @Override
    public void setMediaItems(@Nonnull List<MediaItem> mediaItems, boolean resetPosition) {
        replaceStoredMediaItems(mediaItems);
        if (resetPosition) {
            seekToDefaultPosition();
        }
    }

    @Override
    public void setMediaItems(
            @Nonnull List<MediaItem> mediaItems,
            int startIndex,
            long startPositionMs
    ) {
        replaceStoredMediaItems(mediaItems);
        // Only start index 0 is honoured, since the bridge treats index 0 as current; with any
        // other index the list is replaced and the position is left alone.
        if (startIndex == 0 && startPositionMs != C.TIME_UNSET) {
            seekTo(startPositionMs);
        }
    }

    @Override
    public void setMediaItem(@Nonnull MediaItem mediaItem) {
        replaceStoredMediaItems(Collections.singletonList(mediaItem));
    }

    @Override
    public void setMediaItem(@Nonnull MediaItem mediaItem, long startPositionMs) {
        replaceStoredMediaItems(Collections.singletonList(mediaItem));
        // C.TIME_UNSET means no start position, so no seek happens.
        if (startPositionMs != C.TIME_UNSET) {
            seekTo(startPositionMs);
        }
    }

    @Override
    public void setMediaItem(@Nonnull MediaItem mediaItem, boolean resetPosition) {
        replaceStoredMediaItems(Collections.singletonList(mediaItem));
        if (resetPosition) {
            seekToDefaultPosition();
        }
    }

    @Override
    public void addMediaItem(@Nonnull MediaItem mediaItem) {
        mediaItems.add(mediaItem);
    }

    @Override
    public void addMediaItem(int index, @Nonnull MediaItem mediaItem) {
        // index == size appends. An out-of-range index also appends instead of throwing; for
        // example, index 7 on a list of 3 inserts at 3.
        if (index >= 0 && index <= mediaItems.size()) {
            mediaItems.add(index, mediaItem);
            return;
        }
        mediaItems.add(mediaItem);
    }

    @Override
    public void addMediaItems(@Nonnull List<MediaItem> mediaItems) {
        this.mediaItems.addAll(mediaItems);
    }

    @Override
    public void addMediaItems(int index, @Nonnull List<MediaItem> mediaItems) {
        // Same rule as the single-item add: an out-of-range index appends the whole list at the
        // end.
        if (index >= 0 && index <= this.mediaItems.size()) {
            this.mediaItems.addAll(index, mediaItems);
            return;
        }
        this.mediaItems.addAll(mediaItems);
    }

    @Override
    public void moveMediaItem(int currentIndex, int newIndex) {
        // Both indices must name existing items; otherwise the call is ignored.
        if (currentIndex < 0
                || currentIndex >= mediaItems.size()
                || newIndex < 0
                || newIndex >= mediaItems.size()) {
            return;
        }
        // newIndex applies to the list after removal; for example, moving index 0 to 2 in [A, B,
        // C] gives [B, C, A].
        MediaItem mediaItem = mediaItems.remove(currentIndex);
        mediaItems.add(newIndex, mediaItem);
    }

    @Override
    public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
        // Range [fromIndex, toIndex) must be non-empty and inside the list; otherwise the call is
        // ignored.
        if (fromIndex < 0
                || toIndex > mediaItems.size()
                || fromIndex >= toIndex
                || newIndex < 0
                || newIndex > mediaItems.size()) {
            return;
        }
        // The range is copied before clearing because subList is a view over the same list.
        List<MediaItem> movedItems = new ArrayList<>(mediaItems.subList(fromIndex, toIndex));
        mediaItems.subList(fromIndex, toIndex).clear();
        // newIndex is clamped to the shrunken size; for example, size 5, moving [1, 3) to 5 leaves
        // size 3, so the items go in at 3.
        int insertIndex = Math.min(newIndex, mediaItems.size());
        mediaItems.addAll(insertIndex, movedItems);
    }

    @Override
    public void replaceMediaItem(int index, @Nonnull MediaItem mediaItem) {
        if (index >= 0 && index < mediaItems.size()) {
            mediaItems.set(index, mediaItem);
        }
    }

    @Override
    public void replaceMediaItems(
            int fromIndex,
            int toIndex,
            @Nonnull List<MediaItem> mediaItems
    ) {
        // fromIndex == toIndex is allowed and turns the call into a plain insertion at fromIndex.
        if (fromIndex < 0
                || toIndex > this.mediaItems.size()
                || fromIndex > toIndex) {
            return;
        }
        this.mediaItems.subList(fromIndex, toIndex).clear();
        this.mediaItems.addAll(fromIndex, mediaItems);
    }

    @Override
    public void removeMediaItem(int index) {
        if (index >= 0 && index < mediaItems.size()) {
            mediaItems.remove(index);
        }
    }

    @Override
    public void removeMediaItems(int fromIndex, int toIndex) {
        // Empty or out-of-range ranges are ignored rather than throwing.
        if (fromIndex < 0 || toIndex > mediaItems.size() || fromIndex >= toIndex) {
            return;
        }
        mediaItems.subList(fromIndex, toIndex).clear();
    }

    @Override
    public void clearMediaItems() {
        mediaItems.clear();
        // The only queue method that also changes the engine's queue.
        engine.clearMediaItems();
    }

    @Override
    public boolean isCommandAvailable(@Command int command) {
        return availableCommands.contains(command);
    }

    @Override
    public boolean canAdvertiseSession() {
        // Always allows a media session to advertise this player.
        return true;
    }

    @Nonnull
    @Override
    public Player.Commands getAvailableCommands() {
        return availableCommands;
    }

    @Override
    public void prepare() {
        FileLogger.i(TAG, "prepare() called, released=" + released
                + ", playbackState=" + playbackState + ", isLoading=" + isLoading);
        // The stored error is cleared before preparing, so getPlayerError returns null until the
        // engine reports a new one; no listener event is sent for the clear.
        playerError = null;
        engine.prepare();
    }

    @Override
    public int getPlaybackState() {
        // Re-reads the engine each call and refreshes the mirror used by logging and callbacks;
        // isPlaying and isLoading below do the same.
        playbackState = engine.getPlaybackState();
        return playbackState;
    }

    @Override
    public boolean isPlaying() {
        isPlaying = engine.isPlaying();
        return isPlaying;
    }

    @Nullable
    @Override
    public PlaybackException getPlayerError() {
        return playerError;
    }

    @Override
    public void play() {
        // The engine is called first. The event fires only if the cached flag was false, and that
        // flag is refreshed from the engine only by getPlayWhenReady().
        engine.play();
        if (!playWhenReady) {
            playWhenReady = true;
            dispatchPlayWhenReadyChanged(true, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        }
    }

    @Override
    public void pause() {
        engine.pause();
        if (playWhenReady) {
            playWhenReady = false;
            dispatchPlayWhenReadyChanged(false, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // The previous value is captured before it is overwritten, so an event is sent only when
        // the value actually changes.
        boolean previous = this.playWhenReady;
        this.playWhenReady = playWhenReady;
        engine.setPlayWhenReady(playWhenReady);
        if (previous != playWhenReady) {
            dispatchPlayWhenReadyChanged(
                    playWhenReady,
                    PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
            );
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        // The engine value always overwrites the mirror, so play() and pause() compare against
        // whatever was last read here or set by the bridge.
        playWhenReady = engine.getPlayWhenReady();
        return playWhenReady;
    }

    @Override
    public void setRepeatMode(@RepeatMode int repeatMode) {
        // Only stored; the engine is not told and no repeat-mode event is sent. Shuffle below
        // behaves the same way.
        this.repeatMode = repeatMode;
    }

    @RepeatMode
    @Override
    public int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        this.shuffleModeEnabled = shuffleModeEnabled;
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return shuffleModeEnabled;
    }

    @Override
    public boolean isLoading() {
        isLoading = engine.isLoading();
        return isLoading;
    }

    @Override
    public void seekToDefaultPosition() {
        // The default position is always 0 in the current item.
        seekTo(0L);
    }

    @Override
    public void seekToDefaultPosition(int mediaItemIndex) {
        // Only the current index (0, or C.INDEX_UNSET on an empty queue) is acted on; other
        // indices are ignored.
        if (mediaItemIndex == getCurrentMediaItemIndex()) {
            seekToDefaultPosition();
        }
    }

    @Override
    public void seekTo(long positionMs) {
        // Out-of-range targets are clamped before reaching the engine.
        long targetPositionMs = clampPosition(positionMs);
        // The state fields in this log are cached mirrors, not fresh engine reads.
        FileLogger.i(TAG, "seekTo() positionMs=" + positionMs
                + ", clampedPositionMs=" + targetPositionMs
                + ", currentPosition=" + engine.getCurrentPosition()
                + ", playbackState=" + playbackState
                + ", isPlaying=" + isPlaying
                + ", isLoading=" + isLoading);
        engine.seekTo(targetPositionMs);
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        if (mediaItemIndex == getCurrentMediaItemIndex()) {
            seekTo(positionMs);
        }
    }

    @Override
    public void seekBack() {
        // Example: at 4000 ms, 4000 - 10000 = -6000 is clamped to 0.
        seekTo(getCurrentPosition() - getSeekBackIncrement());
    }

    @Override
    public void seekForward() {
        // Example: at 55000 ms with a 60000 ms duration, 65000 is clamped to 60000.
        seekTo(getCurrentPosition() + getSeekForwardIncrement());
    }

    @Override
    public void seekToNext() {
        // bridge 没有后续条目语义，保持 no-op。
    }

    @Override
    public void seekToNextMediaItem() {
        // bridge 没有后续条目语义，保持 no-op。
    }

    @Override
    public void seekToPrevious() {
        // Always returns to 0, whatever the current position; MAX_SEEK_TO_PREVIOUS_POSITION_MS is
        // only reported by its getter.
        seekToDefaultPosition();
    }

    @Override
    public void seekToPreviousMediaItem() {
        seekToDefaultPosition();
    }

    @Override
    public long getSeekBackIncrement() {
        return SEEK_BACK_INCREMENT_MS;
    }

    @Override
    public long getSeekForwardIncrement() {
        return SEEK_FORWARD_INCREMENT_MS;
    }

    @Override
    public long getMaxSeekToPreviousPosition() {
        return MAX_SEEK_TO_PREVIOUS_POSITION_MS;
    }

    @Override
    public void setPlaybackParameters(@Nonnull PlaybackParameters playbackParameters) {
        // Pitch is stored but never sent to the engine; only the speed is, after sanitizing.
        this.playbackParameters = playbackParameters;
        engine.setPlaybackSpeed(sanitizeSpeed(playbackParameters.speed));
        dispatchPlaybackParametersChanged();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // The one-argument constructor gives default pitch, so any earlier pitch is dropped.
        playbackParameters = new PlaybackParameters(sanitizeSpeed(speed));
        engine.setPlaybackSpeed(playbackParameters.speed);
        dispatchPlaybackParametersChanged();
    }

    @Nonnull
    @Override
    public PlaybackParameters getPlaybackParameters() {
        // The engine's speed wins. For example, an engine at 1.5 with a cached (1.0, pitch 1.2)
        // becomes (1.5, 1.2), and no event is sent for this refresh.
        float latestSpeed = sanitizeSpeed(engine.getPlaybackSpeed());
        if (Float.compare(playbackParameters.speed, latestSpeed) != 0) {
            playbackParameters = new PlaybackParameters(latestSpeed, playbackParameters.pitch);
        }
        return playbackParameters;
    }

    @Override
    public void stop() {
        // No state is changed here; any resulting state change reaches listeners only through
        // engine callbacks.
        engine.stop();
    }

    @Override
    public void release() {
        FileLogger.i(TAG, "release() called, released=" + released
                + ", playbackState=" + playbackState
                + ", isPlaying=" + isPlaying
                + ", isLoading=" + isLoading);
        // Guard so a second release() does nothing beyond the log line above.
        if (released) {
            return;
        }
        released = true;
        // The listener is removed before the engine is released, so callbacks the engine fires
        // during release are not received; deliveries already posted to the main thread can still
        // run.
        engine.removeEngineListener(bridgeEngineListener);
        engine.release();
    }

    @Nonnull
    @Override
    public Tracks getCurrentTracks() {
        // A new snapshot is built from the engine on every call.
        return buildTracks();
    }

    @Nonnull
    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    @Override
    public void setTrackSelectionParameters(
            @Nonnull TrackSelectionParameters trackSelectionParameters
    ) {
        // Stored before dispatch because the delivery lambda reads this field.
        this.trackSelectionParameters = trackSelectionParameters;
        applyTrackSelectionParameters(trackSelectionParameters);
        // The track snapshot is taken after the engine has applied the selection, so it reflects
        // the engine's result.
        dispatchTrackSelectionChanged(buildTracks());
    }

    @Nonnull
    @Override
    public MediaMetadata getMediaMetadata() {
        return getCurrentMediaMetadataInternal();
    }

    @Nonnull
    @Override
    public MediaMetadata getPlaylistMetadata() {
        return playlistMetadata;
    }

    @Override
    public void setPlaylistMetadata(@Nonnull MediaMetadata playlistMetadata) {
        this.playlistMetadata = playlistMetadata;
        dispatchPlaylistMetadataChanged();
    }

    @Nonnull
    @Override
    public Timeline getCurrentTimeline() {
        // The timeline is always empty, even with items queued; item count and index come from the
        // queue methods instead.
        return Timeline.EMPTY;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return getCurrentMediaItemIndex();
    }

    @Override
    public int getCurrentWindowIndex() {
        return getCurrentMediaItemIndex();
    }

    @Override
    public int getCurrentMediaItemIndex() {
        // The current index is 0 whenever either the engine or the stored list has an item, and
        // C.INDEX_UNSET otherwise.
        return getResolvedMediaItemCount() > 0 ? 0 : C.INDEX_UNSET;
    }

    @Override
    public Object getCurrentManifest() {
        return null;
    }

    @Override
    public int getNextWindowIndex() {
        return C.INDEX_UNSET;
    }

    @Override
    public int getNextMediaItemIndex() {
        return C.INDEX_UNSET;
    }

    @Override
    public boolean hasNextMediaItem() {
        // No neighbouring items are ever exposed, so the next and previous queries report none.
        return false;
    }

    @Override
    public boolean hasPreviousMediaItem() {
        return false;
    }

    @Override
    public int getPreviousWindowIndex() {
        return C.INDEX_UNSET;
    }

    @Override
    public int getPreviousMediaItemIndex() {
        return C.INDEX_UNSET;
    }

    @Nullable
    @Override
    public MediaItem getCurrentMediaItem() {
        // Returns item 0 or MediaItem.EMPTY, never null.
        return getStoredMediaItemOrEmpty(0);
    }

    @Override
    public int getMediaItemCount() {
        // May exceed the stored list's size when the engine reports more items.
        return getResolvedMediaItemCount();
    }

    @Override
    public MediaItem getMediaItemAt(int index) {
        return getStoredMediaItemOrEmpty(index);
    }

    @Override
    public long getDuration() {
        // A negative engine duration reads as C.TIME_UNSET.
        return sanitizeDuration(engine.getDuration());
    }

    @Override
    public long getCurrentPosition() {
        return sanitizePosition(engine.getCurrentPosition());
    }

    @Override
    public long getBufferedPosition() {
        // The buffered position is never below the playhead; for example, current 5000 and
        // buffered 3000 gives 5000.
        return Math.max(getCurrentPosition(), sanitizePosition(engine.getBufferedPosition()));
    }

    @Override
    public int getBufferedPercentage() {
        long duration = getDuration();
        // An unknown or zero duration returns 0, which also avoids dividing by zero.
        if (duration == C.TIME_UNSET || duration <= 0L) {
            return 0;
        }
        // Example: 30000 ms buffered of 120000 gives 25; the result is capped at 100.
        return (int) Math.min(100L, getBufferedPosition() * 100L / duration);
    }

    @Override
    public long getTotalBufferedDuration() {
        // Never negative, because getBufferedPosition is at least getCurrentPosition.
        return Math.max(0L, getBufferedPosition() - getCurrentPosition());
    }

    @Override
    public int getPlaybackSuppressionReason() {
        return Player.PLAYBACK_SUPPRESSION_REASON_NONE;
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        return C.INDEX_UNSET;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        return C.INDEX_UNSET;
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return false;
    }

    @Override
    public boolean isCurrentMediaItemDynamic() {
        return false;
    }

    @Override
    public boolean isCurrentWindowLive() {
        return false;
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return false;
    }

    @Override
    public long getCurrentLiveOffset() {
        return C.TIME_UNSET;
    }

    @Override
    public boolean isCurrentWindowSeekable() {
        return engine.isCurrentMediaItemSeekable();
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return engine.isCurrentMediaItemSeekable();
    }

    @Override
    public long getContentDuration() {
        // With no ads, content values equal the main duration, position and buffered position.
        return getDuration();
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }

    @Override
    public long getContentBufferedPosition() {
        return getBufferedPosition();
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        // Returns the value from setAudioAttributes, which may be null.
        return audioAttributes;
    }

    @Override
    public void setVolume(float volume) {
        // The value is stored and sent to the engine unclamped, and the event fires on every call,
        // even when the volume is unchanged.
        this.volume = volume;
        engine.setVolume(volume);
        dispatchVolumeChanged();
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void clearVideoSurface() {
        // Drops the attached view and its size, then detaches the engine's surface.
        attachedSurfaceView = null;
        surfaceSize = Size.UNKNOWN;
        engine.detachSurface();
    }

    @Override
    public void clearVideoSurface(@Nullable Surface surface) {
        // The argument is not compared with anything, so any call detaches the current surface.
        clearVideoSurface();
    }

    @Override
    public void clearVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
        // Clears only when the holder belongs to the currently attached SurfaceView.
        if (attachedSurfaceView != null
                && surfaceHolder != null
                && attachedSurfaceView.getHolder() == surfaceHolder) {
            clearVideoSurface();
        }
    }

    @Override
    public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        // A null view also clears, as does the attached view; any other view is ignored.
        if (surfaceView == null || attachedSurfaceView == surfaceView) {
            clearVideoSurface();
        }
    }

    @Override
    public void setVideoSurface(@Nullable Surface surface) {
        // 不支持直接传入 Surface，保持 no-op
    }

    @Override
    public void setVideoSurfaceHolder(@Nullable SurfaceHolder surfaceHolder) {
        // 不支持直接传入 SurfaceHolder，保持 no-op
    }

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        // A null view works like clearVideoSurface.
        attachedSurfaceView = surfaceView;
        if (surfaceView == null) {
            surfaceSize = Size.UNKNOWN;
            engine.detachSurface();
            return;
        }
        // The size is taken once at attach time, with negative dimensions clamped to 0; the bridge
        // does not refresh it later.
        surfaceSize = new Size(
                Math.max(0, surfaceView.getWidth()),
                Math.max(0, surfaceView.getHeight())
        );
        engine.attachSurface(surfaceView);
    }

    @Override
    public void setVideoTextureView(@Nullable TextureView textureView) {
        // 不支持 TextureView 渲染，保持空实现
    }

    @Override
    public void clearVideoTextureView(@Nullable TextureView textureView) {
        // 不支持 TextureView 渲染，保持空实现
    }

    @Override
    public VideoSize getVideoSize() {
        // Rebuilds the size from the engine format with 0 by 0, so a size delivered through
        // onVideoSizeChanged is replaced by the format's dimensions, or UNKNOWN without a format.
        updateVideoSizeFromEngine();
        return videoSize;
    }

    @Override
    public Size getSurfaceSize() {
        return surfaceSize;
    }

    @Override
    public CueGroup getCurrentCues() {
        // Always the empty cue group, since both assignments set EMPTY_TIME_ZERO.
        return currentCues;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        // Never changed from DeviceInfo.UNKNOWN.
        return deviceInfo;
    }

    @Override
    public int getDeviceVolume() {
        return deviceVolume;
    }

    @Override
    public boolean isDeviceMuted() {
        return deviceMuted;
    }

    @Override
    public void setDeviceVolume(int volume) {
        // Negative values become 0. There is no upper bound, the engine is not told and no event
        // is sent; the flags overloads below ignore their flags.
        deviceVolume = Math.max(0, volume);
    }

    @Override
    public void setDeviceVolume(int volume, int flags) {
        setDeviceVolume(volume);
    }

    @Override
    public void increaseDeviceVolume() {
        // No upper bound is applied.
        deviceVolume++;
    }

    @Override
    public void increaseDeviceVolume(int flags) {
        increaseDeviceVolume();
    }

    @Override
    public void decreaseDeviceVolume() {
        // Floored at 0.
        deviceVolume = Math.max(0, deviceVolume - 1);
    }

    @Override
    public void decreaseDeviceVolume(int flags) {
        decreaseDeviceVolume();
    }

    @Override
    public void setDeviceMuted(boolean muted) {
        deviceMuted = muted;
    }

    @Override
    public void setDeviceMuted(boolean muted, int flags) {
        setDeviceMuted(muted);
    }

    @Override
    public void setAudioAttributes(
            @Nullable AudioAttributes audioAttributes,
            boolean handleAudioFocus
    ) {
        // Stored as given, null included; handleAudioFocus is ignored and the engine is not told.
        this.audioAttributes = audioAttributes;
    }

    private long sanitizeDuration(long durationMs) {
        // Any negative duration collapses to C.TIME_UNSET so callers check a single value.
        return durationMs >= 0L ? durationMs : C.TIME_UNSET;
    }

    /**
     * 把底层视频像素宽高比收敛为 Media3 可用的正值。
     *
     * @param pixelWidthHeightRatio 底层视频像素宽高比
     * @return 对外可接受的像素宽高比
     */
    private float sanitizePixelRatio(float pixelWidthHeightRatio) {
        // Zero, negative or NaN ratios become 1, since NaN > 0 is false; for example, 0.9 is kept
        // and -1 becomes 1.
        return pixelWidthHeightRatio > 0F ? pixelWidthHeightRatio : 1F;
    }

    /**
     * 把底层引擎速度修正到 Media3 语义下的合法范围。
     *
     * @param speed 引擎回传倍速
     * @return 合法倍速
     */
    private float sanitizeSpeed(float speed) {
        // Zero, negative or NaN speeds become 1; for example, 2.0 stays 2.0 and 0 becomes 1.
        return speed > 0F ? speed : 1F;
    }
}
