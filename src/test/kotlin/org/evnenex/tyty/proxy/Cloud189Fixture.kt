/*
 * Sets up a Cloud189 test server over a temporary copy of its data directory and writes the given
 * files into the owner's personal folder. It then clears the app's stored accounts and imports the
 * server's accounts through ConfigRepository. Next it fetches the account and lists that folder
 * through the repository, which maps each file name to its id. close only deletes the temporary
 * copy.
 */
package org.evnenex.tyty.proxy

import android.content.Context
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.evnenex.tyty.cloud189.repository.Cloud189Repository
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.data.repository.ConfigRepository
import org.evnenex.tyty.proto.TYAccount
import org.evnenex.tyty.stubs.Cloud189Server

/**
 * The Cloud189 stand-in with the given files in the owner's personal folder "剧集", its accounts
 * imported as POST /api/config imports them. Gives the account and the files' ids by name.
 */
class Cloud189Fixture(context: Context, files: Map<String, ByteArray>) {
    val owner = "13800138000"
    private val data: File = Files.createTempDirectory("cloud189").toFile()
    val repository: Cloud189Repository = Cloud189Repository.getInstance(context)
    val account: TYAccount
    val fileIds: Map<String, String>

    /**
     * The files are written into the copied directory before the server starts over it, and the
     * stored accounts are emptied before saveAll imports the server's payload.
     */
    init {
        Cloud189Server.DATA_DIR.copyRecursively(data)
        File(data, "personal/$owner/剧集").apply { mkdirs() }.let { folder ->
            files.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
        }
        Cloud189Server.start(data)
        runBlocking { AppStateRepository.getInstance(context).replaceAllTYAccounts(emptyList()) }
        val saved = ConfigRepository(context).saveAll(mapOf("cloud189_accounts" to Cloud189Server.accountsPayload()))
        check(saved.success) { saved.errors.toString() }
        // The !! fails the fixture if the import produced no account for the owner.
        account = runBlocking { repository.getAccount(owner) }!!
        fileIds = runBlocking {
            // Finds the folder by name under the root and then lists it. first throws if the
            // folder is missing, and associate keeps the last id when two files share a name.
            val folder = repository.listPersonalFiles(account, Cloud189Server.ROOT_ID).getOrThrow().first { it.fileName == "剧集" }
            repository.listPersonalFiles(account, folder.fileId).getOrThrow().associate { it.fileName to it.fileId }
        }
    }

    fun close() {
        data.deleteRecursively()
    }
}
