package org.evnenex.tyty.cloud189.model

import com.google.gson.annotations.SerializedName

// ============= Create Folder =============

data class CreateFolderResult(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("parentId")
    val parentId: String? = null,
    @SerializedName("parentFolderId")
    val parentFolderId: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("lastOpTime")
    val lastOpTime: String? = null,
    @SerializedName("createDate")
    val createDate: String? = null
)
