package org.evnenex.tyty

import android.content.Context
import java.util.UUID
import org.evnenex.tyty.datastore.AppDataStore

/**
 * 播放器与 Web 配置页使用的设置快照，读自 AppDataStore。
 */
class Prefs(context: Context) {

    private val dataStore = AppDataStore.getInstance(context)

    /** VLC 硬件加速模式（"disabled" / "decoding" / ...），未设置时为 null。 */
    @JvmField
    val vlcHwAcceleration: String? = dataStore.getString(AppDataStore.Keys.VLC_HW_ACCELERATION)

    /**
     * Web 配置页的 token。尚未保存时生成一个随机 token 并保存，
     * 之后每次读取都返回同一个值（可通过 POST /api/config 的 web_token 修改）。
     */
    fun getWebToken(): String? {
        dataStore.getString(AppDataStore.Keys.WEB_TOKEN)?.takeIf { it.isNotBlank() }?.let { return it }
        // The lock keeps two first requests from storing two different tokens.
        return synchronized(Prefs::class.java) {
            dataStore.getString(AppDataStore.Keys.WEB_TOKEN)?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().take(8).also {
                    dataStore.putString(AppDataStore.Keys.WEB_TOKEN, it)
                }
        }
    }
}
