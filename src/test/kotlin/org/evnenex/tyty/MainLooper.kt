package org.evnenex.tyty

import android.os.Looper.getMainLooper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper's work (toasts, coroutines on Main) for up to [ms], returning once [until] holds. */
fun idleMain(ms: Long, until: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
        if (until()) return
        Thread.sleep(5)
    }
}
