/*
 * Stand-in for org.videolan.libvlc.LibVLC (libvlc-all 3.x). The real class loads Android-only
 * native libraries, which cannot load on this JVM. This one keeps the application context and the
 * options it was built with; Media and MediaPlayer read through it. Only the members that
 * TytyApplication and VlcEngine call are here.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context appContext;
    final List<String> options;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        this.appContext = context.getApplicationContext();
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
