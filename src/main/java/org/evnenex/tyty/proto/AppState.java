package org.evnenex.tyty.proto;

/**
 * Protobuf type {@code AppState}
 */
public final  class AppState extends
    com.google.protobuf.GeneratedMessageLite<
        AppState, AppState.Builder> implements
    // @@protoc_insertion_point(message_implements:AppState)
    AppStateOrBuilder {
  private AppState() {
    tyAccounts_ = emptyProtobufList();
    webdavAccounts_ = emptyProtobufList();
    mediaFavorites_ = emptyProtobufList();
  }
  public static final int TY_ACCOUNTS_FIELD_NUMBER = 1;
  private com.google.protobuf.Internal.ProtobufList<TYAccount> tyAccounts_;
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  @java.lang.Override
  public java.util.List<TYAccount> getTyAccountsList() {
    return tyAccounts_;
  }
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  public java.util.List<? extends TYAccountOrBuilder> 
      getTyAccountsOrBuilderList() {
    return tyAccounts_;
  }
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  @java.lang.Override
  public int getTyAccountsCount() {
    return tyAccounts_.size();
  }
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  @java.lang.Override
  public TYAccount getTyAccounts(int index) {
    return tyAccounts_.get(index);
  }
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  public TYAccountOrBuilder getTyAccountsOrBuilder(
      int index) {
    return tyAccounts_.get(index);
  }
  private void ensureTyAccountsIsMutable() {
    com.google.protobuf.Internal.ProtobufList<TYAccount> tmp = tyAccounts_;
    if (!tmp.isModifiable()) {
      tyAccounts_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
     }
  }

  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  private void setTyAccounts(
      int index, TYAccount value) {
    value.getClass();
  ensureTyAccountsIsMutable();
    tyAccounts_.set(index, value);
  }
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  private void addTyAccounts(TYAccount value) {
    value.getClass();
  ensureTyAccountsIsMutable();
    tyAccounts_.add(value);
  }
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  private void addTyAccounts(
      int index, TYAccount value) {
    value.getClass();
  ensureTyAccountsIsMutable();
    tyAccounts_.add(index, value);
  }
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  private void addAllTyAccounts(
      java.lang.Iterable<? extends TYAccount> values) {
    ensureTyAccountsIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, tyAccounts_);
  }
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  private void clearTyAccounts() {
    tyAccounts_ = emptyProtobufList();
  }
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  private void removeTyAccounts(
      int index) {
    ensureTyAccountsIsMutable();
    tyAccounts_.remove(index);
  }

  public static final int WEBDAV_ACCOUNTS_FIELD_NUMBER = 2;
  private com.google.protobuf.Internal.ProtobufList<WebDavAccount> webdavAccounts_;
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  @java.lang.Override
  public java.util.List<WebDavAccount> getWebdavAccountsList() {
    return webdavAccounts_;
  }
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  public java.util.List<? extends WebDavAccountOrBuilder> 
      getWebdavAccountsOrBuilderList() {
    return webdavAccounts_;
  }
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  @java.lang.Override
  public int getWebdavAccountsCount() {
    return webdavAccounts_.size();
  }
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  @java.lang.Override
  public WebDavAccount getWebdavAccounts(int index) {
    return webdavAccounts_.get(index);
  }
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  public WebDavAccountOrBuilder getWebdavAccountsOrBuilder(
      int index) {
    return webdavAccounts_.get(index);
  }
  private void ensureWebdavAccountsIsMutable() {
    com.google.protobuf.Internal.ProtobufList<WebDavAccount> tmp = webdavAccounts_;
    if (!tmp.isModifiable()) {
      webdavAccounts_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
     }
  }

  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  private void setWebdavAccounts(
      int index, WebDavAccount value) {
    value.getClass();
  ensureWebdavAccountsIsMutable();
    webdavAccounts_.set(index, value);
  }
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  private void addWebdavAccounts(WebDavAccount value) {
    value.getClass();
  ensureWebdavAccountsIsMutable();
    webdavAccounts_.add(value);
  }
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  private void addWebdavAccounts(
      int index, WebDavAccount value) {
    value.getClass();
  ensureWebdavAccountsIsMutable();
    webdavAccounts_.add(index, value);
  }
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  private void addAllWebdavAccounts(
      java.lang.Iterable<? extends WebDavAccount> values) {
    ensureWebdavAccountsIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, webdavAccounts_);
  }
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  private void clearWebdavAccounts() {
    webdavAccounts_ = emptyProtobufList();
  }
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  private void removeWebdavAccounts(
      int index) {
    ensureWebdavAccountsIsMutable();
    webdavAccounts_.remove(index);
  }

  public static final int MEDIA_FAVORITES_FIELD_NUMBER = 3;
  private com.google.protobuf.Internal.ProtobufList<MediaFavorite> mediaFavorites_;
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  @java.lang.Override
  public java.util.List<MediaFavorite> getMediaFavoritesList() {
    return mediaFavorites_;
  }
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  public java.util.List<? extends MediaFavoriteOrBuilder> 
      getMediaFavoritesOrBuilderList() {
    return mediaFavorites_;
  }
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  @java.lang.Override
  public int getMediaFavoritesCount() {
    return mediaFavorites_.size();
  }
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  @java.lang.Override
  public MediaFavorite getMediaFavorites(int index) {
    return mediaFavorites_.get(index);
  }
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  public MediaFavoriteOrBuilder getMediaFavoritesOrBuilder(
      int index) {
    return mediaFavorites_.get(index);
  }
  private void ensureMediaFavoritesIsMutable() {
    com.google.protobuf.Internal.ProtobufList<MediaFavorite> tmp = mediaFavorites_;
    if (!tmp.isModifiable()) {
      mediaFavorites_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
     }
  }

  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  private void setMediaFavorites(
      int index, MediaFavorite value) {
    value.getClass();
  ensureMediaFavoritesIsMutable();
    mediaFavorites_.set(index, value);
  }
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  private void addMediaFavorites(MediaFavorite value) {
    value.getClass();
  ensureMediaFavoritesIsMutable();
    mediaFavorites_.add(value);
  }
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  private void addMediaFavorites(
      int index, MediaFavorite value) {
    value.getClass();
  ensureMediaFavoritesIsMutable();
    mediaFavorites_.add(index, value);
  }
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  private void addAllMediaFavorites(
      java.lang.Iterable<? extends MediaFavorite> values) {
    ensureMediaFavoritesIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, mediaFavorites_);
  }
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  private void clearMediaFavorites() {
    mediaFavorites_ = emptyProtobufList();
  }
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  private void removeMediaFavorites(
      int index) {
    ensureMediaFavoritesIsMutable();
    mediaFavorites_.remove(index);
  }

  public static AppState parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static AppState parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static AppState parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static AppState parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static AppState parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static AppState parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static AppState parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static AppState parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static AppState parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static AppState parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static AppState parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static AppState parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(AppState prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code AppState}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        AppState, Builder> implements
      // @@protoc_insertion_point(builder_implements:AppState)
      AppStateOrBuilder {
    // Construct using org.evnenex.tyty.proto.AppState.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    @java.lang.Override
    public java.util.List<TYAccount> getTyAccountsList() {
      return java.util.Collections.unmodifiableList(
          instance.getTyAccountsList());
    }
    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    @java.lang.Override
    public int getTyAccountsCount() {
      return instance.getTyAccountsCount();
    }/**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    @java.lang.Override
    public TYAccount getTyAccounts(int index) {
      return instance.getTyAccounts(index);
    }
    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    public Builder setTyAccounts(
        int index, TYAccount value) {
      copyOnWrite();
      instance.setTyAccounts(index, value);
      return this;
    }
    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    public Builder setTyAccounts(
        int index, TYAccount.Builder builderForValue) {
      copyOnWrite();
      instance.setTyAccounts(index,
          builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    public Builder addTyAccounts(TYAccount value) {
      copyOnWrite();
      instance.addTyAccounts(value);
      return this;
    }
    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    public Builder addTyAccounts(
        int index, TYAccount value) {
      copyOnWrite();
      instance.addTyAccounts(index, value);
      return this;
    }
    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    public Builder addTyAccounts(
        TYAccount.Builder builderForValue) {
      copyOnWrite();
      instance.addTyAccounts(builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    public Builder addTyAccounts(
        int index, TYAccount.Builder builderForValue) {
      copyOnWrite();
      instance.addTyAccounts(index, builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    public Builder addAllTyAccounts(
        java.lang.Iterable<? extends TYAccount> values) {
      copyOnWrite();
      instance.addAllTyAccounts(values);
      return this;
    }
    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    public Builder clearTyAccounts() {
      copyOnWrite();
      instance.clearTyAccounts();
      return this;
    }
    /**
     * <code>repeated .TYAccount tyAccounts = 1;</code>
     */
    public Builder removeTyAccounts(
        int index) {
      copyOnWrite();
      instance.removeTyAccounts(index);
      return this;
    }

    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    @java.lang.Override
    public java.util.List<WebDavAccount> getWebdavAccountsList() {
      return java.util.Collections.unmodifiableList(
          instance.getWebdavAccountsList());
    }
    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    @java.lang.Override
    public int getWebdavAccountsCount() {
      return instance.getWebdavAccountsCount();
    }/**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    @java.lang.Override
    public WebDavAccount getWebdavAccounts(int index) {
      return instance.getWebdavAccounts(index);
    }
    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    public Builder setWebdavAccounts(
        int index, WebDavAccount value) {
      copyOnWrite();
      instance.setWebdavAccounts(index, value);
      return this;
    }
    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    public Builder setWebdavAccounts(
        int index, WebDavAccount.Builder builderForValue) {
      copyOnWrite();
      instance.setWebdavAccounts(index,
          builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    public Builder addWebdavAccounts(WebDavAccount value) {
      copyOnWrite();
      instance.addWebdavAccounts(value);
      return this;
    }
    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    public Builder addWebdavAccounts(
        int index, WebDavAccount value) {
      copyOnWrite();
      instance.addWebdavAccounts(index, value);
      return this;
    }
    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    public Builder addWebdavAccounts(
        WebDavAccount.Builder builderForValue) {
      copyOnWrite();
      instance.addWebdavAccounts(builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    public Builder addWebdavAccounts(
        int index, WebDavAccount.Builder builderForValue) {
      copyOnWrite();
      instance.addWebdavAccounts(index, builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    public Builder addAllWebdavAccounts(
        java.lang.Iterable<? extends WebDavAccount> values) {
      copyOnWrite();
      instance.addAllWebdavAccounts(values);
      return this;
    }
    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    public Builder clearWebdavAccounts() {
      copyOnWrite();
      instance.clearWebdavAccounts();
      return this;
    }
    /**
     * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
     */
    public Builder removeWebdavAccounts(
        int index) {
      copyOnWrite();
      instance.removeWebdavAccounts(index);
      return this;
    }

    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    @java.lang.Override
    public java.util.List<MediaFavorite> getMediaFavoritesList() {
      return java.util.Collections.unmodifiableList(
          instance.getMediaFavoritesList());
    }
    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    @java.lang.Override
    public int getMediaFavoritesCount() {
      return instance.getMediaFavoritesCount();
    }/**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    @java.lang.Override
    public MediaFavorite getMediaFavorites(int index) {
      return instance.getMediaFavorites(index);
    }
    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    public Builder setMediaFavorites(
        int index, MediaFavorite value) {
      copyOnWrite();
      instance.setMediaFavorites(index, value);
      return this;
    }
    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    public Builder setMediaFavorites(
        int index, MediaFavorite.Builder builderForValue) {
      copyOnWrite();
      instance.setMediaFavorites(index,
          builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    public Builder addMediaFavorites(MediaFavorite value) {
      copyOnWrite();
      instance.addMediaFavorites(value);
      return this;
    }
    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    public Builder addMediaFavorites(
        int index, MediaFavorite value) {
      copyOnWrite();
      instance.addMediaFavorites(index, value);
      return this;
    }
    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    public Builder addMediaFavorites(
        MediaFavorite.Builder builderForValue) {
      copyOnWrite();
      instance.addMediaFavorites(builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    public Builder addMediaFavorites(
        int index, MediaFavorite.Builder builderForValue) {
      copyOnWrite();
      instance.addMediaFavorites(index, builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    public Builder addAllMediaFavorites(
        java.lang.Iterable<? extends MediaFavorite> values) {
      copyOnWrite();
      instance.addAllMediaFavorites(values);
      return this;
    }
    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    public Builder clearMediaFavorites() {
      copyOnWrite();
      instance.clearMediaFavorites();
      return this;
    }
    /**
     * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
     */
    public Builder removeMediaFavorites(
        int index) {
      copyOnWrite();
      instance.removeMediaFavorites(index);
      return this;
    }

    // @@protoc_insertion_point(builder_scope:AppState)
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new AppState();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "tyAccounts_",
            TYAccount.class,
            "webdavAccounts_",
            WebDavAccount.class,
            "mediaFavorites_",
            MediaFavorite.class,
          };
          java.lang.String info =
              "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0003\u0000" +
              "\u0001\u001b\u0002\u001b\u0003\u001b";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<AppState> parser = PARSER;
        if (parser == null) {
          synchronized (AppState.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<AppState>(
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


  // @@protoc_insertion_point(class_scope:AppState)
  private static final AppState DEFAULT_INSTANCE;
  static {
    AppState defaultInstance = new AppState();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      AppState.class, defaultInstance);
  }

  public static AppState getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<AppState> PARSER;

  public static com.google.protobuf.Parser<AppState> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
