/*
 * Turns a stored key string into an EngineType and builds the matching IPlayerEngine for that
 * type.
 */
package org.evnenex.tyty.player;

import android.content.Context;

import androidx.annotation.Nullable;

public final class PlayerEngineFactory {
    public enum EngineType {
        SYSTEM("system"),
        VLC("vlc"),
        SYSTEM_VLC_FALLBACK("system_vlc_fallback");

        private final String key;

        EngineType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Matches keys exactly and case-sensitively. A null or unknown key falls back to
         * SYSTEM_VLC_FALLBACK, so "VLC" or "Vlc" yields that default rather than VLC.
         */
        public static EngineType fromKey(@Nullable String key) {
            if (key != null) {
                for (EngineType type : values()) {
                    if (type.key.equals(key)) {
                        return type;
                    }
                }
            }
            return SYSTEM_VLC_FALLBACK;
        }
    }

    private PlayerEngineFactory() {
    }

    public static IPlayerEngine create(Context context, EngineType type) {
        switch (type) {
            case SYSTEM:
                return new SystemEngine();
            case VLC:
                return new VlcEngine(context);
            // Here SYSTEM_VLC_FALLBACK builds the same SystemEngine as SYSTEM; this method itself
            // never creates a VlcEngine for that type.
            case SYSTEM_VLC_FALLBACK:
                return new SystemEngine();
            default:
                throw new IllegalArgumentException("Unknown engine type: " + type);
        }
    }
}
