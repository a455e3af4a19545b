package org.evnenex.tyty.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Implemented by both TYAccount and its Builder, so read-only code can take either. The string
 * getters never return null: every field starts as an empty string, and the setters throw
 * NullPointerException on null. Each Bytes getter encodes the stored string as UTF-8 anew on every
 * call rather than caching it. Field numbers 1 to 8 fix the wire format and must not change.
 */
public interface TYAccountOrBuilder extends
    // @@protoc_insertion_point(interface_extends:TYAccount)
    MessageLiteOrBuilder {

  /**
   * <pre>
   * User
   * </pre>
   *
   * <code>string id = 1;</code>
   */
  String getId();
  /**
   * <pre>
   * User
   * </pre>
   *
   * <code>string id = 1;</code>
   */
  ByteString
      getIdBytes();

  /**
   * <pre>
   * 登录key
   * </pre>
   *
   * <code>string session_key = 2;</code>
   */
  String getSessionKey();
  /**
   * <pre>
   * 登录key
   * </pre>
   *
   * <code>string session_key = 2;</code>
   */
  ByteString
      getSessionKeyBytes();

  /**
   * <code>string session_secret = 3;</code>
   */
  String getSessionSecret();
  /**
   * <code>string session_secret = 3;</code>
   */
  ByteString
      getSessionSecretBytes();

  /**
   * <pre>
   * 亲亲key
   * </pre>
   *
   * <code>string family_session_key = 4;</code>
   */
  String getFamilySessionKey();
  /**
   * <pre>
   * 亲亲key
   * </pre>
   *
   * <code>string family_session_key = 4;</code>
   */
  ByteString
      getFamilySessionKeyBytes();

  /**
   * <pre>
   * 亲亲secret
   * </pre>
   *
   * <code>string family_session_secret = 5;</code>
   */
  String getFamilySessionSecret();
  /**
   * <pre>
   * 亲亲secret
   * </pre>
   *
   * <code>string family_session_secret = 5;</code>
   */
  ByteString
      getFamilySessionSecretBytes();

  /**
   * <pre>
   * 登录token
   * </pre>
   *
   * <code>string access_token = 6;</code>
   */
  String getAccessToken();
  /**
   * <pre>
   * 登录token
   * </pre>
   *
   * <code>string access_token = 6;</code>
   */
  ByteString
      getAccessTokenBytes();

  /**
   * <pre>
   * 刷新token
   * </pre>
   *
   * <code>string refresh_token = 7;</code>
   */
  String getRefreshToken();
  /**
   * <pre>
   * 刷新token
   * </pre>
   *
   * <code>string refresh_token = 7;</code>
   */
  ByteString
      getRefreshTokenBytes();

  /**
   * <pre>
   * Cookie
   * </pre>
   *
   * <code>string cookie_login_user = 8;</code>
   */
  String getCookieLoginUser();
  /**
   * <pre>
   * Cookie
   * </pre>
   *
   * <code>string cookie_login_user = 8;</code>
   */
  ByteString
      getCookieLoginUserBytes();
}
