/*
 * Immutable summary of how the audio tracks of a media item fared in a decoder check. It holds
 * three counts and the first MIME type seen overall, among decodable tracks and among undecodable
 * tracks. Two helpers derive their answers from the counts alone.
 */
package org.evnenex.tyty.player;

import androidx.annotation.Nullable;

public final class AudioTrackDecoderSupportResult {
    public final int audioTrackCount;
    public final int checkedAudioTrackCount;
    public final int decodableAudioTrackCount;

    @Nullable
    public final String firstAudioMime;

    @Nullable
    public final String firstDecodableAudioMime;

    @Nullable
    public final String firstUndecodableAudioMime;

    public AudioTrackDecoderSupportResult(int audioTrackCount,
                                          int checkedAudioTrackCount,
                                          int decodableAudioTrackCount,
                                          @Nullable String firstAudioMime,
                                          @Nullable String firstDecodableAudioMime,
                                          @Nullable String firstUndecodableAudioMime) {
        this.audioTrackCount = audioTrackCount;
        this.checkedAudioTrackCount = checkedAudioTrackCount;
        this.decodableAudioTrackCount = decodableAudioTrackCount;
        this.firstAudioMime = firstAudioMime;
        this.firstDecodableAudioMime = firstDecodableAudioMime;
        this.firstUndecodableAudioMime = firstUndecodableAudioMime;
    }

    public boolean hasAudioTracks() {
        return audioTrackCount > 0;
    }

    /**
     * True only when at least one audio track exists but none was counted decodable. With zero
     * tracks it returns false, so silent media is not reported as undecodable. For example, 2
     * tracks with 0 decodable gives true.
     */
    public boolean hasNoDecodableAudioTracks() {
        return audioTrackCount > 0 && decodableAudioTrackCount == 0;
    }
}
