/*
 * Takes a map of configuration entries and writes each one to local storage. Two reserved keys go
 * to account merges, and every other key goes to a typed or string preference. saveAll catches
 * failures per key, so one bad entry is reported in SaveResult.errors while the rest are still
 * written. The Cloud189 entry is decrypted and merged by account id, and the WebDAV entry is
 * merged by url. Both merges read the current list from AppStateRepository, overlay the payload
 * and write the whole list back in one replace call, blocking the calling thread while those
 * repository calls run.
 */
package org.evnenex.tyty.data.repository

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.evnenex.tyty.datastore.AppDataStore
import org.evnenex.tyty.proto.TYAccount
import org.evnenex.tyty.proto.WebDavAccount
import org.evnenex.tyty.util.AesUtil
import org.evnenex.tyty.webdav.repository.WebDavRepository

/**
 * 配置管理仓储
 * 负责多来源配置的保存和处理
 */
class ConfigRepository(private val context: Context) {

    companion object {
        private const val TAG = "ConfigRepository"
        private const val AES_SECRET_KEY = "YOUR_AES_SECRET_KEY"
        private const val KEY_CLOUD189_ACCOUNTS = "cloud189_accounts"
        private const val KEY_WEBDAV = "webdav"

        /** Keys that AppDataStore.Keys declares as boolean or int, by name. */
        private val BOOLEAN_KEYS = with(AppDataStore.Keys) {
            listOf(FIRST_RUN, ASK_SCOPE, AUTO_PIP, FRAMERATE_MATCHING, REPEAT_TOGGLE, DEBUG_LOGGING, CAS_PLAY_IN_FAMILY)
        }.map { it.name }
        /**
         * Matching is by the preference name string, so an incoming key is stored as an int only
         * if it equals the name of BRIGHTNESS or ORIENTATION.
         */
        private val INT_KEYS = with(AppDataStore.Keys) { listOf(BRIGHTNESS, ORIENTATION) }.map { it.name }
    }

    private val appStateRepo = AppStateRepository.getInstance(context)
    private val appDataStore = AppDataStore.getInstance(context)

    /**
     * 保存配置结果
     */
    data class SaveResult(
        val savedKeys: List<String>,
        val errors: Map<String, String>
    ) {
        // An empty input map yields success with no saved keys.
        val success: Boolean get() = errors.isEmpty()
    }

    /**
     * 保存配置
     * 按 key 路由到对应的保存方法
     */
    fun saveAll(data: Map<String, String>): SaveResult {
        val savedKeys = mutableListOf<String>()
        val errors = mutableMapOf<String, String>()

        // Entries are handled in the map's iteration order, each in its own try, so a throwing key
        // is recorded and the loop moves on to the next.
        for ((key, value) in data) {
            try {
                when (key) {
                    KEY_CLOUD189_ACCOUNTS -> {
                        saveCloud189Accounts(value)
                    }
                    KEY_WEBDAV -> {
                        saveWebDavAccounts(value)
                    }
                    else -> {
                        // 通用保存(DataStore string entry)
                        saveGenericKeyValue(key, value)
                    }
                }
                // Reached only when the save returned normally, so a key never appears in both
                // savedKeys and errors.
                savedKeys.add(key)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save key: $key", e)
                errors[key] = e.message ?: "Unknown error"
            }
        }

        return SaveResult(savedKeys, errors)
    }

    /**
     * 保存天翼云账号
     * 解密、解析 JSON、合并去重
     */
    private fun saveCloud189Accounts(encryptedValue: String) {
        require(AES_SECRET_KEY.isNotBlank()) { "AES_SECRET_KEY is not configured" }

        // AES 解密
        val decryptedJson = AesUtil.decrypt(encryptedValue, AES_SECRET_KEY)
        Log.d(TAG, "Decrypted cloud189_accounts JSON length: ${decryptedJson.length}")

        // Parse JSON array
        val accountsArray = Gson().fromJson(decryptedJson, JsonArray::class.java)

        // 获取当前账号列表
        val currentAccounts = runBlocking {
            // runBlocking holds the caller's thread until the suspend read finishes.
            appStateRepo.getAllTYAccounts()
        }
        // Keyed by id; if stored accounts share an id, associateBy keeps the last one, so the
        // duplicates collapse into one on write.
        val currentAccountsMap = currentAccounts.associateBy { it.id }

        // 合并：新配置中的每条记录处理
        val mergedAccounts = currentAccountsMap.toMutableMap()
        var addedCount = 0
        var updatedCount = 0

        for (element in accountsArray) {
            val obj = element.asJsonObject
            // id and the five appToken fields other than refreshToken are required: a missing one
            // makes get return null and asString throw, failing the whole key before anything is
            // written.
            val id = obj.get("id").asString
            val appToken = obj.getAsJsonObject("appToken")

            // The incoming record replaces the stored one entirely: cookieLoginUser is always
            // cleared, and a missing or null refreshToken becomes an empty string.
            val account = TYAccount.newBuilder()
                .setId(id)
                .setSessionKey(appToken.get("sessionKey").asString)
                .setSessionSecret(appToken.get("sessionSecret").asString)
                .setFamilySessionKey(appToken.get("familySessionKey").asString)
                .setFamilySessionSecret(appToken.get("familySessionSecret").asString)
                .setAccessToken(appToken.get("accessToken").asString)
                .setRefreshToken(
                    if (appToken.has("refreshToken") && !appToken.get("refreshToken").isJsonNull)
                        appToken.get("refreshToken").asString
                    else ""
                )
                .setCookieLoginUser("")
                .build()

            // 如果已存在，更新；否则添加
            if (mergedAccounts.containsKey(id)) {
                updatedCount++
            } else {
                addedCount++
            }
            // A repeated id within the payload overwrites the earlier entry, so the last one wins.
            mergedAccounts[id] = account
        }

        // 写入更新后的列表
        val finalAccounts = mergedAccounts.values.toList()
        runBlocking {
            // The full merged list is written in one replace call, so stored accounts absent from
            // the payload survive.
            appStateRepo.replaceAllTYAccounts(finalAccounts)
        }

        // Example: stored A and B with incoming B and C gives updated 1, added 1, total 3 and
        // preserved 1 (A).
        val preservedCount = finalAccounts.size - addedCount - updatedCount
        Log.d(
            TAG,
            "Merged cloud189 accounts: existing=${currentAccounts.size}, incoming=${accountsArray.size()}, added=$addedCount, updated=$updatedCount, preserved=$preservedCount, total=${finalAccounts.size}"
        )
    }

    /**
     * 保存 WebDAV 账号
     * 根据 url 判断存在性：存在则更新，不存在则追加
     */
    private fun saveWebDavAccounts(jsonValue: String) {
        val element = Gson().fromJson(jsonValue, JsonElement::class.java)
        // A single object is wrapped in a one-element array so both forms take the same merge
        // path; a JSON primitive fails the key.
        val payloadArray = when {
            element.isJsonArray -> element.asJsonArray
            element.isJsonObject -> JsonArray().apply {
                add(element.asJsonObject)
            }
            else -> throw IllegalArgumentException("webdav must be JSON object or array")
        }

        // 获取当前账号列表
        val currentAccounts = runBlocking {
            appStateRepo.getAllWebDavAccounts()
        }
        // Matching is by url, not by id, so changing an account's url in the payload adds a new
        // account rather than editing the old one.
        val currentAccountsMap = currentAccounts.associateBy { it.url }

        // 合并：根据 url 判断存在性
        val mergedAccounts = currentAccountsMap.toMutableMap()
        var addedCount = 0
        var updatedCount = 0

        for (element in payloadArray) {
            val obj = element.asJsonObject
            require(obj.has("url") && !obj.get("url").isJsonNull) {
                "webdav.url is required"
            }
            val url = obj.get("url").asString

            val existing = mergedAccounts[url]
            // An existing url keeps its stored id, so references by id stay valid; for a new url
            // the payload id is used, or else a random UUID.
            val id = existing?.id
                ?: when {
                    obj.has("id") && !obj.get("id").isJsonNull -> obj.get("id").asString
                    else -> UUID.randomUUID().toString()
                }

            val account = WebDavAccount.newBuilder()
                .setId(id)
                .setUrl(url)
                .setUsername(
                    when {
                        obj.has("username") && !obj.get("username").isJsonNull -> obj.get("username").asString
                        else -> ""
                    }
                )
                .setPassword(
                    when {
                        obj.has("password") && !obj.get("password").isJsonNull -> obj.get("password").asString
                        else -> ""
                    }
                )
                .setDisplayName(
                    when {
                        obj.has("display_name") && !obj.get("display_name").isJsonNull -> obj.get("display_name").asString
                        else -> ""
                    }
                )
                .build()

            if (existing != null) {
                updatedCount++
            } else {
                addedCount++
            }
            mergedAccounts[url] = account
        }

        // 写入更新后的列表
        val finalAccounts = mergedAccounts.values.toList()
        runBlocking {
            appStateRepo.replaceAllWebDavAccounts(finalAccounts)
        }
        // Cached clients hold the old credentials: the next listing builds its client from the
        // stored account.
        WebDavRepository.getInstance(context).clearCache()

        val preservedCount = finalAccounts.size - addedCount - updatedCount
        Log.d(
            TAG,
            "Merged webdav accounts: existing=${currentAccounts.size}, incoming=${payloadArray.size()}, added=$addedCount, updated=$updatedCount, preserved=$preservedCount, total=${finalAccounts.size}"
        )
    }

    /**
     * 通用保存(DataStore entry)
     */
    private fun saveGenericKeyValue(key: String, value: String) {
        // A boolean or int key of AppDataStore.Keys is stored with that type, so its readers
        // (FileLogger, Cloud189PlaybackBridge) find it; "yes" for a boolean key fails that key.
        // Any other key is stored as a raw string under a preference of the same name.
        when (key) {
            in BOOLEAN_KEYS -> appDataStore.putBoolean(booleanPreferencesKey(key), value.toBooleanStrict())
            in INT_KEYS -> appDataStore.putInt(intPreferencesKey(key), value.toInt())
            else -> appDataStore.putString(stringPreferencesKey(key), value)
        }
        Log.d(TAG, "Saved generic key: $key")
    }
}
