package org.evnenex.tyty.proto;

/**
 * Read view shared by AppState and its Builder. Lists are never null and are empty when there are
 * no entries. The Builder's lists are unmodifiable. Index getters throw for an index outside 0 to
 * count minus one.
 */
public interface AppStateOrBuilder extends
    // @@protoc_insertion_point(interface_extends:AppState)
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  java.util.List<TYAccount> 
      getTyAccountsList();
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  TYAccount getTyAccounts(int index);
  /**
   * <code>repeated .TYAccount tyAccounts = 1;</code>
   */
  int getTyAccountsCount();

  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  java.util.List<WebDavAccount> 
      getWebdavAccountsList();
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  WebDavAccount getWebdavAccounts(int index);
  /**
   * <code>repeated .WebDavAccount webdavAccounts = 2;</code>
   */
  int getWebdavAccountsCount();

  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  java.util.List<MediaFavorite> 
      getMediaFavoritesList();
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  MediaFavorite getMediaFavorites(int index);
  /**
   * <code>repeated .MediaFavorite mediaFavorites = 3;</code>
   */
  int getMediaFavoritesCount();
}
