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

/**
 * <pre>
 * 用户账号信息
 * </pre>
 *
 * Protobuf type {@code TYAccount}
 */
public final class TYAccount extends
    GeneratedMessageLite<TYAccount, TYAccount.Builder> implements
    // @@protoc_insertion_point(message_implements:TYAccount)
    TYAccountOrBuilder {
  private TYAccount() {
    id_ = "";
    sessionKey_ = "";
    sessionSecret_ = "";
    familySessionKey_ = "";
    familySessionSecret_ = "";
    accessToken_ = "";
    refreshToken_ = "";
    cookieLoginUser_ = "";
  }
  public static final int ID_FIELD_NUMBER = 1;
  private String id_;
  /**
   * <pre>
   * User
   * </pre>
   *
   * <code>string id = 1;</code>
   */
  @Override
  public String getId() {
    return id_;
  }
  /**
   * <pre>
   * User
   * </pre>
   *
   * <code>string id = 1;</code>
   */
  @Override
  public ByteString
      getIdBytes() {
    return ByteString.copyFromUtf8(id_);
  }
  /**
   * <pre>
   * User
   * </pre>
   *
   * <code>string id = 1;</code>
   */
  private void setId(
      String value) {
    value.getClass();
  
    id_ = value;
  }
  /**
   * <pre>
   * User
   * </pre>
   *
   * <code>string id = 1;</code>
   */
  private void clearId() {
    
    id_ = getDefaultInstance().getId();
  }
  /**
   * <pre>
   * User
   * </pre>
   *
   * <code>string id = 1;</code>
   */
  private void setIdBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    id_ = value.toStringUtf8();
    
  }

  public static final int SESSION_KEY_FIELD_NUMBER = 2;
  private String sessionKey_;
  /**
   * <pre>
   * 登录key
   * </pre>
   *
   * <code>string session_key = 2;</code>
   */
  @Override
  public String getSessionKey() {
    return sessionKey_;
  }
  /**
   * <pre>
   * 登录key
   * </pre>
   *
   * <code>string session_key = 2;</code>
   */
  @Override
  public ByteString
      getSessionKeyBytes() {
    return ByteString.copyFromUtf8(sessionKey_);
  }
  /**
   * <pre>
   * 登录key
   * </pre>
   *
   * <code>string session_key = 2;</code>
   */
  private void setSessionKey(
      String value) {
    value.getClass();
  
    sessionKey_ = value;
  }
  /**
   * <pre>
   * 登录key
   * </pre>
   *
   * <code>string session_key = 2;</code>
   */
  private void clearSessionKey() {
    
    sessionKey_ = getDefaultInstance().getSessionKey();
  }
  /**
   * <pre>
   * 登录key
   * </pre>
   *
   * <code>string session_key = 2;</code>
   */
  private void setSessionKeyBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    sessionKey_ = value.toStringUtf8();
    
  }

  public static final int SESSION_SECRET_FIELD_NUMBER = 3;
  private String sessionSecret_;
  /**
   * <code>string session_secret = 3;</code>
   */
  @Override
  public String getSessionSecret() {
    return sessionSecret_;
  }
  /**
   * <code>string session_secret = 3;</code>
   */
  @Override
  public ByteString
      getSessionSecretBytes() {
    return ByteString.copyFromUtf8(sessionSecret_);
  }
  /**
   * <code>string session_secret = 3;</code>
   */
  private void setSessionSecret(
      String value) {
    value.getClass();
  
    sessionSecret_ = value;
  }
  /**
   * <code>string session_secret = 3;</code>
   */
  private void clearSessionSecret() {
    
    sessionSecret_ = getDefaultInstance().getSessionSecret();
  }
  /**
   * <code>string session_secret = 3;</code>
   */
  private void setSessionSecretBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    sessionSecret_ = value.toStringUtf8();
    
  }

  public static final int FAMILY_SESSION_KEY_FIELD_NUMBER = 4;
  private String familySessionKey_;
  /**
   * <pre>
   * 亲亲key
   * </pre>
   *
   * <code>string family_session_key = 4;</code>
   */
  @Override
  public String getFamilySessionKey() {
    return familySessionKey_;
  }
  /**
   * <pre>
   * 亲亲key
   * </pre>
   *
   * <code>string family_session_key = 4;</code>
   */
  @Override
  public ByteString
      getFamilySessionKeyBytes() {
    return ByteString.copyFromUtf8(familySessionKey_);
  }
  /**
   * <pre>
   * 亲亲key
   * </pre>
   *
   * <code>string family_session_key = 4;</code>
   */
  private void setFamilySessionKey(
      String value) {
    value.getClass();
  
    familySessionKey_ = value;
  }
  /**
   * <pre>
   * 亲亲key
   * </pre>
   *
   * <code>string family_session_key = 4;</code>
   */
  private void clearFamilySessionKey() {
    
    familySessionKey_ = getDefaultInstance().getFamilySessionKey();
  }
  /**
   * <pre>
   * 亲亲key
   * </pre>
   *
   * <code>string family_session_key = 4;</code>
   */
  private void setFamilySessionKeyBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    familySessionKey_ = value.toStringUtf8();
    
  }

  public static final int FAMILY_SESSION_SECRET_FIELD_NUMBER = 5;
  private String familySessionSecret_;
  /**
   * <pre>
   * 亲亲secret
   * </pre>
   *
   * <code>string family_session_secret = 5;</code>
   */
  @Override
  public String getFamilySessionSecret() {
    return familySessionSecret_;
  }
  /**
   * <pre>
   * 亲亲secret
   * </pre>
   *
   * <code>string family_session_secret = 5;</code>
   */
  @Override
  public ByteString
      getFamilySessionSecretBytes() {
    return ByteString.copyFromUtf8(familySessionSecret_);
  }
  /**
   * <pre>
   * 亲亲secret
   * </pre>
   *
   * <code>string family_session_secret = 5;</code>
   */
  private void setFamilySessionSecret(
      String value) {
    value.getClass();
  
    familySessionSecret_ = value;
  }
  /**
   * <pre>
   * 亲亲secret
   * </pre>
   *
   * <code>string family_session_secret = 5;</code>
   */
  private void clearFamilySessionSecret() {
    
    familySessionSecret_ = getDefaultInstance().getFamilySessionSecret();
  }
  /**
   * <pre>
   * 亲亲secret
   * </pre>
   *
   * <code>string family_session_secret = 5;</code>
   */
  private void setFamilySessionSecretBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    familySessionSecret_ = value.toStringUtf8();
    
  }

  public static final int ACCESS_TOKEN_FIELD_NUMBER = 6;
  private String accessToken_;
  /**
   * <pre>
   * 登录token
   * </pre>
   *
   * <code>string access_token = 6;</code>
   */
  @Override
  public String getAccessToken() {
    return accessToken_;
  }
  /**
   * <pre>
   * 登录token
   * </pre>
   *
   * <code>string access_token = 6;</code>
   */
  @Override
  public ByteString
      getAccessTokenBytes() {
    return ByteString.copyFromUtf8(accessToken_);
  }
  /**
   * <pre>
   * 登录token
   * </pre>
   *
   * <code>string access_token = 6;</code>
   */
  private void setAccessToken(
      String value) {
    value.getClass();
  
    accessToken_ = value;
  }
  /**
   * <pre>
   * 登录token
   * </pre>
   *
   * <code>string access_token = 6;</code>
   */
  private void clearAccessToken() {
    
    accessToken_ = getDefaultInstance().getAccessToken();
  }
  /**
   * <pre>
   * 登录token
   * </pre>
   *
   * <code>string access_token = 6;</code>
   */
  private void setAccessTokenBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    accessToken_ = value.toStringUtf8();
    
  }

  public static final int REFRESH_TOKEN_FIELD_NUMBER = 7;
  private String refreshToken_;
  /**
   * <pre>
   * 刷新token
   * </pre>
   *
   * <code>string refresh_token = 7;</code>
   */
  @Override
  public String getRefreshToken() {
    return refreshToken_;
  }
  /**
   * <pre>
   * 刷新token
   * </pre>
   *
   * <code>string refresh_token = 7;</code>
   */
  @Override
  public ByteString
      getRefreshTokenBytes() {
    return ByteString.copyFromUtf8(refreshToken_);
  }
  /**
   * <pre>
   * 刷新token
   * </pre>
   *
   * <code>string refresh_token = 7;</code>
   */
  private void setRefreshToken(
      String value) {
    value.getClass();
  
    refreshToken_ = value;
  }
  /**
   * <pre>
   * 刷新token
   * </pre>
   *
   * <code>string refresh_token = 7;</code>
   */
  private void clearRefreshToken() {
    
    refreshToken_ = getDefaultInstance().getRefreshToken();
  }
  /**
   * <pre>
   * 刷新token
   * </pre>
   *
   * <code>string refresh_token = 7;</code>
   */
  private void setRefreshTokenBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    refreshToken_ = value.toStringUtf8();
    
  }

  public static final int COOKIE_LOGIN_USER_FIELD_NUMBER = 8;
  private String cookieLoginUser_;
  /**
   * <pre>
   * Cookie
   * </pre>
   *
   * <code>string cookie_login_user = 8;</code>
   */
  @Override
  public String getCookieLoginUser() {
    return cookieLoginUser_;
  }
  /**
   * <pre>
   * Cookie
   * </pre>
   *
   * <code>string cookie_login_user = 8;</code>
   */
  @Override
  public ByteString
      getCookieLoginUserBytes() {
    return ByteString.copyFromUtf8(cookieLoginUser_);
  }
  /**
   * <pre>
   * Cookie
   * </pre>
   *
   * <code>string cookie_login_user = 8;</code>
   */
  private void setCookieLoginUser(
      String value) {
    value.getClass();
  
    cookieLoginUser_ = value;
  }
  /**
   * <pre>
   * Cookie
   * </pre>
   *
   * <code>string cookie_login_user = 8;</code>
   */
  private void clearCookieLoginUser() {
    
    cookieLoginUser_ = getDefaultInstance().getCookieLoginUser();
  }
  /**
   * <pre>
   * Cookie
   * </pre>
   *
   * <code>string cookie_login_user = 8;</code>
   */
  private void setCookieLoginUserBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    cookieLoginUser_ = value.toStringUtf8();
    
  }

  public static TYAccount parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data);
  }
  public static TYAccount parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static TYAccount parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data);
  }
  public static TYAccount parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static TYAccount parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data);
  }
  public static TYAccount parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static TYAccount parseFrom(InputStream input)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, input);
  }
  public static TYAccount parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static TYAccount parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static TYAccount parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static TYAccount parseFrom(
      CodedInputStream input)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, input);
  }
  public static TYAccount parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(TYAccount prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * <pre>
   * 用户账号信息
   * </pre>
   *
   * Protobuf type {@code TYAccount}
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
        TYAccount, Builder> implements
      // @@protoc_insertion_point(builder_implements:TYAccount)
      TYAccountOrBuilder {
    // Construct using TYAccount.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <pre>
     * User
     * </pre>
     *
     * <code>string id = 1;</code>
     */
    @Override
    public String getId() {
      return instance.getId();
    }
    /**
     * <pre>
     * User
     * </pre>
     *
     * <code>string id = 1;</code>
     */
    @Override
    public ByteString
        getIdBytes() {
      return instance.getIdBytes();
    }
    /**
     * <pre>
     * User
     * </pre>
     *
     * <code>string id = 1;</code>
     */
    public Builder setId(
        String value) {
      copyOnWrite();
      instance.setId(value);
      return this;
    }
    /**
     * <pre>
     * User
     * </pre>
     *
     * <code>string id = 1;</code>
     */
    public Builder clearId() {
      copyOnWrite();
      instance.clearId();
      return this;
    }
    /**
     * <pre>
     * User
     * </pre>
     *
     * <code>string id = 1;</code>
     */
    public Builder setIdBytes(
        ByteString value) {
      copyOnWrite();
      instance.setIdBytes(value);
      return this;
    }

    /**
     * <pre>
     * 登录key
     * </pre>
     *
     * <code>string session_key = 2;</code>
     */
    @Override
    public String getSessionKey() {
      return instance.getSessionKey();
    }
    /**
     * <pre>
     * 登录key
     * </pre>
     *
     * <code>string session_key = 2;</code>
     */
    @Override
    public ByteString
        getSessionKeyBytes() {
      return instance.getSessionKeyBytes();
    }
    /**
     * <pre>
     * 登录key
     * </pre>
     *
     * <code>string session_key = 2;</code>
     */
    public Builder setSessionKey(
        String value) {
      copyOnWrite();
      instance.setSessionKey(value);
      return this;
    }
    /**
     * <pre>
     * 登录key
     * </pre>
     *
     * <code>string session_key = 2;</code>
     */
    public Builder clearSessionKey() {
      copyOnWrite();
      instance.clearSessionKey();
      return this;
    }
    /**
     * <pre>
     * 登录key
     * </pre>
     *
     * <code>string session_key = 2;</code>
     */
    public Builder setSessionKeyBytes(
        ByteString value) {
      copyOnWrite();
      instance.setSessionKeyBytes(value);
      return this;
    }

    /**
     * <code>string session_secret = 3;</code>
     */
    @Override
    public String getSessionSecret() {
      return instance.getSessionSecret();
    }
    /**
     * <code>string session_secret = 3;</code>
     */
    @Override
    public ByteString
        getSessionSecretBytes() {
      return instance.getSessionSecretBytes();
    }
    /**
     * <code>string session_secret = 3;</code>
     */
    public Builder setSessionSecret(
        String value) {
      copyOnWrite();
      instance.setSessionSecret(value);
      return this;
    }
    /**
     * <code>string session_secret = 3;</code>
     */
    public Builder clearSessionSecret() {
      copyOnWrite();
      instance.clearSessionSecret();
      return this;
    }
    /**
     * <code>string session_secret = 3;</code>
     */
    public Builder setSessionSecretBytes(
        ByteString value) {
      copyOnWrite();
      instance.setSessionSecretBytes(value);
      return this;
    }

    /**
     * <pre>
     * 亲亲key
     * </pre>
     *
     * <code>string family_session_key = 4;</code>
     */
    @Override
    public String getFamilySessionKey() {
      return instance.getFamilySessionKey();
    }
    /**
     * <pre>
     * 亲亲key
     * </pre>
     *
     * <code>string family_session_key = 4;</code>
     */
    @Override
    public ByteString
        getFamilySessionKeyBytes() {
      return instance.getFamilySessionKeyBytes();
    }
    /**
     * <pre>
     * 亲亲key
     * </pre>
     *
     * <code>string family_session_key = 4;</code>
     */
    public Builder setFamilySessionKey(
        String value) {
      copyOnWrite();
      instance.setFamilySessionKey(value);
      return this;
    }
    /**
     * <pre>
     * 亲亲key
     * </pre>
     *
     * <code>string family_session_key = 4;</code>
     */
    public Builder clearFamilySessionKey() {
      copyOnWrite();
      instance.clearFamilySessionKey();
      return this;
    }
    /**
     * <pre>
     * 亲亲key
     * </pre>
     *
     * <code>string family_session_key = 4;</code>
     */
    public Builder setFamilySessionKeyBytes(
        ByteString value) {
      copyOnWrite();
      instance.setFamilySessionKeyBytes(value);
      return this;
    }

    /**
     * <pre>
     * 亲亲secret
     * </pre>
     *
     * <code>string family_session_secret = 5;</code>
     */
    @Override
    public String getFamilySessionSecret() {
      return instance.getFamilySessionSecret();
    }
    /**
     * <pre>
     * 亲亲secret
     * </pre>
     *
     * <code>string family_session_secret = 5;</code>
     */
    @Override
    public ByteString
        getFamilySessionSecretBytes() {
      return instance.getFamilySessionSecretBytes();
    }
    /**
     * <pre>
     * 亲亲secret
     * </pre>
     *
     * <code>string family_session_secret = 5;</code>
     */
    public Builder setFamilySessionSecret(
        String value) {
      copyOnWrite();
      instance.setFamilySessionSecret(value);
      return this;
    }
    /**
     * <pre>
     * 亲亲secret
     * </pre>
     *
     * <code>string family_session_secret = 5;</code>
     */
    public Builder clearFamilySessionSecret() {
      copyOnWrite();
      instance.clearFamilySessionSecret();
      return this;
    }
    /**
     * <pre>
     * 亲亲secret
     * </pre>
     *
     * <code>string family_session_secret = 5;</code>
     */
    public Builder setFamilySessionSecretBytes(
        ByteString value) {
      copyOnWrite();
      instance.setFamilySessionSecretBytes(value);
      return this;
    }

    /**
     * <pre>
     * 登录token
     * </pre>
     *
     * <code>string access_token = 6;</code>
     */
    @Override
    public String getAccessToken() {
      return instance.getAccessToken();
    }
    /**
     * <pre>
     * 登录token
     * </pre>
     *
     * <code>string access_token = 6;</code>
     */
    @Override
    public ByteString
        getAccessTokenBytes() {
      return instance.getAccessTokenBytes();
    }
    /**
     * <pre>
     * 登录token
     * </pre>
     *
     * <code>string access_token = 6;</code>
     */
    public Builder setAccessToken(
        String value) {
      copyOnWrite();
      instance.setAccessToken(value);
      return this;
    }
    /**
     * <pre>
     * 登录token
     * </pre>
     *
     * <code>string access_token = 6;</code>
     */
    public Builder clearAccessToken() {
      copyOnWrite();
      instance.clearAccessToken();
      return this;
    }
    /**
     * <pre>
     * 登录token
     * </pre>
     *
     * <code>string access_token = 6;</code>
     */
    public Builder setAccessTokenBytes(
        ByteString value) {
      copyOnWrite();
      instance.setAccessTokenBytes(value);
      return this;
    }

    /**
     * <pre>
     * 刷新token
     * </pre>
     *
     * <code>string refresh_token = 7;</code>
     */
    @Override
    public String getRefreshToken() {
      return instance.getRefreshToken();
    }
    /**
     * <pre>
     * 刷新token
     * </pre>
     *
     * <code>string refresh_token = 7;</code>
     */
    @Override
    public ByteString
        getRefreshTokenBytes() {
      return instance.getRefreshTokenBytes();
    }
    /**
     * <pre>
     * 刷新token
     * </pre>
     *
     * <code>string refresh_token = 7;</code>
     */
    public Builder setRefreshToken(
        String value) {
      copyOnWrite();
      instance.setRefreshToken(value);
      return this;
    }
    /**
     * <pre>
     * 刷新token
     * </pre>
     *
     * <code>string refresh_token = 7;</code>
     */
    public Builder clearRefreshToken() {
      copyOnWrite();
      instance.clearRefreshToken();
      return this;
    }
    /**
     * <pre>
     * 刷新token
     * </pre>
     *
     * <code>string refresh_token = 7;</code>
     */
    public Builder setRefreshTokenBytes(
        ByteString value) {
      copyOnWrite();
      instance.setRefreshTokenBytes(value);
      return this;
    }

    /**
     * <pre>
     * Cookie
     * </pre>
     *
     * <code>string cookie_login_user = 8;</code>
     */
    @Override
    public String getCookieLoginUser() {
      return instance.getCookieLoginUser();
    }
    /**
     * <pre>
     * Cookie
     * </pre>
     *
     * <code>string cookie_login_user = 8;</code>
     */
    @Override
    public ByteString
        getCookieLoginUserBytes() {
      return instance.getCookieLoginUserBytes();
    }
    /**
     * <pre>
     * Cookie
     * </pre>
     *
     * <code>string cookie_login_user = 8;</code>
     */
    public Builder setCookieLoginUser(
        String value) {
      copyOnWrite();
      instance.setCookieLoginUser(value);
      return this;
    }
    /**
     * <pre>
     * Cookie
     * </pre>
     *
     * <code>string cookie_login_user = 8;</code>
     */
    public Builder clearCookieLoginUser() {
      copyOnWrite();
      instance.clearCookieLoginUser();
      return this;
    }
    /**
     * <pre>
     * Cookie
     * </pre>
     *
     * <code>string cookie_login_user = 8;</code>
     */
    public Builder setCookieLoginUserBytes(
        ByteString value) {
      copyOnWrite();
      instance.setCookieLoginUserBytes(value);
      return this;
    }

    // @@protoc_insertion_point(builder_scope:TYAccount)
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new TYAccount();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "id_",
            "sessionKey_",
            "sessionSecret_",
            "familySessionKey_",
            "familySessionSecret_",
            "accessToken_",
            "refreshToken_",
            "cookieLoginUser_",
          };
          String info =
              "\u0000\b\u0000\u0000\u0001\b\b\u0000\u0000\u0000\u0001\u0208\u0002\u0208\u0003\u0208" +
              "\u0004\u0208\u0005\u0208\u0006\u0208\u0007\u0208\b\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<TYAccount> parser = PARSER;
        if (parser == null) {
          synchronized (TYAccount.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<TYAccount>(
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


  // @@protoc_insertion_point(class_scope:TYAccount)
  private static final TYAccount DEFAULT_INSTANCE;
  static {
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = new TYAccount();
    GeneratedMessageLite.registerDefaultInstance(
      TYAccount.class, DEFAULT_INSTANCE);
  }

  public static TYAccount getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<TYAccount> PARSER;

  public static Parser<TYAccount> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
