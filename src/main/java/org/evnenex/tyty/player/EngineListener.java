/*
 * Callback set for engine events. Every method has an empty default body, so a listener overrides
 * only the events it cares about.
 */
package org.evnenex.tyty.player;

import androidx.annotation.Nullable;

public interface EngineListener {
    default void onPlaybackStateChanged(int state) {}
    default void onIsPlayingChanged(boolean isPlaying) {}
    default void onPlayerError(Exception exc) {}
    default void onVideoSizeChanged(int width, int height) {}
    default void onRenderedFirstFrame() {}
    default void onAudioSessionIdChanged(int audioSessionId) {}
    default void onSubtitleTextOutput(@Nullable String text) {}
}
