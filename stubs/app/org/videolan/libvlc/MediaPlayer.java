/*
 * Stand-in for org.videolan.libvlc.MediaPlayer (libvlc-all 3.x), whose native renderer cannot load
 * on this JVM. It decodes nothing: a renderer thread reads the media's bytes from its URI (file://,
 * content://, http(s):// with Range on seek and the ":http-user-agent=" / ":http-referrer=" options)
 * at a nominal BYTES_PER_SECOND, fetches the subtitle slaves, and reports the events VlcEngine
 * listens to (Opening, LengthChanged, Buffering, also around a seek, Playing, Vout, TimeChanged,
 * Paused, Stopped, EndReached, EncounteredError) on the main looper, as libvlc does. Only the
 * members VlcEngine calls are here.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayer {

    /** Media time per byte: the stand-in "plays" one MiB per second. */
    public static final long BYTES_PER_SECOND = 1_048_576L;
    private static final long READ_AHEAD_BYTES = 512 * 1024L;
    private static final long TICK_MS = 40L;

    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESSelected = 0x116;

        public final int type;
        private final long arg1;
        private final float argf1;

        Event(int type, long arg1, float argf1) {
            this.type = type;
            this.arg1 = arg1;
            this.argf1 = argf1;
        }

        public float getBuffering() {
            return argf1;
        }

        public long getTimeChanged() {
            return arg1;
        }

        public long getLengthChanged() {
            return arg1;
        }

        public int getVoutCount() {
            return (int) arg1;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final LibVLC libVLC;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private volatile EventListener eventListener;
    private Media media;
    private Renderer renderer;
    private long pendingStartMs;
    private volatile long lengthMs = -1L;
    private float rate = 1f;
    private int spuTrack = -1;
    private boolean released;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public synchronized void setMedia(IMedia media) {
        stopRenderer();
        this.media = (Media) media;
        lengthMs = -1L;
        pendingStartMs = 0L;
    }

    public synchronized IMedia getMedia() {
        return media;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void play() {
        if (released || media == null) {
            return;
        }
        if (renderer == null || renderer.finished) {
            renderer = new Renderer(media, pendingStartMs);
            pendingStartMs = 0L;
            Thread thread = new Thread(renderer, "libvlc-stub-renderer");
            thread.setDaemon(true);
            thread.start();
        } else if (!renderer.playing) {
            renderer.playing = true;
            post(Event.Playing, 0L, 0f);
        }
    }

    public synchronized void pause() {
        if (renderer != null && renderer.playing && !renderer.finished) {
            renderer.playing = false;
            post(Event.Paused, 0L, 0f);
        }
    }

    public synchronized void stop() {
        if (renderer != null) {
            stopRenderer();
            post(Event.Stopped, 0L, 0f);
        }
    }

    public synchronized void release() {
        stopRenderer();
        released = true;
        eventListener = null;
    }

    public synchronized boolean isPlaying() {
        return renderer != null && renderer.playing && !renderer.finished;
    }

    public synchronized void setTime(long timeMs) {
        if (renderer != null && !renderer.finished) {
            renderer.seekToMs = Math.max(0L, timeMs);
        } else {
            pendingStartMs = Math.max(0L, timeMs);
        }
    }

    public synchronized long getTime() {
        return renderer != null ? renderer.timeMs : pendingStartMs;
    }

    public long getLength() {
        return lengthMs;
    }

    /**
     * Seekability here is just a known positive length, unlike libvlc, which asks the media itself
     * whether it can seek.
     */
    public boolean isSeekable() {
        return lengthMs > 0L;
    }

    public synchronized void setRate(float rate) {
        this.rate = rate > 0f ? rate : 1f;
    }

    public synchronized float getRate() {
        return rate;
    }

    /**
     * The volume is ignored and 0 is always returned, unlike libvlc, which applies the volume and
     * can report -1 for an out-of-range value.
     */
    public int setVolume(int volume) {
        return 0;
    }

    /** No demuxer here: the media shows no audio or video tracks. */
    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public int getAudioTrack() {
        return -1;
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    public TrackDescription[] getVideoTracks() {
        return null;
    }

    public int getVideoTrack() {
        return -1;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    /** The subtitle slaves are the spu tracks, numbered from 1, after "Disable" (-1). */
    public synchronized TrackDescription[] getSpuTracks() {
        if (media == null) {
            return null;
        }
        List<TrackDescription> tracks = new ArrayList<>();
        tracks.add(new TrackDescription(-1, "Disable"));
        List<IMedia.Slave> slaves = media.getSlaves();
        for (int i = 0; i < slaves.size(); i++) {
            tracks.add(new TrackDescription(i + 1, Uri.parse(slaves.get(i).uri).getLastPathSegment()));
        }
        return tracks.toArray(new TrackDescription[0]);
    }

    public synchronized int getSpuTrack() {
        return spuTrack;
    }

    public synchronized boolean setSpuTrack(int index) {
        if (index != -1 && (media == null || index < 1 || index > media.getSlaves().size())) {
            return false;
        }
        spuTrack = index;
        return true;
    }

    public synchronized boolean addSlave(int type, Uri uri, boolean select) {
        if (media == null) {
            return false;
        }
        boolean known = false;
        for (IMedia.Slave slave : media.getSlaves()) {
            known |= slave.uri.equals(uri.toString());
        }
        if (!known) {
            media.addSlave(new IMedia.Slave(type, 4, uri.toString()));
        }
        if (renderer != null && !renderer.finished) {
            renderer.pendingSlaves.add(uri.toString());
        }
        if (select && type == IMedia.Slave.Type.Subtitle) {
            spuTrack = media.getSlaves().size();
        }
        return true;
    }

    private void stopRenderer() {
        if (renderer != null) {
            pendingStartMs = 0L;
            renderer.halt();
            renderer = null;
        }
    }

    private void post(int type, long arg1, float argf1) {
        Event event = new Event(type, arg1, argf1);
        mainHandler.post(() -> {
            EventListener listener = eventListener;
            if (listener != null) {
                listener.onEvent(event);
            }
        });
    }

    /** One pass over the media's bytes, paced by the media clock. */
    private final class Renderer implements Runnable {
        private final Media source;
        final List<String> pendingSlaves = new CopyOnWriteArrayList<>();
        volatile boolean playing = true;
        volatile boolean stopRequested;
        volatile boolean finished;
        volatile long seekToMs = -1L;
        volatile long timeMs;
        private InputStream input;
        private volatile HttpURLConnection connection;
        private long position;
        private long totalBytes = -1L;
        private long readBytes;

        Renderer(Media source, long startMs) {
            this.source = source;
            this.timeMs = startMs;
            if (startMs > 0L) {
                seekToMs = startMs;
            }
        }

        /** Stops the pass; a read blocked on the network is released by dropping the connection. */
        void halt() {
            stopRequested = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        @Override
        public void run() {
            post(Event.Opening, 0L, 0f);
            try {
                open(0L);
                // Length is derived from the byte count at BYTES_PER_SECOND, unlike libvlc, which
                // takes it from the demuxed stream: the 11-byte "movie bytes" file gives 11 * 1000
                // / 1048576 = 0 ms.
                long length = totalBytes * 1000L / BYTES_PER_SECOND;
                lengthMs = length;
                post(Event.LengthChanged, length, 0f);
                for (IMedia.Slave slave : source.getSlaves()) {
                    pendingSlaves.add(slave.uri);
                }
                readSlaves();
                post(Event.Buffering, 0L, 100f);
                post(Event.Playing, 0L, 0f);
                post(Event.Vout, 1L, 0f);
                long lastTick = System.nanoTime();
                while (!stopRequested) {
                    long seek = seekToMs;
                    if (seek >= 0L) {
                        // As libvlc does, a seek buffers again (0 to 100 percent) with no new
                        // Playing event.
                        seekToMs = -1L;
                        post(Event.Buffering, 0L, 0f);
                        timeMs = Math.min(seek, length);
                        open(Math.min(bytesAt(timeMs), totalBytes));
                        post(Event.TimeChanged, timeMs, 0f);
                        post(Event.Buffering, 0L, 100f);
                    }
                    long now = System.nanoTime();
                    if (playing) {
                        float currentRate;
                        synchronized (MediaPlayer.this) {
                            currentRate = rate;
                        }
                        timeMs = Math.min(length, timeMs + (long) ((now - lastTick) / 1_000_000L * currentRate));
                    }
                    lastTick = now;
                    boolean endOfInput = fill(Math.min(totalBytes, bytesAt(timeMs) + READ_AHEAD_BYTES));
                    readSlaves();
                    source.updateStats(readBytes, Math.min(position, bytesAt(timeMs)));
                    post(Event.TimeChanged, timeMs, 0f);
                    if (endOfInput && timeMs >= Math.min(length, position * 1000L / BYTES_PER_SECOND)) {
                        playing = false;
                        post(Event.EndReached, 0L, 0f);
                        break;
                    }
                    Thread.sleep(TICK_MS);
                }
            } catch (IOException | RuntimeException error) {
                if (!stopRequested) {
                    playing = false;
                    post(Event.EncounteredError, 0L, 0f);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } finally {
                finished = true;
                closeInput();
            }
        }

        private long bytesAt(long ms) {
            return ms * BYTES_PER_SECOND / 1000L;
        }

        /** Reads up to targetPosition; true once the input has no more bytes. */
        private boolean fill(long targetPosition) throws IOException {
            byte[] buffer = new byte[64 * 1024];
            while (position < targetPosition && !stopRequested) {
                int count = input.read(buffer, 0, (int) Math.min(buffer.length, targetPosition - position));
                if (count < 0) {
                    return true;
                }
                position += count;
                readBytes += count;
            }
            return position >= totalBytes;
        }

        private void open(long offset) throws IOException {
            closeInput();
            Uri uri = source.getUri();
            String scheme = uri.getScheme() == null ? "file" : uri.getScheme().toLowerCase();
            if (scheme.equals("http") || scheme.equals("https")) {
                connection = openHttp(uri.toString(), offset);
                int code = connection.getResponseCode();
                if (code >= 400) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                input = connection.getInputStream();
                long skip = code == 206 ? 0L : offset;
                String contentRange = connection.getHeaderField("Content-Range");
                if (code == 206 && contentRange != null && contentRange.contains("/")) {
                    totalBytes = Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1).trim());
                } else if (connection.getContentLengthLong() >= 0L) {
                    totalBytes = connection.getContentLengthLong() + (code == 206 ? offset : 0L);
                }
                skipFully(skip);
            } else if (scheme.equals("content")) {
                android.content.res.AssetFileDescriptor descriptor =
                        libVLC.appContext.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (descriptor == null) {
                    throw new IOException("Cannot open " + uri);
                }
                totalBytes = descriptor.getLength();
                input = descriptor.createInputStream();
                skipFully(offset);
            } else {
                java.io.File file = new java.io.File(uri.getPath());
                totalBytes = file.length();
                input = new FileInputStream(file);
                skipFully(offset);
            }
            if (totalBytes < 0L) {
                throw new IOException("Unknown length for " + uri);
            }
            position = offset;
        }

        private HttpURLConnection openHttp(String url, long offset) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(60_000);
            String userAgent = source.getOptionValue("http-user-agent");
            connection.setRequestProperty("User-Agent", userAgent != null ? userAgent : "LibVLC/3.0");
            String referrer = source.getOptionValue("http-referrer");
            if (referrer != null) {
                connection.setRequestProperty("Referer", referrer);
            }
            if (offset > 0L) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            return connection;
        }

        private void skipFully(long count) throws IOException {
            byte[] buffer = new byte[64 * 1024];
            while (count > 0L) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    throw new IOException("EOF while skipping");
                }
                count -= read;
            }
        }

        /** Subtitle slaves are read whole, as the subtitle demuxer does; a failed one is skipped. */
        private void readSlaves() {
            for (String slaveUri : pendingSlaves) {
                pendingSlaves.remove(slaveUri);
                Uri uri = Uri.parse(slaveUri);
                try (InputStream stream = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme())
                        ? openHttp(slaveUri, 0L).getInputStream()
                        : new FileInputStream(uri.getPath())) {
                    byte[] buffer = new byte[8 * 1024];
                    while (stream.read(buffer) >= 0) {
                        // 字幕全部读入
                    }
                } catch (IOException ignored) {
                    // 外挂字幕读取失败不影响视频
                }
            }
        }

        private void closeInput() {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // 关闭失败无影响
                }
                input = null;
            }
        }
    }

    /** The video output: keeps the views and callbacks; nothing is drawn. */
    private final class Vout implements IVLCVout {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private SurfaceView videoView;
        private SurfaceView subtitlesView;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            videoView = videoSurfaceView;
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
            subtitlesView = subtitlesSurfaceView;
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            if (videoView == null) {
                throw new IllegalStateException("No video view set");
            }
            attached = true;
            for (Callback callback : callbacks) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            if (!attached) {
                return;
            }
            attached = false;
            videoView = null;
            subtitlesView = null;
            for (Callback callback : callbacks) {
                callback.onSurfacesDestroyed(this);
            }
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Does nothing in this stub, while the real vout passes the window size on to the native
         * video output.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
