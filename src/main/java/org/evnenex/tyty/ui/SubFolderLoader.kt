/*
 * Lists the children of one folder in a shared link, a family space or a personal space, picking
 * the source by which of shareInfo and familyId is non-null.
 */
package org.evnenex.tyty.ui

import org.evnenex.tyty.cloud189.model.FileItem
import org.evnenex.tyty.cloud189.model.ShareInfoResult
import org.evnenex.tyty.proto.TYAccount

internal suspend fun loadSubFolder(
    shareInfo: ShareInfoResult?,
    fragment: MediaDetailFragment,
    account: TYAccount,
    familyId: String?,
    folderId: String
): List<FileItem> {
    return if (shareInfo != null) {
        // If the share lacks an id or mode, or the share listing fails, the result is an empty
        // list. Family and personal listing failures are rethrown by getOrThrow.
        val shareId = shareInfo.shareId ?: return emptyList()
        val shareMode = shareInfo.shareMode ?: return emptyList()
        fragment.cloud189Repository.listShareDir(
            account,
            shareId,
            shareMode,
            folderId,
            true,
            fragment.currentShareAccessCode,
            folderId
        ).getOrElse { emptyList() }
    } else {
        if (familyId != null) {
            fragment.cloud189Repository.listFamilyFiles(
                account,
                familyId,
                folderId
            ).getOrThrow()
        } else {
            fragment.cloud189Repository.listPersonalFiles(account, folderId).getOrThrow()
        }
    }
}
