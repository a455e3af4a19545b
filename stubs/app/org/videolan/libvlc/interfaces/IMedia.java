/*
 * Stand-in for org.videolan.libvlc.interfaces.IMedia (libvlc-all 3.x): the media interface with
 * the nested Slave, Stats and VideoTrack types VlcEngine reads.
 */
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
            public static final int Audio = 1;
        }

        public final int type;
        public final int priority;
        public final String uri;

        public Slave(int type, int priority, String uri) {
            this.type = type;
            this.priority = priority;
            this.uri = uri;
        }
    }

    /** Read statistics: bytes read from the input and bytes the demuxer has consumed. */
    class Stats {
        public int readBytes;
        public float inputBitrate;
        public int demuxReadBytes;
        public float demuxBitrate;
        public int demuxCorrupted;
        public int demuxDiscontinuity;
    }

    class VideoTrack {
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
    }

    Uri getUri();

    Stats getStats();

    void addOption(String option);

    void addSlave(Slave slave);

    void release();
}
