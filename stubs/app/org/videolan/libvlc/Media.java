/*
 * Stand-in for org.videolan.libvlc.Media (libvlc-all 3.x): one media item, its ":option"s and
 * subtitle slaves. The stand-in MediaPlayer reads the bytes behind getUri() and counts them in
 * getStats(). Only the members VlcEngine calls are here.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    final LibVLC libVLC;
    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private final List<Slave> slaves = new ArrayList<>();
    private final Stats stats = new Stats();
    private boolean hwDecoderEnabled = true;
    private boolean released;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public synchronized void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    public synchronized boolean isHWDecoderEnabled() {
        return hwDecoderEnabled;
    }

    /** The real one adds the caching options of the Android build; the stand-in has none to add. */
    public void setDefaultMediaPlayerOptions() {
    }

    @Override
    public synchronized void addOption(String option) {
        options.add(option);
    }

    /** The value of the last ":name=value" option, or null. */
    synchronized String getOptionValue(String name) {
        String prefix = ":" + name + "=";
        String value = null;
        for (String option : options) {
            if (option.startsWith(prefix)) {
                value = option.substring(prefix.length());
            }
        }
        return value;
    }

    @Override
    public synchronized void addSlave(Slave slave) {
        slaves.add(slave);
    }

    synchronized List<Slave> getSlaves() {
        return new ArrayList<>(slaves);
    }

    @Override
    public synchronized Stats getStats() {
        Stats copy = new Stats();
        copy.readBytes = stats.readBytes;
        copy.demuxReadBytes = stats.demuxReadBytes;
        return copy;
    }

    synchronized void updateStats(long readBytes, long demuxReadBytes) {
        stats.readBytes = (int) Math.min(Integer.MAX_VALUE, readBytes);
        stats.demuxReadBytes = (int) Math.min(Integer.MAX_VALUE, demuxReadBytes);
    }

    @Override
    public synchronized void release() {
        released = true;
    }

    synchronized boolean isReleased() {
        return released;
    }
}
