/*
 * Archives media folders as favorites. It parses share codes out of links, converts poster URLs to
 * file names and back, builds MediaFavorite records for each source kind, and derives string keys
 * that identify a favorite's source. showArchiveDialog first checks the stored count on the
 * caller's scope, then opens a name prompt on the main thread. Confirming the prompt calls the
 * caller's builder, saves the record through AppStateRepository and, on success, starts
 * PosterScrapeService. The standalone key builders and buildFavoriteKey share prefixes and '|'
 * separators, so keys built from raw ids match keys built from stored favorites.
 */
package org.evnenex.tyty.util

import android.content.Context
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.evnenex.tyty.R
import org.evnenex.tyty.data.repository.AppStateRepository
import org.evnenex.tyty.proto.LocalSource
import org.evnenex.tyty.proto.MediaFavorite
import org.evnenex.tyty.proto.TYFamilySource
import org.evnenex.tyty.proto.TYPersonalSource
import org.evnenex.tyty.proto.TYShareSource
import org.evnenex.tyty.proto.WebDavSource
import org.evnenex.tyty.service.PosterScrapeService
import org.evnenex.tyty.ui.TvEditTextHelper

object MediaArchiveHelper {

    /**
     * buildPosterDisplayUrl prepends this to a stored file name, and extractPosterFileName strips
     * everything up to the last '/', so a full URL under this base maps back to the same name.
     */
    private const val POSTER_BASE_URL = "https://image.tmdb.org/t/p/w342/"

    /**
     * Takes the text after the marker path or, failing that, the code= parameter up to the next
     * '&', then appends the password as a full-width bracket suffix. Example:
     * "…cloud.189.cn/t/abc" with password "x1" gives "abc（访问码：x1）"; a URL with neither marker
     * gives "" even when a password is given.
     */
    fun extractShareCodeFromUrl(url: String, password: String): String {
        // 从 URL 中提取 shareCode
        var shareCode = ""
        val idx = url.indexOf("cloud.189.cn/t/")
        if (idx >= 0) {
            // Everything after the marker is kept, including any query string; the code= fallback
            // runs only when this leaves nothing.
            shareCode = url.substring(idx + "cloud.189.cn/t/".length).trim()
        }
        if (shareCode.isEmpty()) {
            // 尝试从 query 参数中提取
            val pStart = url.indexOf("code=")
            if (pStart >= 0) {
                shareCode = url.substring(pStart + "code=".length)
                // For "a?code=xyz&b=1" the value is cut at '&' and gives "xyz"; with no '&' the
                // rest of the URL is kept.
                val pEnd = shareCode.indexOf('&')
                if (pEnd >= 0) shareCode = shareCode.substring(0, pEnd)
                shareCode = shareCode.trim()
            }
        }
        if (shareCode.isEmpty()) return ""

        // 如果 shareCode 本身已经包含访问码，直接返回
        if (shareCode.contains("（访问码：")) {
            // A code that already carries the access-code suffix is returned as is, so the
            // password is not appended a second time.
            return shareCode
        }

        // 拼接访问码
        if (password.isNotEmpty()) {
            shareCode = "${shareCode}（访问码：${password}）"
        }
        return shareCode
    }

    /**
     * Builds the same suffixed form as extractShareCodeFromUrl from an already parsed code; an
     * empty password returns the code unchanged, e.g. ("abc", "") gives "abc".
     */
    fun combineShareCode(shareCode: String, password: String): String {
        if (password.isNotEmpty()) {
            return "${shareCode}（访问码：${password}）"
        }
        return shareCode
    }

    /**
     * For ".../w342/xyz.jpg" this returns "xyz.jpg"; a string with no '/' is returned whole, and
     * one ending in '/' gives "".
     */
    fun extractPosterFileName(posterUrl: String): String {
        if (posterUrl.isEmpty()) return ""
        // 从完整 URL 中提取文件名部分
        val fileName = posterUrl.substringAfterLast("/")
        return if (fileName.isNotEmpty()) fileName else ""
    }

    fun buildPosterDisplayUrl(posterFileName: String): String {
        // Empty input stays empty, so "" keeps meaning no poster instead of turning into a bare
        // base URL.
        if (posterFileName.isEmpty()) return ""
        return "${POSTER_BASE_URL}${posterFileName}"
    }

    /**
     * Each key here must match the one from the standalone key builders below, or lookups from
     * raw ids will miss stored favorites. A favorite with no source set gives null.
     */
    fun buildFavoriteKey(favorite: MediaFavorite): String? {
        return when {
            // If more than one has-check were true, the first branch in this order decides the
            // key.
            favorite.hasLocal() -> "local:${favorite.local.directoryPath}"
            // webdavPath 已是编码后的路径
            favorite.hasWebdav() -> buildEncodedWebDavFavoriteKey(favorite.webdav.webdavPath)
            favorite.hasTyPersonal() ->
                "ty_personal:${favorite.tyPersonal.accountId}|${favorite.tyPersonal.folderId}"
            // Fields follow buildTyFamilyFavoriteKey's order, accountId, familyId, folderId, not
            // the argument order of buildFamilyFavorite.
            favorite.hasTyFamily() ->
                "ty_family:${favorite.tyFamily.accountId}|${favorite.tyFamily.familyId}|${favorite.tyFamily.folderId}"
            favorite.hasTyShare() ->
                "ty_share:${favorite.tyShare.shareCode}"
            else -> null
        }
    }

    /**
     * Favorites with no source are dropped and repeated keys collapse, so the set can be smaller
     * than the list.
     */
    fun extractFavoriteKeys(favorites: List<MediaFavorite>): Set<String> {
        return favorites.mapNotNull { buildFavoriteKey(it) }.toSet()
    }

    /**
     * 显示收藏归档对话框
     *
     * @param context   上下文
     * @param scope     协程作用域
     * @param defaultName   默认名称
     * @param onBuildFavorite  构建 MediaFavorite 的回调（参数为用户输入的名称）
     */
    fun showArchiveDialog(
        context: Context,
        scope: CoroutineScope,
        defaultName: String,
        onBuildFavorite: (name: String) -> MediaFavorite
    ) {
        // The same context later shows the toasts and builds the AlertDialog, so it has to be one
        // that can host a dialog.
        val repo = AppStateRepository.getInstance(context)
        // 检查上限
        scope.launch {
            val current = repo.getMediaFavoritesCount()
            // This count is checked before the dialog opens, and addMediaFavorite can still fail
            // with "limit" later.
            if (current >= AppStateRepository.MAX_FAVORITES) {
                // This toast runs on whatever dispatcher the scope uses; only the dialog is moved
                // to Main.
                Toast.makeText(
                    context,
                    context.getString(R.string.archive_limit_reached, AppStateRepository.MAX_FAVORITES),
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }

            // 在主线程显示对话框
            launch(Dispatchers.Main) {
                // The caller's scope is passed on, so the save started by the confirm button runs
                // under the same scope.
                showDialogInternal(context, scope, defaultName, onBuildFavorite)
            }
        }
    }

    private fun showDialogInternal(
        context: Context,
        scope: CoroutineScope,
        defaultName: String,
        onBuildFavorite: (name: String) -> MediaFavorite
    ) {
        val editText = EditText(context).apply {
            setText(defaultName)
            // Places the cursor after the default name.
            setSelection(text.length)
            hint = context.getString(R.string.archive_dialog_hint)
            setSingleLine(true)
            // Divides the pixel dimension by density to get the unit textSize expects; for
            // example, 36px at density 2.0 sets 18.
            textSize = context.resources.getDimensionPixelSize(R.dimen.text_size_xlarge) / context.resources.displayMetrics.density
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundResource(R.drawable.bg_input_box)
        }
        TvEditTextHelper.setup(editText)

        val container = FrameLayout(context).apply {
            // 16 units scaled by density; at density 2.0 this gives 32px on the sides, 16px on top
            // and none at the bottom.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
            addView(editText)
        }

        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.archive_dialog_title)
            .setView(container)
            .setNegativeButton(R.string.archive_dialog_cancel, null)
            .setPositiveButton(R.string.archive_dialog_confirm) { _, _ ->
                val name = editText.text.toString().trim()
                // A blank or whitespace-only name only shows a toast; the dialog still closes,
                // because AlertDialog dismisses after a builder-set button is clicked.
                if (name.isEmpty()) {
                    Toast.makeText(context, R.string.archive_name_empty, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The caller decides the source and id of the record; this method supplies only
                // the trimmed name.
                val favorite = onBuildFavorite(name)
                scope.launch {
                    val repo = AppStateRepository.getInstance(context)
                    // The Result's failures are told apart below by exception type and message.
                    val result = repo.addMediaFavorite(favorite)
                    launch(Dispatchers.Main) {
                        if (result.isSuccess) {
                            // Scraping starts only after the save has succeeded.
                            PosterScrapeService.startScraping(context)
                            Toast.makeText(context, R.string.archive_success, Toast.LENGTH_SHORT).show()
                        } else {
                            val error = result.exceptionOrNull()
                            // "limit" and "duplicate" have their own messages; any other failure
                            // shows the general one.
                            if (error is IllegalStateException && error.message == "limit") {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.archive_limit_reached, AppStateRepository.MAX_FAVORITES),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else if (error is IllegalStateException && error.message == "duplicate") {
                                Toast.makeText(
                                    context,
                                    R.string.archive_duplicate,
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Toast.makeText(context, R.string.archive_failed, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
            .create()
        dialog.show()
        // Focus starts on Cancel rather than the text field; getButton can return null, hence the
        // safe call.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
    }

    /**
     * Each builder makes a fresh random id, so two builds for the same folder give different ids
     * but the same key from buildFavoriteKey. Personal and family favorites set no overview.
     */
    fun buildPersonalFavorite(name: String, accountId: String, folderId: String): MediaFavorite {
        return MediaFavorite.newBuilder()
            .setId(UUID.randomUUID().toString())
            .setName(name)
            .setPoster("")
            .setTyPersonal(
                TYPersonalSource.newBuilder()
                    .setAccountId(accountId)
                    .setFolderId(folderId)
                    .build()
            )
            .build()
    }

    /**
     * The argument order is accountId, folderId, familyId, unlike buildTyFamilyFavoriteKey's
     * accountId, familyId, folderId.
     */
    fun buildFamilyFavorite(name: String, accountId: String, folderId: String, familyId: String): MediaFavorite {
        return MediaFavorite.newBuilder()
            .setId(UUID.randomUUID().toString())
            .setName(name)
            .setPoster("")
            .setTyFamily(
                TYFamilySource.newBuilder()
                    .setAccountId(accountId)
                    .setFolderId(folderId)
                    .setFamilyId(familyId)
                    .build()
            )
            .build()
    }

    /**
     * shareCode is stored as given, so a code with an access-code suffix yields a ty_share key
     * that includes it, and lookups through buildTyShareFavoriteKey must pass the same form.
     */
    fun buildShareFavorite(name: String, shareCode: String, poster: String = "", overview: String = ""): MediaFavorite {
        return MediaFavorite.newBuilder()
            .setId(UUID.randomUUID().toString())
            .setName(name)
            .setPoster(poster)
            .setOverview(overview)
            .setTyShare(
                TYShareSource.newBuilder()
                    .setShareCode(shareCode)
                    .build()
            )
            .build()
    }

    fun buildLocalFavorite(name: String, directoryPath: String, poster: String = "", overview: String = ""): MediaFavorite {
        return MediaFavorite.newBuilder()
            .setId(UUID.randomUUID().toString())
            .setName(name)
            .setPoster(poster)
            .setOverview(overview)
            .setLocal(
                LocalSource.newBuilder()
                    .setDirectoryPath(directoryPath)
                    .build()
            )
            .build()
    }

    /**
     * The account is folded into the stored path: ("a1", "/Movies") stores "a1|/Movies" and keys
     * as "webdav:a1|/Movies".
     */
    fun buildWebDavFavorite(name: String, accountId: String, webDavPath: String, poster: String = "", overview: String = ""): MediaFavorite {
        val encodedPath = buildWebDavEncodedPath(accountId, webDavPath)
        return MediaFavorite.newBuilder()
            .setId(UUID.randomUUID().toString())
            .setName(name)
            .setPoster(poster)
            .setOverview(overview)
            .setWebdav(
                WebDavSource.newBuilder()
                    .setWebdavPath(encodedPath)
                    .build()
            )
            .build()
    }

    /**
     * These prefixes and separators have to stay in step with the branches of buildFavoriteKey.
     */
    fun buildLocalFavoriteKey(directoryPath: String): String = "local:$directoryPath"
    fun buildTyPersonalFavoriteKey(accountId: String, folderId: String): String = "ty_personal:${accountId}|${folderId}"
    fun buildTyFamilyFavoriteKey(accountId: String, familyId: String, folderId: String): String = "ty_family:${accountId}|${familyId}|${folderId}"
    fun buildTyShareFavoriteKey(shareCode: String): String = "ty_share:$shareCode"
    fun buildEncodedWebDavFavoriteKey(encodedPath: String): String = "webdav:${encodedPath}"
    /**
     * Use this with raw ids, and buildEncodedWebDavFavoriteKey with a path already stored; a
     * stored path passed here would gain the account a second time.
     */
    fun buildWebDavFavoriteKey(accountId: String, webDavPath: String): String = buildEncodedWebDavFavoriteKey(buildWebDavEncodedPath(accountId, webDavPath))
    /**
     * Joined with '|' and no escaping, the same separator the ty_ keys use.
     */
    fun buildWebDavEncodedPath(accountId: String, webDavPath: String): String = "${accountId}|${webDavPath}"
}
