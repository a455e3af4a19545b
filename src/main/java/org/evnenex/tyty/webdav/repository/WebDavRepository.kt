/*
 * Singleton repository that reads and writes WebDAV accounts through AppStateRepository and hands
 * out one cached WebDavApiClient per account id for file listing and download URLs. Clients are
 * built on first use and evicted when an account is updated or removed, so later calls build a new
 * client from the current account data.
 */
package org.evnenex.tyty.webdav.repository

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.proto.WebDavAccount
import org.evnenex.tyty.webdav.api.WebDavApiClient
import org.evnenex.tyty.webdav.model.WebDavFileItem

/**
 * WebDAV仓库类
 * 负责管理WebDAV账户和提供文件操作
 */
class WebDavRepository private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: WebDavRepository? = null

        /**
         * 获取WebDAV仓库单例实例
         */
        @JvmStatic
        fun getInstance(context: Context): WebDavRepository {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside synchronized stops two threads each building an instance; only
            // applicationContext is kept.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WebDavRepository(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    // AppState仓库
    private val appStateRepo = AppStateRepository.getInstance(context)

    // 缓存API客户端实例
    private val apiClients = ConcurrentHashMap<String, WebDavApiClient>()

    /**
     * 获取所有WebDAV账户
     */
    suspend fun getAllAccounts(): List<WebDavAccount> = withContext(Dispatchers.IO) {
        appStateRepo.getAllWebDavAccounts()
    }

    /**
     * 获取指定ID的WebDAV账户
     */
    suspend fun getAccount(accountId: String): WebDavAccount? = withContext(Dispatchers.IO) {
        appStateRepo.getWebDavAccountById(accountId)
    }

    /**
     * 获取Api客户端
     */
    fun getApiClient(account: WebDavAccount): WebDavApiClient {
        // The key is only the account id, so a changed account object with the same id keeps
        // getting the old client until updateAccount, removeAccount or clearCache evicts it.
        return apiClients.getOrPut(account.id) {
            WebDavApiClient(context, account)
        }
    }

    /**
     * 列出目录内容
     */
    suspend fun listFiles(account: WebDavAccount, path: String = "/"): Result<List<WebDavFileItem>> {
        return getApiClient(account).listFiles(path)
    }

    /**
     * 获取文件下载URL
     */
    fun getFileDownloadUrl(account: WebDavAccount, path: String): Result<String> {
        return getApiClient(account).getFileDownloadUrl(path)
    }

    /**
     * 添加WebDAV账户
     */
    suspend fun addAccount(account: WebDavAccount): Result<Unit> {
        return appStateRepo.addWebDavAccount(account)
    }

    /**
     * 更新WebDAV账户
     */
    suspend fun updateAccount(account: WebDavAccount): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            appStateRepo.updateWebDavAccount(account)
            // 清除此账户的API客户端缓存
            apiClients.remove(account.id)
            Result.success(Unit)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 删除WebDAV账户
     */
    suspend fun removeAccount(accountId: String): Result<Unit> {
        val result = appStateRepo.removeWebDavAccount(accountId)
        // A failed removal keeps the cached client, matching the account that is still stored.
        if (result.isSuccess) {
            apiClients.remove(accountId)
        }
        return result
    }

    /**
     * 清除缓存
     */
    fun clearCache() {
        apiClients.clear()
    }
}
