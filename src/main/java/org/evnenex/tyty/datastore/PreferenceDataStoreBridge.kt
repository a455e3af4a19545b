package org.evnenex.tyty.datastore

import androidx.datastore.preferences.core.PreferencesKeys
import androidx.preference.PreferenceDataStore

/**
 * Preference 兼容桥接层
 */
class PreferenceDataStoreBridge(
    private val appDataStore: AppDataStore
) : PreferenceDataStore() {

    override fun getString(key: String?, defValue: String?): String? {
        // A null key reads as the default and, in the put methods, is silently ignored.
        if (key == null) return defValue
        // The preference key name becomes a typed DataStore key, so the type used to read must
        // match the one used to write.
        return appDataStore.getString(PreferencesKeys.stringKey(key), defValue)
    }

    override fun putString(key: String?, value: String?) {
        if (key == null) return
        appDataStore.putString(PreferencesKeys.stringKey(key), value)
    }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        if (key == null) return defValue
        return appDataStore.getBoolean(PreferencesKeys.booleanKey(key), defValue)
    }

    override fun putBoolean(key: String?, value: Boolean) {
        if (key == null) return
        appDataStore.putBoolean(PreferencesKeys.booleanKey(key), value)
    }

    override fun getInt(key: String?, defValue: Int): Int {
        if (key == null) return defValue
        return appDataStore.getInt(PreferencesKeys.intKey(key), defValue)
    }

    override fun putInt(key: String?, value: Int) {
        if (key == null) return
        appDataStore.putInt(PreferencesKeys.intKey(key), value)
    }

    override fun getFloat(key: String?, defValue: Float): Float {
        if (key == null) return defValue
        return appDataStore.getFloat(PreferencesKeys.floatKey(key), defValue)
    }

    override fun putFloat(key: String?, value: Float) {
        if (key == null) return
        appDataStore.putFloat(PreferencesKeys.floatKey(key), value)
    }

    /**
     * Long values are not persisted: reads always return the default, and writes are dropped.
     */
    override fun getLong(key: String?, defValue: Long): Long = defValue

    override fun putLong(key: String?, value: Long) = Unit
}
