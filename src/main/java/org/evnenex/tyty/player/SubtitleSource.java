/*
 * Immutable description of one external subtitle. It holds a required URI plus an optional MIME
 * type, language and label, and a default flag. Equality is value-based, so equal entries compare
 * and hash alike in sets and maps.
 */
package org.evnenex.tyty.player;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Objects;

public final class SubtitleSource {
     private final Uri uri;

     @Nullable
     private final String mimeType;

     @Nullable
     private final String language;

     @Nullable
     private final String label;

     private final boolean isDefault;

     public SubtitleSource(Uri uri, @Nullable String mimeType, @Nullable String language,
                                      @Nullable String label, boolean isDefault) {
          // The URI is the only mandatory field, and a null URI fails at construction with a
          // NullPointerException. The three strings may stay null.
          this.uri = Objects.requireNonNull(uri, "uri == null");
          this.mimeType = mimeType;
          this.language = language;
          this.label = label;
          this.isDefault = isDefault;
     }

     public Uri getUri() {
          return uri;
     }

     @Nullable
     public String getMimeType() {
          return mimeType;
     }

     @Nullable
     public String getLanguage() {
          return language;
     }

     @Nullable
     public String getLabel() {
          return label;
     }

     public boolean isDefault() {
          return isDefault;
     }

     @Override
     public boolean equals(Object o) {
          if (this == o) return true;
          if (!(o instanceof SubtitleSource)) return false;
          SubtitleSource that = (SubtitleSource) o;
          return isDefault == that.isDefault &&
                  uri.equals(that.uri) &&
                  Objects.equals(mimeType, that.mimeType) &&
                  Objects.equals(language, that.language) &&
                  Objects.equals(label, that.label);
     }

     @Override
     public int hashCode() {
          return Objects.hash(uri, mimeType, language, label, isDefault);
     }

     @Override
     public String toString() {
          return "SubtitleSource{" +
                  "uri=" + uri +
                  ", mimeType='" + mimeType + '\'' +
                  ", language='" + language + '\'' +
                  ", label='" + label + '\'' +
                  ", isDefault=" + isDefault +
                  '}';
     }
}
