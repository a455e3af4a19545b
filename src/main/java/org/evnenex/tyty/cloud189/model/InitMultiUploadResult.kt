/*
 * Holds an upload file ID and an integer fileDataExists value; neither field has a default.
 */
package org.evnenex.tyty.cloud189.model

data class InitMultiUploadResult(
    val uploadFileId: String,
    val fileDataExists: Int
)
