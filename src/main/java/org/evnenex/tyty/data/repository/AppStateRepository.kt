package org.evnenex.tyty.data.repository

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.evnenex.tyty.datastore.appStateDataStore
import org.evnenex.tyty.proto.AppState
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.proto.TYAccount
import org.evnenex.tyty.proto.WebDavAccount

class AppStateRepository private constructor(private val context: Context) {

    private val dataStore: DataStore<AppState> = context.appStateDataStore

    /** Exposes TY accounts as a Flow */
    val tyAccountsFlow: Flow<List<TYAccount>> = TyAccountsFlow(dataStore.data)

    /** Exposes WebDAV accounts as a Flow */
    val webDavAccountsFlow: Flow<List<WebDavAccount>> = WebDavAccountsFlow(dataStore.data)

    /** Exposes media favorites as a Flow, most recently played first */
    val mediaFavoritesFlow: Flow<List<MediaFavorite>> = MediaFavoritesSortedFlow(dataStore.data)

    // ── TY accounts ───────────────────────────────────────────────────────

    /** Get all accounts (returns only the first snapshot) */
    suspend fun getAllTYAccounts(): List<TYAccount> = withContext(Dispatchers.IO) {
        // Reads one snapshot and stops, so later changes are not seen. Use tyAccountsFlow to
        // observe them.
        dataStore.data.first().tyAccountsList
    }

    /** Get account by ID */
    suspend fun getTYAccountById(id: String): TYAccount? = withContext(Dispatchers.IO) {
        dataStore.data.first().tyAccountsList.find { it.id == id }
    }

    /** Replace the whole account list */
    suspend fun replaceAllTYAccounts(accounts: List<TYAccount>) {
        // Clearing first makes the stored list exactly the given one. An empty list removes all
        // accounts.
        dataStore.updateData(ReplaceAllTyAccountsTransform(accounts)::invoke)
        Log.d(TAG, "Replaced ${accounts.size} TY accounts")
    }

    /** Update a single account */
    suspend fun updateTYAccount(updatedAccount: TYAccount) {
        // The entry with a matching id is replaced in place, and an unknown id writes the list
        // back unchanged.
        dataStore.updateData(UpdateTYAccountTransform(updatedAccount))
        Log.d(TAG, "Updated TY account: ${updatedAccount.id}")
    }

    /** Remove an account */
    suspend fun removeTYAccount(id: String): Result<Unit> = try {
        // An unknown id still returns success.
        dataStore.updateData(RemoveTyAccountTransform(id)::invoke)
        Log.d(TAG, "Removed TY account: $id")
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "Failed to remove TY account", e)
        Result.failure(e)
    }

    // ── WebDAV accounts ──────────────────────────────────────────────────────────

    suspend fun getAllWebDavAccounts(): List<WebDavAccount> = withContext(Dispatchers.IO) {
        dataStore.data.first().webdavAccountsList
    }

    suspend fun getWebDavAccountById(id: String): WebDavAccount? = withContext(Dispatchers.IO) {
        dataStore.data.first().webdavAccountsList.find { it.id == id }
    }

    suspend fun replaceAllWebDavAccounts(accounts: List<WebDavAccount>) {
        dataStore.updateData(ReplaceAllWebDavAccountsTransform(accounts)::invoke)
        Log.d(TAG, "Replaced ${accounts.size} WebDAV accounts")
    }

    suspend fun addWebDavAccount(account: WebDavAccount): Result<Unit> = try {
        // Appends at the end of the stored list.
        dataStore.updateData(AddWebDavAccountTransform(account)::invoke)
        Log.d(TAG, "Added WebDAV account: ${account.id}")
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "Failed to add WebDAV account", e)
        Result.failure(e)
    }

    suspend fun updateWebDavAccount(updatedAccount: WebDavAccount) {
        dataStore.updateData { current -> updateWebDavAccount(current, updatedAccount) }
        Log.d(TAG, "Updated WebDAV account: ${updatedAccount.id}")
    }

    suspend fun removeWebDavAccount(id: String): Result<Unit> = try {
        dataStore.updateData(RemoveWebDavAccountTransform(id)::invoke)
        Log.d(TAG, "Removed WebDAV account: $id")
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "Failed to remove WebDAV account", e)
        Result.failure(e)
    }

    // ── Media Favorites ─────────────────────────────────────────────────────────

    suspend fun getMediaFavoritesCount(): Int = withContext(Dispatchers.IO) {
        // Snapshot count. It can be stale by the time addMediaFavorite runs, which enforces the
        // limit again.
        dataStore.data.first().mediaFavoritesList.size
    }

    /** Add a media favorite, enforcing MAX_FAVORITES limit */
    suspend fun addMediaFavorite(favorite: MediaFavorite): Result<Unit> = try {
        // The checks run inside updateData, which serializes read-modify-write calls, so two
        // concurrent adds cannot both pass the limit or duplicate check.
        // Throwing inside the transform aborts the write, so the stored list stays unchanged.
        // With MAX_FAVORITES = 30, a list of 29 accepts one more and a list of 30 rejects.
        // These rejections come back as Result.failure without an error log. A duplicate is the
        // same kind of source with the same path, folder or share code.
        dataStore.updateData(AddMediaFavoriteTransform(favorite)::invoke)
        Log.d(TAG, "Added media favorite: ${favorite.name}")
        Result.success(Unit)
    } catch (e: IllegalStateException) {
        Result.failure(e)
    } catch (e: Exception) {
        Log.e(TAG, "Failed to add media favorite", e)
        Result.failure(e)
    }

    suspend fun removeMediaFavorite(id: String): Result<Unit> = try {
        dataStore.updateData(RemoveMediaFavoriteTransform(id)::invoke)
        Log.d(TAG, "Removed media favorite: $id")
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e(TAG, "Failed to remove media favorite", e)
        Result.failure(e)
    }

    /** Update poster & overview */
    suspend fun updateMediaFavoritePosterAndOverview(id: String, poster: String, overview: String) {
        // Failures are only logged, so the caller cannot tell whether poster and overview were
        // saved.
        try {
            dataStore.updateData(UpdateMediaFavoritePosterAndOverviewTransform(poster, overview, id))
            Log.d(TAG, "Updated poster & overview for favorite: $id")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update poster & overview", e)
        }
    }

    /** Update skipHead(ms) & skipTail(ms) */
    suspend fun updateMediaFavoriteSkipSettings(id: String, skipHeadMs: Long, skipTailMs: Long) {
        // Failures are only logged, so the caller cannot tell whether the skip values were saved.
        try {
            dataStore.updateData(UpdateMediaFavoriteSkipSettingsTransform(skipHeadMs, skipTailMs, id))
            Log.d(TAG, "Updated skip settings for favorite: $id")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update skip settings", e)
        }
    }

    /** Update play record & last playback time */
    suspend fun updateMediaFavoritePlayRecord(id: String, record: String, lastPlayedAtMillis: Long) {
        try {
            dataStore.updateData(UpdateMediaFavoritePlayRecordTransform(record, lastPlayedAtMillis, id))
            Log.d(TAG, "Updated play record for favorite: $id, record: $record")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update play record", e)
        }
    }

    companion object {
        private const val TAG = "AppStateRepository"
        const val MAX_FAVORITES = 30

        /**
         * Volatile lets other threads see the assigned instance without taking the lock.
         */
        @Volatile
        private var INSTANCE: AppStateRepository? = null

        @JvmStatic
        fun getInstance(context: Context): AppStateRepository =
            INSTANCE ?: synchronized(this) {
                // Second null check under the lock means only one instance is ever built.
                // applicationContext is kept so no Activity is held, and later callers' contexts
                // are ignored.
                INSTANCE ?: AppStateRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
