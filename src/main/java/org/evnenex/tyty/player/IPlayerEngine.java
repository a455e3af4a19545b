/*
 * Contract that each playback engine implements. It covers loading a URI with an optional MIME
 * type, headers and external subtitle list, plus transport and speed control, state and position
 * queries, and track listing and selection by string id. It also attaches a SurfaceView for video
 * output. Listeners added through addEngineListener receive the EngineListener callbacks.
 */
package org.evnenex.tyty.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;

import java.util.List;
import java.util.Map;

public interface IPlayerEngine {

    void prepare();
    void setDataSource(
            Context context,
            Uri uri,
            @Nullable String mimeType,
            @Nullable Map<String, String> headers,
            @Nullable List<SubtitleSource> externalSubtitles
    );
    void play();
    void pause();
    void stop();
    void release();

    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    void seekTo(long positionMs);
    void setPlaybackSpeed(float speed);
    float getPlaybackSpeed();
    void setVolume(float volume);
    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);


    boolean isPlaying();
    boolean isLoading();
    int getPlaybackState();
    long getCurrentPosition();
    long getDuration();
    long getBufferedPosition();
    int getMediaItemCount();
    boolean isCurrentMediaItemSeekable();

    void clearMediaItems();
    void addEngineListener(EngineListener listener);
    void removeEngineListener(EngineListener listener);

    List<TrackInfo> getVideoTracks();
    List<TrackInfo> getAudioTracks();
    List<TrackInfo> getSubtitleTracks();
    AudioTrackDecoderSupportResult getAudioTrackDecoderSupport();

    @Nullable
    String getSelectedVideoTrackId();
    @Nullable
    String getSelectedAudioTrackId();
    @Nullable
    String getSelectedSubtitleTrackId();

    /**
     * Selection takes a nullable string id, the same type as TrackInfo ids.
     */
    void selectAudioTrack(@Nullable String trackId);
    void selectSubtitleTrack(@Nullable String trackId);
    void disableSubtitles();
    void addExternalSubtitle(Uri uri, @Nullable String mimeType);

    int getAudioSessionId();
    /**
     * Nullable, so callers must handle an engine that exposes no Media3 Player.
     */
    @Nullable
    Player asMedia3Player();
    /**
     * Nullable as well; callers check for null before reading dimensions or rotation.
     */
    @Nullable
    VideoFormat getVideoFormat();
    void attachSurface(SurfaceView renderView);
    void detachSurface();
}
