/*
 * Immutable value describing one media track. It holds a required string id, an optional language,
 * label and MIME type, and an int track type. Equality and hashing cover all five fields.
 */
package org.evnenex.tyty.player;

import androidx.annotation.Nullable;

import java.util.Objects;

public final class TrackInfo {
    private final String id;

    @Nullable
    private final String language;

    @Nullable
    private final String label;

    @Nullable
    private final String mimeType;

    /**
     * A plain int; this class does not check its range or meaning.
     */
    private final int trackType;

    public TrackInfo(String id, @Nullable String language, @Nullable String label,
                     @Nullable String mimeType, int trackType) {
        // A null id fails immediately with a NullPointerException, while the other strings may be
        // null.
        this.id = Objects.requireNonNull(id, "id == null");
        this.language = language;
        this.label = label;
        this.mimeType = mimeType;
        this.trackType = trackType;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getLanguage() {
        return language;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public int getTrackType() {
        return trackType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrackInfo)) return false;
        TrackInfo trackInfo = (TrackInfo) o;
        return trackType == trackInfo.trackType &&
                id.equals(trackInfo.id) &&
                Objects.equals(language, trackInfo.language) &&
                Objects.equals(label, trackInfo.label) &&
                Objects.equals(mimeType, trackInfo.mimeType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, language, label, mimeType, trackType);
    }

    @Override
    public String toString() {
        return "TrackInfo{" +
                "id='" + id + '\'' +
                ", language='" + language + '\'' +
                ", label='" + label + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", trackType=" + trackType +
                '}';
    }
}
