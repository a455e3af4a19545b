package org.evnenex.tyty.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Implemented by both MediaFavorite and its Builder, so read-only code can take either.
 */
public interface MediaFavoriteOrBuilder extends
    // @@protoc_insertion_point(interface_extends:MediaFavorite)
    MessageLiteOrBuilder {

  /** <code>string id = 1;</code> */
  String getId();
  /** <code>string id = 1;</code> */
  ByteString getIdBytes();

  /** <code>string name = 2;</code> */
  String getName();
  /** <code>string name = 2;</code> */
  ByteString getNameBytes();

  /** <code>string poster = 3;</code> */
  String getPoster();
  /** <code>string poster = 3;</code> */
  ByteString getPosterBytes();

  /** <code>string overview = 4;</code> */
  String getOverview();
  /** <code>string overview = 4;</code> */
  ByteString getOverviewBytes();

  /** <code>string record = 5;</code> */
  String getRecord();
  /** <code>string record = 5;</code> */
  ByteString getRecordBytes();

  /** <code>int64 skip_head_ms = 6;</code> */
  long getSkipHeadMs();

  /** <code>int64 skip_tail_ms = 7;</code> */
  long getSkipTailMs();

  /** <code>int64 last_played_at_millis = 8;</code> */
  long getLastPlayedAtMillis();

  /** <code>.LocalSource local = 20;</code> */
  boolean hasLocal();
  /** <code>.LocalSource local = 20;</code> */
  LocalSource getLocal();

  /** <code>.WebDavSource webdav = 21;</code> */
  boolean hasWebdav();
  /** <code>.WebDavSource webdav = 21;</code> */
  WebDavSource getWebdav();

  /** <code>.TYPersonalSource ty_personal = 22;</code> */
  boolean hasTyPersonal();
  /** <code>.TYPersonalSource ty_personal = 22;</code> */
  TYPersonalSource getTyPersonal();

  /** <code>.TYFamilySource ty_family = 23;</code> */
  boolean hasTyFamily();
  /** <code>.TYFamilySource ty_family = 23;</code> */
  TYFamilySource getTyFamily();

  /** <code>.TYShareSource ty_share = 24;</code> */
  boolean hasTyShare();
  /** <code>.TYShareSource ty_share = 24;</code> */
  TYShareSource getTyShare();

  MediaFavorite.SourceCase getSourceCase();
}
