/*
 * An HTTP server answers the three Cloud189 hosts from a data folder. start() loads cloud189.json,
 * registers each account's personal and family session keys, creates the space folders and routes
 * each host to its handler, so it must run before any request, since root and config are only set
 * there. Each API or upload request is matched to a Session by its sessionkey header and its HMAC
 * signature, then served from the personal or family folder that session may use. File ids are
 * handed out lazily by idFor and turned back into files by resolve through the shared filesById
 * and idsByPath maps, which recycling updates. Batch tasks and download tokens live in concurrent
 * maps that checkTask and serveData read later.
 */
package org.evnenex.tyty.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import java.io.File
import java.io.FileInputStream
import java.net.URLDecoder
import java.nio.file.Files
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for 天翼云盘 (Cloud189): api.cloud.189.cn, cloud.189.cn and upload.cloud.189.cn, the hosts
 * Cloud189ApiClient names, served over HTTPS through FixedHostsServer. Only the endpoints the client
 * calls are answered, from a data folder:
 *   cloud189.json   accounts {id, accessToken, sessionKey, sessionSecret, familySessionKey,
 *                   familySessionSecret}, families {familyId, remarkName, userRole} and shares
 *                   {shareCode, accessCode, shareId, shareMode, path}
 *   personal/<accountId>/   each account's personal space (-11 is its root)
 *   family/<familyId>/      each family space
 *   <share path>            the folder a share publishes
 * Signed calls are checked against the session keys it knows (HMAC-SHA1 over SessionKey, Operate,
 * RequestURI and Date; upload calls also over params, which are AES-decrypted with the secret);
 * getSessionForPC issues new keys for an access token and drops the old ones. Deleting moves items
 * to a recycle bin (.recycle/), CLEAR_RECYCLE purges them; batch tasks run on their own thread until
 * checkBatchTask reports 4. Download URLs redirect to a data URL that serves the bytes with Range.
 * A flash upload (秒传) succeeds when some file it holds has the given md5.
 */
object Cloud189Server {

    const val API_HOST = "api.cloud.189.cn"
    const val WEB_HOST = "cloud.189.cn"
    const val UPLOAD_HOST = "upload.cloud.189.cn"
    const val ROOT_ID = "-11"

    /** The data folder the launcher uses. */
    val DATA_DIR = File("stubs/servers/org/evnenex/tyty/stubs/cloud189")

    private class Session(val accountId: String, val family: Boolean, val secret: String)
    private class Task(@Volatile var status: Int = 1, @Volatile var failed: Int = 0)
    private class Upload(val parent: File, val fileName: String, var md5: String?)

    private val gson = Gson()
    private lateinit var root: File
    private lateinit var config: JsonObject
    private val sessions = ConcurrentHashMap<String, Session>()
    private val cookies = ConcurrentHashMap<String, String>()
    private val tasks = ConcurrentHashMap<String, Task>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val downloads = ConcurrentHashMap<String, File>()
    private val filesById = ConcurrentHashMap<String, File>()
    private val idsByPath = ConcurrentHashMap<String, String>()
    private val md5Cache = ConcurrentHashMap<String, String>()
    private val nextId = AtomicLong(71_000_000_000L)

    /**
     * Serves [rootDir] (see above) on the three Cloud189 hosts; by default a fresh copy of [DATA_DIR],
     * since uploads, deletes and saves change the folder.
     */
    @Synchronized
    fun start(rootDir: File = Files.createTempDirectory("cloud189").toFile().also { DATA_DIR.copyRecursively(it) }) {
        root = rootDir.canonicalFile
        config = JsonParser.parseString(File(root, "cloud189.json").readText()).asJsonObject
        sessions.clear()
        cookies.clear()
        accounts().forEach { a ->
            sessions[a["sessionKey"].asString] = Session(a["id"].asString, false, a["sessionSecret"].asString)
            sessions[a["familySessionKey"].asString] = Session(a["id"].asString, true, a["familySessionSecret"].asString)
            personalRoot(a["id"].asString).mkdirs()
        }
        families().forEach { familyRoot(it["familyId"].asString).mkdirs() }
        FixedHostsServer.route(API_HOST) { serveApi(it) }
        FixedHostsServer.route(WEB_HOST) { serveWeb(it) }
        FixedHostsServer.route(UPLOAD_HOST) { serveUpload(it) }
        FixedHostsServer.start()
    }

    /**
     * The accounts of the data file as the web config page's cloud189_accounts value: the JSON
     * [{id, appToken:{…}}] AES/ECB-encrypted (hex) with the first 16 bytes of the app's key, the way
     * an outside tool posts them to POST /api/config.
     */
    fun accountsPayload(appKey: String = "YOUR_AES_SECRET_KEY"): String {
        val list = JsonArray()
        accounts().forEach { a ->
            list.add(JsonObject().apply {
                addProperty("id", a["id"].asString)
                add("appToken", JsonObject().apply {
                    listOf("sessionKey", "sessionSecret", "familySessionKey", "familySessionSecret", "accessToken")
                        .forEach { addProperty(it, a[it].asString) }
                })
            })
        }
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(appKey.toByteArray().copyOf(16), "AES"))
        return hex(cipher.doFinal(list.toString().toByteArray()))
    }

    // ── api.cloud.189.cn ──

    private fun serveApi(s: IHTTPSession): Response {
        val p = params(s)
        if (s.uri == "/getSessionForPC.action") return newSession(p["accessToken"])
        if (s.uri.startsWith("/download/")) {
            val token = s.uri.removePrefix("/download/")
            if (!downloads.containsKey(token)) return json(Response.Status.NOT_FOUND, error("FileNotFound"))
            val expires = System.currentTimeMillis() / 1000 + 3600
            return NanoHTTPD.newFixedLengthResponse(Response.Status.FOUND, "text/plain", "").apply {
                addHeader("Location", "https://$WEB_HOST/data/$token?Expires=$expires")
            }
        }
        val session = sessions[s.headers["sessionkey"].orEmpty()]
            ?: return json(Response.Status.BAD_REQUEST, error("InvalidSessionKey"))
        val signed = "SessionKey=${s.headers["sessionkey"]}&Operate=${s.method.name}&RequestURI=${s.uri}&Date=${s.headers["date"]}"
        if (!hmac(session.secret, signed).equals(s.headers["signature"], ignoreCase = true)) {
            return json(Response.Status.BAD_REQUEST, error("InvalidSignature"))
        }
        val familyId = p["familyId"]?.takeIf { it.isNotEmpty() }
        // A family session works only on family calls and a personal one only on personal calls.
        val familyCall = s.uri.startsWith("/family/") || s.uri.startsWith("/open/family/") ||
            (familyId != null && s.uri != "/open/file/batchGetShareFileDownloadUrl.action")
        if (familyCall != session.family) return json(Response.Status.BAD_REQUEST, error("InvalidSessionKey"))
        val space = if (familyCall) familyRoot(familyId ?: firstFamilyId()) else personalRoot(session.accountId)
        return when (s.uri) {
            "/getUserInfoExt.action" -> ok(JsonObject().apply {
                addProperty("domainSpaceAccount", session.accountId)
                addProperty("nickname", session.accountId)
            })
            "/family/manage/getFamilyList.action" -> ok(JsonObject().apply {
                add("familyInfoResp", JsonArray().apply {
                    families().forEach { f ->
                        add(JsonObject().apply {
                            addProperty("familyId", f["familyId"].asString)
                            addProperty("remarkName", f["remarkName"].asString)
                            addProperty("type", 1)
                            addProperty("userRole", f["userRole"].asInt)
                        })
                    }
                })
            })
            "/listFiles.action", "/family/file/listFiles.action" -> {
                val folder = resolve(space, p["folderId"]) ?: return json(Response.Status.BAD_REQUEST, error("FileNotFound"))
                ok(JsonObject().apply { add("fileListAO", listing(space, folder, p)) })
            }
            "/createFolder.action" -> {
                val parent = resolve(space, p["parentFolderId"]) ?: return json(Response.Status.BAD_REQUEST, error("FileNotFound"))
                val name = p["folderName"].orEmpty()
                if (name.isBlank() || name.contains('/')) return json(Response.Status.BAD_REQUEST, error("InvalidFolderName"))
                val dir = File(parent, name).apply { mkdirs() }
                ok(item(space, dir).apply { addProperty("parentFolderId", parentId(space, dir)) })
            }
            "/deleteFiles.action" -> {
                val failed = taskIds(p).count { !toRecycle(space, it) }
                // Done at once: the client reads taskStatus 2 as "deleted".
                ok(JsonObject().apply {
                    addProperty("taskId", UUID.randomUUID().toString())
                    addProperty("taskStatus", 2)
                    addProperty("failedCount", failed)
                })
            }
            "/batch/createBatchTask.action" -> createTask(p, space, session.accountId)
            "/batch/checkBatchTask.action" -> checkTask(p)
            "/open/file/batchGetFileDownloadUrl.action",
            "/open/family/file/batchGetFileDownloadUrl.action",
            "/open/file/batchGetShareFileDownloadUrl.action" -> {
                val from = if (s.uri.contains("Share")) {
                    share(p["shareId"]) ?: return json(Response.Status.BAD_REQUEST, error("ShareNotFound"))
                } else space
                val urls = JsonArray()
                p["fileIdList"].orEmpty().trim('[', ']').split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { id ->
                    val file = resolve(from, id)?.takeIf { it.isFile } ?: return json(Response.Status.BAD_REQUEST, error("FileNotFound"))
                    val token = UUID.randomUUID().toString().replace("-", "")
                    downloads[token] = file
                    urls.add(JsonObject().apply {
                        addProperty("fileId", id.toLong())
                        addProperty("url", "https://$API_HOST/download/$token")
                    })
                }
                ok(JsonObject().apply { add("fileDownloadUrl", urls) })
            }
            else -> json(Response.Status.NOT_FOUND, error("NotFound"))
        }
    }

    private fun newSession(accessToken: String?): Response {
        val account = accounts().firstOrNull { it["accessToken"].asString == accessToken }
            ?: return json(Response.Status.BAD_REQUEST, error("InvalidAccessToken"))
        val id = account["id"].asString
        // A new login replaces the account's earlier session keys.
        sessions.entries.removeIf { it.value.accountId == id }
        val body = JsonObject().apply {
            addProperty("res_code", 0)
            addProperty("accessToken", accessToken)
            for (family in listOf(false, true)) {
                val key = UUID.randomUUID().toString()
                val secret = UUID.randomUUID().toString().replace("-", "").uppercase()
                sessions[key] = Session(id, family, secret)
                addProperty(if (family) "familySessionKey" else "sessionKey", key)
                addProperty(if (family) "familySessionSecret" else "sessionSecret", secret)
            }
        }
        return json(Response.Status.OK, body)
    }

    // ── cloud.189.cn ──

    private fun serveWeb(s: IHTTPSession): Response {
        val p = params(s)
        if (s.uri.startsWith("/data/")) return serveData(s)
        when (s.uri) {
            "/api/portal/getUserSizeInfo.action" -> {
                val session = sessions[p["sessionKey"]]?.takeIf { !it.family }
                    ?: return json(Response.Status.BAD_REQUEST, webError("InvalidSessionKey"))
                val cookie = UUID.randomUUID().toString().replace("-", "")
                cookies[cookie] = session.accountId
                val used = personalRoot(session.accountId).walk().filter { it.isFile }.sumOf { it.length() }
                return ok(JsonObject().apply {
                    add("cloudCapacityInfo", JsonObject().apply { addProperty("usedSize", used) })
                }).apply { addHeader("Set-Cookie", "COOKIE_LOGIN_USER=$cookie; Domain=.cloud.189.cn; Path=/; HttpOnly") }
            }
            "/api/open/share/getShareInfoByCodeV2.action" -> {
                val share = config.getAsJsonArray("shares").map { it.asJsonObject }
                    .firstOrNull { it["shareCode"].asString == p["shareCode"] }
                    ?: return json(Response.Status.OK, JsonObject().apply { addProperty("res_code", "ShareNotFound") })
                // a share still under audit (or refused) answers with its state from the data file
                share["resCode"]?.asString?.let { return json(Response.Status.OK, JsonObject().apply { addProperty("res_code", it) }) }
                if (!accessAllowed(share, p["accessCode"])) {
                    return json(Response.Status.OK, JsonObject().apply { addProperty("res_code", "ShareAccessCodeError") })
                }
                val folder = File(root, share["path"].asString)
                return ok(JsonObject().apply {
                    addProperty("shareId", share["shareId"].asLong)
                    addProperty("shareMode", share["shareMode"].asInt)
                    addProperty("fileId", idFor(folder))
                    addProperty("fileName", folder.name)
                    addProperty("isFolder", folder.isDirectory)
                    addProperty("fileSize", if (folder.isFile) folder.length() else 0)
                    if (share["accessCode"].asString.isNotEmpty()) addProperty("needAccessCode", 1)
                })
            }
            "/api/open/share/listShareDir.action" -> {
                val share = shareConfig(p["shareId"]) ?: return json(Response.Status.OK, webError("ShareNotFound"))
                if (!accessAllowed(share, p["accessCode"])) return json(Response.Status.OK, webError("ShareAccessCodeError"))
                val space = File(root, share["path"].asString).canonicalFile
                val folder = resolve(space, p["shareDirFileId"]?.takeIf { it.isNotEmpty() } ?: p["fileId"])
                    ?.takeIf { it.isDirectory } ?: return json(Response.Status.OK, webError("FileNotFound"))
                return ok(JsonObject().apply { add("fileListAO", listing(space, folder, p)) })
            }
        }
        val accountId = cookies[cookie(s)] ?: return json(Response.Status.BAD_REQUEST, webError("InvalidSessionKey"))
        return when (s.uri) {
            "/api/open/file/listRecycleBinFilesV3.action" -> {
                val space = if (p["family"] == "true") familyRoot(p["familyId"].orEmpty()) else personalRoot(accountId)
                val body = JsonObject().apply {
                    add("folderList", JsonArray())
                    add("fileList", JsonArray())
                }
                recycled(space).forEach { file ->
                    val entry = item(space, file)
                    body.getAsJsonArray(if (file.isDirectory) "folderList" else "fileList").add(entry)
                }
                ok(body)
            }
            "/api/open/batch/createBatchTask.action" -> {
                val familyId = p["familyId"]?.takeIf { it.isNotEmpty() }
                createTask(p, if (familyId != null) familyRoot(familyId) else personalRoot(accountId), accountId)
            }
            "/api/open/batch/checkBatchTask.action" -> checkTask(p)
            else -> json(Response.Status.NOT_FOUND, webError("NotFound"))
        }
    }

    /** The bytes of a downloaded file, whole or the asked Range, while its Expires lasts. */
    private fun serveData(s: IHTTPSession): Response {
        val file = downloads[s.uri.removePrefix("/data/")]
        val expires = s.parameters["Expires"]?.firstOrNull()?.toLongOrNull() ?: 0
        if (file == null || !file.isFile || expires * 1000 < System.currentTimeMillis()) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "expired")
        }
        val length = file.length()
        val range = Regex("""bytes=(\d*)-(\d*)""").find(s.headers["range"].orEmpty())
        val response = if (range != null && length > 0) {
            val (a, b) = range.destructured
            val start = if (a.isEmpty()) (length - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) else a.toLong()
            val end = if (a.isEmpty() || b.isEmpty()) length - 1 else minOf(b.toLong(), length - 1)
            if (start > end || start >= length) {
                return NanoHTTPD.newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                    .apply { addHeader("Content-Range", "bytes */$length") }
            }
            val input = FileInputStream(file).apply { skip(start) }
            NanoHTTPD.newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "application/octet-stream", input, end - start + 1)
                .apply { addHeader("Content-Range", "bytes $start-$end/$length") }
        } else {
            NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/octet-stream", FileInputStream(file), length)
        }
        return response.apply { addHeader("Accept-Ranges", "bytes") }
    }

    // ── upload.cloud.189.cn ──

    private fun serveUpload(s: IHTTPSession): Response {
        val key = s.headers["sessionkey"].orEmpty()
        val session = sessions[key] ?: return json(Response.Status.BAD_REQUEST, code("InvalidSessionKey"))
        val encrypted = s.parameters["params"]?.firstOrNull().orEmpty()
        val signed = "SessionKey=$key&Operate=GET&RequestURI=${s.uri}&Date=${s.headers["date"]}&params=$encrypted"
        if (!hmac(session.secret, signed).equals(s.headers["signature"], ignoreCase = true)) {
            return json(Response.Status.BAD_REQUEST, code("InvalidSignature"))
        }
        val p = try {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(session.secret.substring(0, 16).toByteArray(), "AES"))
            String(cipher.doFinal(unhex(encrypted))).split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
        } catch (e: Exception) {
            return json(Response.Status.BAD_REQUEST, code("InvalidParams"))
        }
        val family = s.uri.startsWith("/family/")
        if (family != session.family) return json(Response.Status.BAD_REQUEST, code("InvalidSessionKey"))
        val space = if (family) familyRoot(p["familyId"].orEmpty()) else personalRoot(session.accountId)
        return when (s.uri.substringAfterLast('/')) {
            "initMultiUpload" -> {
                val parent = resolve(space, p["parentFolderId"])?.takeIf { it.isDirectory }
                    ?: return json(Response.Status.OK, code("FileNotFound"))
                val name = URLDecoder.decode(p["fileName"].orEmpty(), "UTF-8")
                val md5 = p["fileMd5"]?.takeIf { p["lazyCheck"] != "1" }
                val uploadFileId = nextId.incrementAndGet().toString()
                uploads[uploadFileId] = Upload(parent, name, md5)
                uploadData(uploadFileId, md5)
            }
            "checkTransSecond" -> {
                val upload = uploads[p["uploadFileId"]] ?: return json(Response.Status.OK, code("UploadFileNotFound"))
                upload.md5 = p["fileMd5"]
                uploadData(p["uploadFileId"]!!, upload.md5)
            }
            "commitMultiUploadFile" -> {
                val upload = uploads.remove(p["uploadFileId"]) ?: return json(Response.Status.OK, code("UploadFileNotFound"))
                val source = heldFile(p["fileMd5"] ?: upload.md5)
                    ?: return json(Response.Status.OK, code("FileDataNotExists").apply { addProperty("msg", "云端没有该 md5 的文件") })
                val target = File(upload.parent, upload.fileName)
                source.copyTo(target, overwrite = true)
                json(Response.Status.OK, code("SUCCESS").apply {
                    add("file", JsonObject().apply {
                        addProperty("userFileId", idFor(target))
                        addProperty("fileName", target.name)
                        addProperty("fileSize", target.length())
                        addProperty("fileMd5", md5(target))
                    })
                })
            }
            else -> json(Response.Status.NOT_FOUND, code("NotFound"))
        }
    }

    private fun uploadData(uploadFileId: String, md5: String?) = json(Response.Status.OK, code("SUCCESS").apply {
        add("data", JsonObject().apply {
            addProperty("uploadFileId", uploadFileId)
            addProperty("fileDataExists", if (heldFile(md5) != null) 1 else 0)
        })
    })

    /** A file anywhere in the data folder (recycle bin left out) whose md5 is [md5]. */
    private fun heldFile(md5: String?): File? {
        if (md5.isNullOrBlank()) return null
        return root.walk().onEnter { it.name != ".recycle" }
            .firstOrNull { it.isFile && it.name != "cloud189.json" && md5(it).equals(md5, ignoreCase = true) }
    }

    // ── batch tasks ──

    private fun createTask(p: Map<String, String>, space: File, accountId: String): Response {
        val type = p["type"].orEmpty()
        val infos = taskIds(p)
        val work: () -> Int = when (type) {
            "DELETE" -> { { infos.count { !toRecycle(space, it) } } }
            "CLEAR_RECYCLE" -> { { infos.count { id -> recycled(space).none { idFor(it) == id && it.deleteRecursively() } } } }
            "SHARE_SAVE" -> {
                val share = share(p["shareId"]) ?: return json(Response.Status.OK, error("ShareNotFound"))
                val target = resolve(personalRoot(accountId), p["targetFolderId"])?.takeIf { it.isDirectory }
                    ?: return json(Response.Status.OK, error("FileNotFound"))
                val copy: () -> Int = {
                    infos.count { id ->
                        val file = resolve(share, id)
                        file == null || !file.copyRecursively(File(target, file.name), overwrite = true)
                    }
                }
                copy
            }
            else -> return json(Response.Status.OK, error("InvalidTaskType"))
        }
        val taskId = UUID.randomUUID().toString()
        val task = Task()
        tasks[taskId] = task
        Thread {
            task.failed = runCatching(work).getOrDefault(infos.size)
            task.status = 4
        }.start()
        return ok(JsonObject().apply { addProperty("taskId", taskId) })
    }

    private fun checkTask(p: Map<String, String>): Response {
        val task = tasks[p["taskId"]] ?: return json(Response.Status.OK, error("TaskNotFound"))
        return ok(JsonObject().apply {
            addProperty("taskId", p["taskId"])
            addProperty("taskStatus", task.status)
            addProperty("failedCount", task.failed)
        })
    }

    private fun taskIds(p: Map<String, String>): List<String> =
        runCatching { JsonParser.parseString(p["taskInfos"]).asJsonArray.map { it.asJsonObject["fileId"].asString } }
            .getOrDefault(emptyList())

    /** Moves an item of [space] into the recycle bin (.recycle/<space>/<id>/<name>); it keeps its id. */
    private fun toRecycle(space: File, id: String): Boolean {
        val file = resolve(space, id)?.takeIf { it != space } ?: return false
        val target = File(recycleDir(space), "$id/${file.name}").apply { parentFile.mkdirs() }
        if (!file.renameTo(target)) return false
        filesById[id] = target
        idsByPath.remove(file.path)
        idsByPath[target.path] = id
        return true
    }

    private fun recycled(space: File): List<File> =
        recycleDir(space).listFiles().orEmpty().mapNotNull { it.listFiles()?.firstOrNull() }

    private fun recycleDir(space: File) = File(root, ".recycle/" + space.relativeTo(root).path.replace('/', '_'))

    // ── listing ──

    private fun listing(space: File, folder: File, p: Map<String, String>): JsonObject {
        val children = folder.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name }))
        val pageSize = p["pageSize"]?.toIntOrNull() ?: 100
        val pageNum = p["pageNum"]?.toIntOrNull() ?: 1
        val page = children.drop((pageNum - 1) * pageSize).take(pageSize)
        return JsonObject().apply {
            addProperty("count", children.size)
            add("folderList", JsonArray().apply { page.filter { it.isDirectory }.forEach { add(item(space, it)) } })
            add("fileList", JsonArray().apply { page.filter { it.isFile }.forEach { add(item(space, it)) } })
        }
    }

    private fun item(space: File, file: File): JsonObject = JsonObject().apply {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(file.lastModified()))
        addProperty("id", idFor(file))
        addProperty("parentId", parentId(space, file))
        addProperty("name", file.name)
        addProperty("lastOpTime", time)
        addProperty("createDate", time)
        addProperty("rev", file.lastModified().toString())
        if (file.isDirectory) {
            addProperty("fileCount", file.listFiles()?.size ?: 0)
        } else {
            addProperty("size", file.length())
            addProperty("md5", md5(file))
        }
    }

    private fun parentId(space: File, file: File): String =
        if (file.parentFile == space) ROOT_ID else idFor(file.parentFile)

    /** [id] within [space]: -11 (or empty) is its root; other ids must lie inside it. */
    private fun resolve(space: File, id: String?): File? {
        if (id.isNullOrEmpty() || id == ROOT_ID) return space
        val file = filesById[id] ?: return null
        return file.takeIf {
            it.exists() && (it.canonicalPath == space.canonicalPath || it.canonicalPath.startsWith(space.canonicalPath + File.separator))
        }
    }

    @Synchronized
    private fun idFor(file: File): String {
        val path = file.canonicalFile.path
        return idsByPath.getOrPut(path) {
            nextId.incrementAndGet().toString().also { filesById[it] = File(path) }
        }
    }

    // ── data ──

    private fun accounts() = config.getAsJsonArray("accounts").map { it.asJsonObject }
    private fun families() = config.getAsJsonArray("families").map { it.asJsonObject }
    private fun firstFamilyId() = families().first()["familyId"].asString
    private fun personalRoot(accountId: String) = File(root, "personal/$accountId")
    private fun familyRoot(familyId: String) = File(root, "family/$familyId")
    private fun shareConfig(shareId: String?) =
        config.getAsJsonArray("shares").map { it.asJsonObject }.firstOrNull { it["shareId"].asString == shareId }
    private fun share(shareId: String?) = shareConfig(shareId)?.let { File(root, it["path"].asString).canonicalFile }
    private fun accessAllowed(share: JsonObject, accessCode: String?) =
        share["accessCode"].asString.let { it.isEmpty() || it == accessCode }

    private fun md5(file: File): String = md5Cache.getOrPut("${file.path}:${file.length()}:${file.lastModified()}") {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        hex(digest.digest())
    }

    // ── wire helpers ──

    /** Query and form fields (a POST's form body is read first). */
    private fun params(s: IHTTPSession): Map<String, String> {
        if (s.method == NanoHTTPD.Method.POST) s.parseBody(HashMap())
        return s.parameters.mapValues { it.value.firstOrNull().orEmpty() }
    }

    private fun cookie(s: IHTTPSession): String? =
        Regex("""COOKIE_LOGIN_USER=([^;]+)""").find(s.headers["cookie"].orEmpty())?.groupValues?.get(1)

    private fun ok(body: JsonObject): Response = json(Response.Status.OK, body.apply {
        if (!has("res_code")) addProperty("res_code", 0)
        if (!has("res_message")) addProperty("res_message", "成功")
    })

    /** An error body: the API host answers errorCode/errorMsg, the web host res_code/res_message. */
    private fun error(code: String) = JsonObject().apply {
        addProperty("errorCode", code)
        addProperty("errorMsg", code)
    }

    private fun webError(code: String) = JsonObject().apply {
        addProperty("res_code", code)
        addProperty("res_message", code)
    }

    private fun code(code: String) = JsonObject().apply { addProperty("code", code) }

    private fun json(status: Response.Status, body: JsonObject): Response =
        NanoHTTPD.newFixedLengthResponse(status, "application/json;charset=UTF-8", gson.toJson(body))

    private fun hmac(secret: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA1"))
        return hex(mac.doFinal(data.toByteArray()))
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    private fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
