/*
 * AppDataStore wraps one Preferences DataStore behind blocking getters and setters, each of which
 * runs runBlocking and either reads the first emitted snapshot or commits one edit transaction.
 * Both the AppDataStore wrapper and its underlying DataStore are lazy, process-wide singletons
 * guarded by double-checked locking. observeBoolean is the one reader that returns a Flow instead
 * of blocking. The Keys object holds the typed keys. A player folder name is generated once and
 * then kept.
 */
package org.evnenex.tyty.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class AppDataStore private constructor(
    private val context: Context
) {

    /**
     * This is the single store cached by getDataStore, so any other caller of that function reads
     * and writes the same data.
     */
    private val dataStore = getDataStore(context)

    /**
     * Each getter blocks the calling thread until DataStore emits its current snapshot. A missing
     * key yields defaultValue; for example, getInt on an unset BRIGHTNESS returns 0.
     */
    fun getString(key: Preferences.Key<String>, defaultValue: String? = null): String? = runBlocking {
        dataStore.data.first()[key] ?: defaultValue
    }

    fun getInt(key: Preferences.Key<Int>, defaultValue: Int = 0): Int = runBlocking {
        dataStore.data.first()[key] ?: defaultValue
    }

    fun getFloat(key: Preferences.Key<Float>, defaultValue: Float = 0f): Float = runBlocking {
        dataStore.data.first()[key] ?: defaultValue
    }

    fun getBoolean(key: Preferences.Key<Boolean>, defaultValue: Boolean = false): Boolean = runBlocking {
        dataStore.data.first()[key] ?: defaultValue
    }

    /**
     * The Flow emits the current value and then later changes. distinctUntilChanged drops
     * snapshots where only other keys changed, so writing BRIGHTNESS does not re-emit AUTO_PIP.
     */
    fun observeBoolean(key: Preferences.Key<Boolean>, defaultValue: Boolean = false): Flow<Boolean> {
        return dataStore.data
            .map { prefs -> prefs[key] ?: defaultValue }
            .distinctUntilChanged()
    }

    fun contains(key: Preferences.Key<*>): Boolean = runBlocking {
        dataStore.data.first().contains(key)
    }

    /**
     * Passing null deletes the key, so a later getString returns its defaultValue rather than a
     * stored value.
     */
    fun putString(key: Preferences.Key<String>, value: String?): Preferences = runBlocking {
        dataStore.edit { prefs ->
            if (value == null) prefs.remove(key)
            else prefs[key] = value
        }
    }

    /**
     * Each put returns the whole snapshot as it stands after its own edit commits.
     */
    fun putInt(key: Preferences.Key<Int>, value: Int): Preferences = runBlocking {
        dataStore.edit { prefs -> prefs[key] = value }
    }

    fun putFloat(key: Preferences.Key<Float>, value: Float): Preferences = runBlocking {
        dataStore.edit { prefs -> prefs[key] = value }
    }

    fun putBoolean(key: Preferences.Key<Boolean>, value: Boolean): Preferences = runBlocking {
        dataStore.edit { prefs -> prefs[key] = value }
    }

    fun remove(key: Preferences.Key<*>): Preferences = runBlocking {
        dataStore.edit { prefs -> prefs.remove(key) }
    }


    // ---------------------
    // Special Player Folder
    // ---------------------
    fun getOrCreatePlayerFolder(): String = runBlocking {
        val existing = dataStore.data.first()[Keys.PLAYER_FOLDER]
        // A blank stored name counts as unset, so an empty or whitespace name is replaced rather
        // than returned.
        if (!existing.isNullOrBlank()) return@runBlocking existing

        // The name is ten digits from 0 to 9, appended as text so leading zeros survive, for
        // example TYTY-0012345678.
        val randomDigits = buildString { repeat(10) { append(Random.nextInt(10)) } }
        val folder = "TYTY-$randomDigits"
        // Edits run one at a time: a name stored meanwhile by another caller is kept and returned.
        dataStore.edit { if (it[Keys.PLAYER_FOLDER].isNullOrBlank()) it[Keys.PLAYER_FOLDER] = folder }[Keys.PLAYER_FOLDER]!!
    }

    /**
     * This returns every stored value as read at this moment, and later edits are not reflected in
     * it.
     */
    fun snapshot(): Preferences = runBlocking {
        dataStore.data.first()
    }

    /** Bulk edit of the stored preferences in a single transaction. */
    fun editAll(block: (MutablePreferences) -> Unit): Preferences = runBlocking {
        dataStore.edit { block(it) }
    }

    /**
     * Centralized key definitions.
     */
    object Keys {
        val BRIGHTNESS = intPreferencesKey("brightness")
        val FIRST_RUN = booleanPreferencesKey("firstRun")

        val ORIENTATION = intPreferencesKey("orientation")
        val SCOPE_URI = stringPreferencesKey("scopeUri")
        val ASK_SCOPE = booleanPreferencesKey("askScope")
        val AUTO_PIP = booleanPreferencesKey("autoPiP")
        val FRAMERATE_MATCHING = booleanPreferencesKey("frameRateMatching")
        val REPEAT_TOGGLE = booleanPreferencesKey("repeatToggle")

        val FILE_ACCESS = stringPreferencesKey("fileAccess")
        val PLAYER_ENGINE = stringPreferencesKey("playerEngine")
        val VLC_HW_ACCELERATION = stringPreferencesKey("vlcHwAcceleration")
        val LANGUAGE_AUDIO = stringPreferencesKey("languageAudio")

        val DEBUG_LOGGING = booleanPreferencesKey("debugLogging")
        val CAS_PLAY_IN_FAMILY = booleanPreferencesKey("casPlayInFamily")

        val WEB_TOKEN = stringPreferencesKey("web_token")
        val SEARCH_API = stringPreferencesKey("search_api")
        val PLAZA_API = stringPreferencesKey("plaza_api")
        val TMDB_API = stringPreferencesKey("tmdb_api")
        val TMDB_KEY = stringPreferencesKey("tmdb_key")

        val PLAYER_FOLDER = stringPreferencesKey("player_folder")
    }

    companion object {
        @Volatile
        private var instance: AppDataStore? = null

        @JvmStatic
        fun getInstance(context: Context): AppDataStore =
            instance ?: synchronized(this) {
                // The application context is kept instead of the passed context, so the singleton
                // never holds an Activity.
                instance ?: AppDataStore(context.applicationContext).also { instance = it }
            }
    }
}

/**
 * This is guarded by the AppDataStore class monitor, which is a different lock from the companion
 * object used in getInstance.
 */
@Volatile
private var settingsDataStore: DataStore<Preferences>? = null

/**
 * The Preferences DataStore behind AppDataStore. DataStore allows one instance per file in a
 * process, so it is built once, in the application's files dir.
 */
fun getDataStore(context: Context): DataStore<Preferences> =
    settingsDataStore ?: synchronized(AppDataStore::class.java) {
        // The produceFile lambda reads applicationContext, so the cached store keeps no reference
        // to the caller's context.
        settingsDataStore ?: PreferenceDataStoreFactory.create(
            produceFile = { File(context.applicationContext.filesDir, "datastore/settings.preferences_pb") }
        ).also { settingsDataStore = it }
    }
