/*
 * Lets androidx Preference screens read and write their values through AppDataStore instead of
 * SharedPreferences. Each getter and setter turns the preference key string into a typed DataStore
 * preferences key and forwards to the matching AppDataStore call.
 */
package org.evnenex.tyty.datastore

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.preference.PreferenceDataStore

/**
 * Preference 兼容桥接层
 */
class PreferenceDataStoreBridge(
    private val appDataStore: AppDataStore
) : PreferenceDataStore() {

    override fun getString(key: String?, defValue: String?): String? {
        // A null key cannot form a DataStore key, so getters fall back to the supplied default and
        // setters return without writing.
        if (key == null) return defValue
        return appDataStore.getString(stringPreferencesKey(key), defValue)
    }

    override fun putString(key: String?, value: String?) {
        // A null value still reaches AppDataStore unchanged; only a null key stops the write.
        if (key == null) return
        appDataStore.putString(stringPreferencesKey(key), value)
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        if (key == null) return defValue
        return appDataStore.getBoolean(booleanPreferencesKey(key), defValue)
    }

    override fun putBoolean(key: String?, value: Boolean) {
        if (key == null) return
        appDataStore.putBoolean(booleanPreferencesKey(key), value)
    }

    override fun getInt(key: String?, defValue: Int): Int {
        if (key == null) return defValue
        return appDataStore.getInt(intPreferencesKey(key), defValue)
    }

    override fun putInt(key: String?, value: Int) {
        if (key == null) return
        appDataStore.putInt(intPreferencesKey(key), value)
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        if (key == null) return defValue
        return appDataStore.getFloat(floatPreferencesKey(key), defValue)
    }

    override fun putFloat(key: String?, value: Float) {
        if (key == null) return
        appDataStore.putFloat(floatPreferencesKey(key), value)
    }

    /**
     * Long values are not stored. Every read returns the caller's default, and putLong below
     * discards the value.
     */
    override fun getLong(key: String?, defValue: Long): Long = defValue

    override fun putLong(key: String?, value: Long) = Unit
}
