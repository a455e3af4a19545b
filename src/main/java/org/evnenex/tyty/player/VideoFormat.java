/*
 * Immutable video format holding pixel width and height, frame rate, pixel aspect ratio and
 * rotation in degrees. Its helpers account for 90 or 270 degree rotation when deciding orientation
 * and building the displayed aspect Rational.
 */
package org.evnenex.tyty.player;

import android.util.Rational;

import java.util.Objects;

public final class VideoFormat {
    private final int width;
    private final int height;
    private final float frameRate;
    private final float pixelWidthHeightRatio;
    private final int rotationDegrees;

    public VideoFormat(int width, int height, float frameRate, float pixelWidthHeightRatio, int rotationDegrees) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
        this.rotationDegrees = rotationDegrees;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public float getPixelWidthHeightRatio() {
        return pixelWidthHeightRatio;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /**
     * Only the exact values 90 and 270 count as rotated. Values such as -90 or 450 are not
     * normalized and read as unrotated.
     */
    public boolean isRotated() {
        return this.rotationDegrees == 90 || this.rotationDegrees == 270;
    }

    /**
     * Under rotation the stored dimensions swap roles. 1920x1080 at 90 degrees is portrait, but at
     * 0 degrees it is not, and a square frame is never portrait.
     */
    public boolean isPortrait() {
        return this.isRotated() ? this.width > this.height : this.height > this.width;
    }

    /**
     * Gives the displayed width over height after rotation, so 1920x1080 at 270 degrees yields
     * 1080 over 1920. pixelWidthHeightRatio is not applied here.
     */
    public Rational getRational() {
        return this.isRotated() ? new Rational(this.height, this.width) : new Rational(this.width, this.height);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VideoFormat)) return false;
        VideoFormat that = (VideoFormat) o;
        // Floats are compared with Float.compare, so two NaN frame rates are equal while 0.0 and
        // -0.0 differ.
        return width == that.width &&
                height == that.height &&
                Float.compare(that.frameRate, frameRate) == 0 &&
                Float.compare(that.pixelWidthHeightRatio, pixelWidthHeightRatio) == 0 &&
                rotationDegrees == that.rotationDegrees;
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height, frameRate, pixelWidthHeightRatio, rotationDegrees);
    }

    @Override
    public String toString() {
        return "VideoFormat{" +
                "width=" + width +
                ", height=" + height +
                ", frameRate=" + frameRate +
                ", pixelWidthHeightRatio=" + pixelWidthHeightRatio +
                ", rotationDegrees=" + rotationDegrees +
                '}';
    }
}
