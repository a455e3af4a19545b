package org.evnenex.tyty.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MediaFavorite extends GeneratedMessageLite<MediaFavorite, MediaFavorite.Builder>
    implements MediaFavoriteOrBuilder {
  private MediaFavorite() {
  }
  private int sourceCase_ = 0;
  private Object source_;
  public enum SourceCase {
    LOCAL(20),
    WEBDAV(21),
    TY_PERSONAL(22),
    TY_FAMILY(23),
    TY_SHARE(24),
    SOURCE_NOT_SET(0);
    private final int value;
    private SourceCase(int value) {
      this.value = value;
    }
    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static SourceCase valueOf(int value) {
      return forNumber(value);
    }

    public static SourceCase forNumber(int value) {
      switch (value) {
        case 20: return LOCAL;
        case 21: return WEBDAV;
        case 22: return TY_PERSONAL;
        case 23: return TY_FAMILY;
        case 24: return TY_SHARE;
        case 0: return SOURCE_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      return this.value;
    }
  };

  @Override
  public SourceCase
  getSourceCase() {
    return SourceCase.forNumber(
        sourceCase_);
  }

  private void clearSource() {
    sourceCase_ = 0;
    source_ = null;
  }

  public static final int ID_FIELD_NUMBER = 1;
  private String id_ = "";
  /**
   * <code>string id = 1;</code>
   * @return The id.
   */
  @Override
  public String getId() {
    return id_;
  }
  /**
   * <code>string id = 1;</code>
   * @return The bytes for id.
   */
  @Override
  public ByteString
      getIdBytes() {
    return ByteString.copyFromUtf8(id_);
  }
  /**
   * <code>string id = 1;</code>
   * @param value The id to set.
   */
  private void setId(
      String value) {
    value.getClass();
  
    id_ = value;
  }
  /**
   * <code>string id = 1;</code>
   */
  private void clearId() {
    
    id_ = getDefaultInstance().getId();
  }
  /**
   * <code>string id = 1;</code>
   * @param value The bytes for id to set.
   */
  private void setIdBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    id_ = value.toStringUtf8();
    
  }

  public static final int NAME_FIELD_NUMBER = 2;
  private String name_ = "";
  /**
   * <code>string name = 2;</code>
   * @return The name.
   */
  @Override
  public String getName() {
    return name_;
  }
  /**
   * <code>string name = 2;</code>
   * @return The bytes for name.
   */
  @Override
  public ByteString
      getNameBytes() {
    return ByteString.copyFromUtf8(name_);
  }
  /**
   * <code>string name = 2;</code>
   * @param value The name to set.
   */
  private void setName(
      String value) {
    value.getClass();
  
    name_ = value;
  }
  /**
   * <code>string name = 2;</code>
   */
  private void clearName() {
    
    name_ = getDefaultInstance().getName();
  }
  /**
   * <code>string name = 2;</code>
   * @param value The bytes for name to set.
   */
  private void setNameBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    name_ = value.toStringUtf8();
    
  }

  public static final int POSTER_FIELD_NUMBER = 3;
  private String poster_ = "";
  /**
   * <code>string poster = 3;</code>
   * @return The poster.
   */
  @Override
  public String getPoster() {
    return poster_;
  }
  /**
   * <code>string poster = 3;</code>
   * @return The bytes for poster.
   */
  @Override
  public ByteString
      getPosterBytes() {
    return ByteString.copyFromUtf8(poster_);
  }
  /**
   * <code>string poster = 3;</code>
   * @param value The poster to set.
   */
  private void setPoster(
      String value) {
    value.getClass();
  
    poster_ = value;
  }
  /**
   * <code>string poster = 3;</code>
   */
  private void clearPoster() {
    
    poster_ = getDefaultInstance().getPoster();
  }
  /**
   * <code>string poster = 3;</code>
   * @param value The bytes for poster to set.
   */
  private void setPosterBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    poster_ = value.toStringUtf8();
    
  }

  public static final int OVERVIEW_FIELD_NUMBER = 4;
  private String overview_ = "";
  /**
   * <code>string overview = 4;</code>
   * @return The overview.
   */
  @Override
  public String getOverview() {
    return overview_;
  }
  /**
   * <code>string overview = 4;</code>
   * @return The bytes for overview.
   */
  @Override
  public ByteString
      getOverviewBytes() {
    return ByteString.copyFromUtf8(overview_);
  }
  /**
   * <code>string overview = 4;</code>
   * @param value The overview to set.
   */
  private void setOverview(
      String value) {
    value.getClass();
  
    overview_ = value;
  }
  /**
   * <code>string overview = 4;</code>
   */
  private void clearOverview() {
    
    overview_ = getDefaultInstance().getOverview();
  }
  /**
   * <code>string overview = 4;</code>
   * @param value The bytes for overview to set.
   */
  private void setOverviewBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    overview_ = value.toStringUtf8();
    
  }

  public static final int RECORD_FIELD_NUMBER = 5;
  private String record_ = "";
  /**
   * <code>string record = 5;</code>
   * @return The record.
   */
  @Override
  public String getRecord() {
    return record_;
  }
  /**
   * <code>string record = 5;</code>
   * @return The bytes for record.
   */
  @Override
  public ByteString
      getRecordBytes() {
    return ByteString.copyFromUtf8(record_);
  }
  /**
   * <code>string record = 5;</code>
   * @param value The record to set.
   */
  private void setRecord(
      String value) {
    value.getClass();
  
    record_ = value;
  }
  /**
   * <code>string record = 5;</code>
   */
  private void clearRecord() {
    
    record_ = getDefaultInstance().getRecord();
  }
  /**
   * <code>string record = 5;</code>
   * @param value The bytes for record to set.
   */
  private void setRecordBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    record_ = value.toStringUtf8();
    
  }

  public static final int SKIP_HEAD_MS_FIELD_NUMBER = 6;
  private long skipHeadMs_;
  /**
   * <code>int64 skip_head_ms = 6;</code>
   * @return The skipHeadMs.
   */
  @Override
  public long getSkipHeadMs() {
    return skipHeadMs_;
  }
  /**
   * <code>int64 skip_head_ms = 6;</code>
   * @param value The skipHeadMs to set.
   */
  private void setSkipHeadMs(long value) {
    
    skipHeadMs_ = value;
  }
  /**
   * <code>int64 skip_head_ms = 6;</code>
   */
  private void clearSkipHeadMs() {
    
    skipHeadMs_ = 0L;
  }

  public static final int SKIP_TAIL_MS_FIELD_NUMBER = 7;
  private long skipTailMs_;
  /**
   * <code>int64 skip_tail_ms = 7;</code>
   * @return The skipTailMs.
   */
  @Override
  public long getSkipTailMs() {
    return skipTailMs_;
  }
  /**
   * <code>int64 skip_tail_ms = 7;</code>
   * @param value The skipTailMs to set.
   */
  private void setSkipTailMs(long value) {
    
    skipTailMs_ = value;
  }
  /**
   * <code>int64 skip_tail_ms = 7;</code>
   */
  private void clearSkipTailMs() {
    
    skipTailMs_ = 0L;
  }

  public static final int LAST_PLAYED_AT_MILLIS_FIELD_NUMBER = 8;
  private long lastPlayedAtMillis_;
  /**
   * <code>int64 last_played_at_millis = 8;</code>
   * @return The lastPlayedAtMillis.
   */
  @Override
  public long getLastPlayedAtMillis() {
    return lastPlayedAtMillis_;
  }
  /**
   * <code>int64 last_played_at_millis = 8;</code>
   * @param value The lastPlayedAtMillis to set.
   */
  private void setLastPlayedAtMillis(long value) {
    
    lastPlayedAtMillis_ = value;
  }
  /**
   * <code>int64 last_played_at_millis = 8;</code>
   */
  private void clearLastPlayedAtMillis() {
    
    lastPlayedAtMillis_ = 0L;
  }

  public static final int LOCAL_FIELD_NUMBER = 20;
  /**
   * <code>LocalSource local = 20;</code>
   * @return Whether the local field is set.
   */
  @Override
  public boolean hasLocal() {
    return sourceCase_ == 20;
  }
  /**
   * <code>LocalSource local = 20;</code>
   * @return The local.
   */
  @Override
  public LocalSource getLocal() {
    if (sourceCase_ == 20) {
       return (LocalSource) source_;
    }
    return LocalSource.getDefaultInstance();
  }
  /**
   * <code>LocalSource local = 20;</code>
   */
  private void setLocal(LocalSource value) {
    value.getClass();
  source_ = value;
    sourceCase_ = 20;
  }
  /**
   * <code>LocalSource local = 20;</code>
   */
  @SuppressWarnings("ReferenceEquality")
  private void mergeLocal(LocalSource value) {
    value.getClass();
  if (sourceCase_ == 20 &&
        source_ != LocalSource.getDefaultInstance()) {
      source_ = LocalSource.newBuilder((LocalSource) source_)
          .mergeFrom(value).buildPartial();
    } else {
      source_ = value;
    }
    sourceCase_ = 20;
  }
  /**
   * <code>LocalSource local = 20;</code>
   */
  private void clearLocal() {
    if (sourceCase_ == 20) {
      sourceCase_ = 0;
      source_ = null;
    }
  }

  public static final int WEBDAV_FIELD_NUMBER = 21;
  /**
   * <code>WebDavSource webdav = 21;</code>
   * @return Whether the webdav field is set.
   */
  @Override
  public boolean hasWebdav() {
    return sourceCase_ == 21;
  }
  /**
   * <code>WebDavSource webdav = 21;</code>
   * @return The webdav.
   */
  @Override
  public WebDavSource getWebdav() {
    if (sourceCase_ == 21) {
       return (WebDavSource) source_;
    }
    return WebDavSource.getDefaultInstance();
  }
  /**
   * <code>WebDavSource webdav = 21;</code>
   */
  private void setWebdav(WebDavSource value) {
    value.getClass();
  source_ = value;
    sourceCase_ = 21;
  }
  /**
   * <code>WebDavSource webdav = 21;</code>
   */
  @SuppressWarnings("ReferenceEquality")
  private void mergeWebdav(WebDavSource value) {
    value.getClass();
  if (sourceCase_ == 21 &&
        source_ != WebDavSource.getDefaultInstance()) {
      source_ = WebDavSource.newBuilder((WebDavSource) source_)
          .mergeFrom(value).buildPartial();
    } else {
      source_ = value;
    }
    sourceCase_ = 21;
  }
  /**
   * <code>WebDavSource webdav = 21;</code>
   */
  private void clearWebdav() {
    if (sourceCase_ == 21) {
      sourceCase_ = 0;
      source_ = null;
    }
  }

  public static final int TY_PERSONAL_FIELD_NUMBER = 22;
  /**
   * <code>TYPersonalSource ty_personal = 22;</code>
   * @return Whether the tyPersonal field is set.
   */
  @Override
  public boolean hasTyPersonal() {
    return sourceCase_ == 22;
  }
  /**
   * <code>TYPersonalSource ty_personal = 22;</code>
   * @return The tyPersonal.
   */
  @Override
  public TYPersonalSource getTyPersonal() {
    if (sourceCase_ == 22) {
       return (TYPersonalSource) source_;
    }
    return TYPersonalSource.getDefaultInstance();
  }
  /**
   * <code>TYPersonalSource ty_personal = 22;</code>
   */
  private void setTyPersonal(TYPersonalSource value) {
    value.getClass();
  source_ = value;
    sourceCase_ = 22;
  }
  /**
   * <code>TYPersonalSource ty_personal = 22;</code>
   */
  @SuppressWarnings("ReferenceEquality")
  private void mergeTyPersonal(TYPersonalSource value) {
    value.getClass();
  if (sourceCase_ == 22 &&
        source_ != TYPersonalSource.getDefaultInstance()) {
      source_ = TYPersonalSource.newBuilder((TYPersonalSource) source_)
          .mergeFrom(value).buildPartial();
    } else {
      source_ = value;
    }
    sourceCase_ = 22;
  }
  /**
   * <code>TYPersonalSource ty_personal = 22;</code>
   */
  private void clearTyPersonal() {
    if (sourceCase_ == 22) {
      sourceCase_ = 0;
      source_ = null;
    }
  }

  public static final int TY_FAMILY_FIELD_NUMBER = 23;
  /**
   * <code>TYFamilySource ty_family = 23;</code>
   * @return Whether the tyFamily field is set.
   */
  @Override
  public boolean hasTyFamily() {
    return sourceCase_ == 23;
  }
  /**
   * <code>TYFamilySource ty_family = 23;</code>
   * @return The tyFamily.
   */
  @Override
  public TYFamilySource getTyFamily() {
    if (sourceCase_ == 23) {
       return (TYFamilySource) source_;
    }
    return TYFamilySource.getDefaultInstance();
  }
  /**
   * <code>TYFamilySource ty_family = 23;</code>
   */
  private void setTyFamily(TYFamilySource value) {
    value.getClass();
  source_ = value;
    sourceCase_ = 23;
  }
  /**
   * <code>TYFamilySource ty_family = 23;</code>
   */
  @SuppressWarnings("ReferenceEquality")
  private void mergeTyFamily(TYFamilySource value) {
    value.getClass();
  if (sourceCase_ == 23 &&
        source_ != TYFamilySource.getDefaultInstance()) {
      source_ = TYFamilySource.newBuilder((TYFamilySource) source_)
          .mergeFrom(value).buildPartial();
    } else {
      source_ = value;
    }
    sourceCase_ = 23;
  }
  /**
   * <code>TYFamilySource ty_family = 23;</code>
   */
  private void clearTyFamily() {
    if (sourceCase_ == 23) {
      sourceCase_ = 0;
      source_ = null;
    }
  }

  public static final int TY_SHARE_FIELD_NUMBER = 24;
  /**
   * <code>TYShareSource ty_share = 24;</code>
   * @return Whether the tyShare field is set.
   */
  @Override
  public boolean hasTyShare() {
    return sourceCase_ == 24;
  }
  /**
   * <code>TYShareSource ty_share = 24;</code>
   * @return The tyShare.
   */
  @Override
  public TYShareSource getTyShare() {
    if (sourceCase_ == 24) {
       return (TYShareSource) source_;
    }
    return TYShareSource.getDefaultInstance();
  }
  /**
   * <code>TYShareSource ty_share = 24;</code>
   */
  private void setTyShare(TYShareSource value) {
    value.getClass();
  source_ = value;
    sourceCase_ = 24;
  }
  /**
   * <code>TYShareSource ty_share = 24;</code>
   */
  @SuppressWarnings("ReferenceEquality")
  private void mergeTyShare(TYShareSource value) {
    value.getClass();
  if (sourceCase_ == 24 &&
        source_ != TYShareSource.getDefaultInstance()) {
      source_ = TYShareSource.newBuilder((TYShareSource) source_)
          .mergeFrom(value).buildPartial();
    } else {
      source_ = value;
    }
    sourceCase_ = 24;
  }
  /**
   * <code>TYShareSource ty_share = 24;</code>
   */
  private void clearTyShare() {
    if (sourceCase_ == 24) {
      sourceCase_ = 0;
      source_ = null;
    }
  }

  public static MediaFavorite parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static MediaFavorite parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static MediaFavorite parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static MediaFavorite parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static MediaFavorite parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static MediaFavorite parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static MediaFavorite parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static MediaFavorite parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static MediaFavorite parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static MediaFavorite parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static MediaFavorite parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static MediaFavorite parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(MediaFavorite prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        MediaFavorite, Builder> implements
      MediaFavoriteOrBuilder {
    // Construct using org.evnenex.tyty.proto.MediaFavorite.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    @Override
    public SourceCase
        getSourceCase() {
      return instance.getSourceCase();
    }

    public Builder clearSource() {
      copyOnWrite();
      instance.clearSource();
      return this;
    }


    /**
     * <code>string id = 1;</code>
     * @return The id.
     */
    @Override
    public String getId() {
      return instance.getId();
    }
    /**
     * <code>string id = 1;</code>
     * @return The bytes for id.
     */
    @Override
    public ByteString
        getIdBytes() {
      return instance.getIdBytes();
    }
    /**
     * <code>string id = 1;</code>
     * @param value The id to set.
     * @return This builder for chaining.
     */
    public Builder setId(
        String value) {
      copyOnWrite();
      instance.setId(value);
      return this;
    }
    /**
     * <code>string id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearId() {
      copyOnWrite();
      instance.clearId();
      return this;
    }
    /**
     * <code>string id = 1;</code>
     * @param value The bytes for id to set.
     * @return This builder for chaining.
     */
    public Builder setIdBytes(
        ByteString value) {
      copyOnWrite();
      instance.setIdBytes(value);
      return this;
    }

    /**
     * <code>string name = 2;</code>
     * @return The name.
     */
    @Override
    public String getName() {
      return instance.getName();
    }
    /**
     * <code>string name = 2;</code>
     * @return The bytes for name.
     */
    @Override
    public ByteString
        getNameBytes() {
      return instance.getNameBytes();
    }
    /**
     * <code>string name = 2;</code>
     * @param value The name to set.
     * @return This builder for chaining.
     */
    public Builder setName(
        String value) {
      copyOnWrite();
      instance.setName(value);
      return this;
    }
    /**
     * <code>string name = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearName() {
      copyOnWrite();
      instance.clearName();
      return this;
    }
    /**
     * <code>string name = 2;</code>
     * @param value The bytes for name to set.
     * @return This builder for chaining.
     */
    public Builder setNameBytes(
        ByteString value) {
      copyOnWrite();
      instance.setNameBytes(value);
      return this;
    }

    /**
     * <code>string poster = 3;</code>
     * @return The poster.
     */
    @Override
    public String getPoster() {
      return instance.getPoster();
    }
    /**
     * <code>string poster = 3;</code>
     * @return The bytes for poster.
     */
    @Override
    public ByteString
        getPosterBytes() {
      return instance.getPosterBytes();
    }
    /**
     * <code>string poster = 3;</code>
     * @param value The poster to set.
     * @return This builder for chaining.
     */
    public Builder setPoster(
        String value) {
      copyOnWrite();
      instance.setPoster(value);
      return this;
    }
    /**
     * <code>string poster = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearPoster() {
      copyOnWrite();
      instance.clearPoster();
      return this;
    }
    /**
     * <code>string poster = 3;</code>
     * @param value The bytes for poster to set.
     * @return This builder for chaining.
     */
    public Builder setPosterBytes(
        ByteString value) {
      copyOnWrite();
      instance.setPosterBytes(value);
      return this;
    }

    /**
     * <code>string overview = 4;</code>
     * @return The overview.
     */
    @Override
    public String getOverview() {
      return instance.getOverview();
    }
    /**
     * <code>string overview = 4;</code>
     * @return The bytes for overview.
     */
    @Override
    public ByteString
        getOverviewBytes() {
      return instance.getOverviewBytes();
    }
    /**
     * <code>string overview = 4;</code>
     * @param value The overview to set.
     * @return This builder for chaining.
     */
    public Builder setOverview(
        String value) {
      copyOnWrite();
      instance.setOverview(value);
      return this;
    }
    /**
     * <code>string overview = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearOverview() {
      copyOnWrite();
      instance.clearOverview();
      return this;
    }
    /**
     * <code>string overview = 4;</code>
     * @param value The bytes for overview to set.
     * @return This builder for chaining.
     */
    public Builder setOverviewBytes(
        ByteString value) {
      copyOnWrite();
      instance.setOverviewBytes(value);
      return this;
    }

    /**
     * <code>string record = 5;</code>
     * @return The record.
     */
    @Override
    public String getRecord() {
      return instance.getRecord();
    }
    /**
     * <code>string record = 5;</code>
     * @return The bytes for record.
     */
    @Override
    public ByteString
        getRecordBytes() {
      return instance.getRecordBytes();
    }
    /**
     * <code>string record = 5;</code>
     * @param value The record to set.
     * @return This builder for chaining.
     */
    public Builder setRecord(
        String value) {
      copyOnWrite();
      instance.setRecord(value);
      return this;
    }
    /**
     * <code>string record = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearRecord() {
      copyOnWrite();
      instance.clearRecord();
      return this;
    }
    /**
     * <code>string record = 5;</code>
     * @param value The bytes for record to set.
     * @return This builder for chaining.
     */
    public Builder setRecordBytes(
        ByteString value) {
      copyOnWrite();
      instance.setRecordBytes(value);
      return this;
    }

    /**
     * <code>int64 skip_head_ms = 6;</code>
     * @return The skipHeadMs.
     */
    @Override
    public long getSkipHeadMs() {
      return instance.getSkipHeadMs();
    }
    /**
     * <code>int64 skip_head_ms = 6;</code>
     * @param value The skipHeadMs to set.
     * @return This builder for chaining.
     */
    public Builder setSkipHeadMs(long value) {
      copyOnWrite();
      instance.setSkipHeadMs(value);
      return this;
    }
    /**
     * <code>int64 skip_head_ms = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearSkipHeadMs() {
      copyOnWrite();
      instance.clearSkipHeadMs();
      return this;
    }

    /**
     * <code>int64 skip_tail_ms = 7;</code>
     * @return The skipTailMs.
     */
    @Override
    public long getSkipTailMs() {
      return instance.getSkipTailMs();
    }
    /**
     * <code>int64 skip_tail_ms = 7;</code>
     * @param value The skipTailMs to set.
     * @return This builder for chaining.
     */
    public Builder setSkipTailMs(long value) {
      copyOnWrite();
      instance.setSkipTailMs(value);
      return this;
    }
    /**
     * <code>int64 skip_tail_ms = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearSkipTailMs() {
      copyOnWrite();
      instance.clearSkipTailMs();
      return this;
    }

    /**
     * <code>int64 last_played_at_millis = 8;</code>
     * @return The lastPlayedAtMillis.
     */
    @Override
    public long getLastPlayedAtMillis() {
      return instance.getLastPlayedAtMillis();
    }
    /**
     * <code>int64 last_played_at_millis = 8;</code>
     * @param value The lastPlayedAtMillis to set.
     * @return This builder for chaining.
     */
    public Builder setLastPlayedAtMillis(long value) {
      copyOnWrite();
      instance.setLastPlayedAtMillis(value);
      return this;
    }
    /**
     * <code>int64 last_played_at_millis = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearLastPlayedAtMillis() {
      copyOnWrite();
      instance.clearLastPlayedAtMillis();
      return this;
    }

    /**
     * <code>LocalSource local = 20;</code>
     * @return Whether the local field is set.
     */
    @Override
    public boolean hasLocal() {
      return instance.hasLocal();
    }
    /**
     * <code>LocalSource local = 20;</code>
     * @return The local.
     */
    @Override
    public LocalSource getLocal() {
      return instance.getLocal();
    }
    /**
     * <code>LocalSource local = 20;</code>
     */
    public Builder setLocal(LocalSource value) {
      copyOnWrite();
      instance.setLocal(value);
      return this;
      }
    /**
     * <code>LocalSource local = 20;</code>
     */
    public Builder setLocal(
        LocalSource.Builder builderForValue) {
      copyOnWrite();
      instance.setLocal(builderForValue.build());
      return this;
    }
    /**
     * <code>LocalSource local = 20;</code>
     */
    public Builder mergeLocal(LocalSource value) {
      copyOnWrite();
      instance.mergeLocal(value);
      return this;
    }
    /**
     * <code>LocalSource local = 20;</code>
     */
    public Builder clearLocal() {
      copyOnWrite();
      instance.clearLocal();
      return this;
    }

    /**
     * <code>WebDavSource webdav = 21;</code>
     * @return Whether the webdav field is set.
     */
    @Override
    public boolean hasWebdav() {
      return instance.hasWebdav();
    }
    /**
     * <code>WebDavSource webdav = 21;</code>
     * @return The webdav.
     */
    @Override
    public WebDavSource getWebdav() {
      return instance.getWebdav();
    }
    /**
     * <code>WebDavSource webdav = 21;</code>
     */
    public Builder setWebdav(WebDavSource value) {
      copyOnWrite();
      instance.setWebdav(value);
      return this;
      }
    /**
     * <code>WebDavSource webdav = 21;</code>
     */
    public Builder setWebdav(
        WebDavSource.Builder builderForValue) {
      copyOnWrite();
      instance.setWebdav(builderForValue.build());
      return this;
    }
    /**
     * <code>WebDavSource webdav = 21;</code>
     */
    public Builder mergeWebdav(WebDavSource value) {
      copyOnWrite();
      instance.mergeWebdav(value);
      return this;
    }
    /**
     * <code>WebDavSource webdav = 21;</code>
     */
    public Builder clearWebdav() {
      copyOnWrite();
      instance.clearWebdav();
      return this;
    }

    /**
     * <code>TYPersonalSource ty_personal = 22;</code>
     * @return Whether the tyPersonal field is set.
     */
    @Override
    public boolean hasTyPersonal() {
      return instance.hasTyPersonal();
    }
    /**
     * <code>TYPersonalSource ty_personal = 22;</code>
     * @return The tyPersonal.
     */
    @Override
    public TYPersonalSource getTyPersonal() {
      return instance.getTyPersonal();
    }
    /**
     * <code>TYPersonalSource ty_personal = 22;</code>
     */
    public Builder setTyPersonal(TYPersonalSource value) {
      copyOnWrite();
      instance.setTyPersonal(value);
      return this;
      }
    /**
     * <code>TYPersonalSource ty_personal = 22;</code>
     */
    public Builder setTyPersonal(
        TYPersonalSource.Builder builderForValue) {
      copyOnWrite();
      instance.setTyPersonal(builderForValue.build());
      return this;
    }
    /**
     * <code>TYPersonalSource ty_personal = 22;</code>
     */
    public Builder mergeTyPersonal(TYPersonalSource value) {
      copyOnWrite();
      instance.mergeTyPersonal(value);
      return this;
    }
    /**
     * <code>TYPersonalSource ty_personal = 22;</code>
     */
    public Builder clearTyPersonal() {
      copyOnWrite();
      instance.clearTyPersonal();
      return this;
    }

    /**
     * <code>TYFamilySource ty_family = 23;</code>
     * @return Whether the tyFamily field is set.
     */
    @Override
    public boolean hasTyFamily() {
      return instance.hasTyFamily();
    }
    /**
     * <code>TYFamilySource ty_family = 23;</code>
     * @return The tyFamily.
     */
    @Override
    public TYFamilySource getTyFamily() {
      return instance.getTyFamily();
    }
    /**
     * <code>TYFamilySource ty_family = 23;</code>
     */
    public Builder setTyFamily(TYFamilySource value) {
      copyOnWrite();
      instance.setTyFamily(value);
      return this;
      }
    /**
     * <code>TYFamilySource ty_family = 23;</code>
     */
    public Builder setTyFamily(
        TYFamilySource.Builder builderForValue) {
      copyOnWrite();
      instance.setTyFamily(builderForValue.build());
      return this;
    }
    /**
     * <code>TYFamilySource ty_family = 23;</code>
     */
    public Builder mergeTyFamily(TYFamilySource value) {
      copyOnWrite();
      instance.mergeTyFamily(value);
      return this;
    }
    /**
     * <code>TYFamilySource ty_family = 23;</code>
     */
    public Builder clearTyFamily() {
      copyOnWrite();
      instance.clearTyFamily();
      return this;
    }

    /**
     * <code>TYShareSource ty_share = 24;</code>
     * @return Whether the tyShare field is set.
     */
    @Override
    public boolean hasTyShare() {
      return instance.hasTyShare();
    }
    /**
     * <code>TYShareSource ty_share = 24;</code>
     * @return The tyShare.
     */
    @Override
    public TYShareSource getTyShare() {
      return instance.getTyShare();
    }
    /**
     * <code>TYShareSource ty_share = 24;</code>
     */
    public Builder setTyShare(TYShareSource value) {
      copyOnWrite();
      instance.setTyShare(value);
      return this;
      }
    /**
     * <code>TYShareSource ty_share = 24;</code>
     */
    public Builder setTyShare(
        TYShareSource.Builder builderForValue) {
      copyOnWrite();
      instance.setTyShare(builderForValue.build());
      return this;
    }
    /**
     * <code>TYShareSource ty_share = 24;</code>
     */
    public Builder mergeTyShare(TYShareSource value) {
      copyOnWrite();
      instance.mergeTyShare(value);
      return this;
    }
    /**
     * <code>TYShareSource ty_share = 24;</code>
     */
    public Builder clearTyShare() {
      copyOnWrite();
      instance.clearTyShare();
      return this;
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new MediaFavorite();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "source_",
            "sourceCase_",
            "id_",
            "name_",
            "poster_",
            "overview_",
            "record_",
            "skipHeadMs_",
            "skipTailMs_",
            "lastPlayedAtMillis_",
            LocalSource.class,
            WebDavSource.class,
            TYPersonalSource.class,
            TYFamilySource.class,
            TYShareSource.class,
          };
          String info =
              "\u0000\r\u0001\u0000\u0001\u0018\r\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003" +
              "\u0208\u0004\u0208\u0005\u0208\u0006\u0002\u0007\u0002\b\u0002\u0014<\u0000\u0015" +
              "<\u0000\u0016<\u0000\u0017<\u0000\u0018<\u0000";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<MediaFavorite> parser = PARSER;
        if (parser == null) {
          synchronized (MediaFavorite.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<MediaFavorite>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    }
    throw null;
  }


  private static final MediaFavorite DEFAULT_INSTANCE;
  static {
    MediaFavorite defaultInstance = new MediaFavorite();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      MediaFavorite.class, defaultInstance);
  }

  public static MediaFavorite getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<MediaFavorite> PARSER;

  public static com.google.protobuf.Parser<MediaFavorite> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
