/*
 * Holds fixed service base URLs, client identification settings and the personal cloud root folder
 * ID used by the Cloud189 code.
 */
package org.evnenex.tyty.cloud189

object Cloud189Constants {
    const val WEB_URL = "https://cloud.189.cn"
    const val API_URL = "https://api.cloud.189.cn"
    const val UPLOAD_URL = "https://upload.cloud.189.cn"

    /** 客户端 App Key。 */
    const val APP_ID = "YOUR_APP_ID"
    /**
     * Written as ampersand-joined key=value query parameters for the PC client type.
     */
    const val PC_CLIENT_INFO_SUFFIX = "clientType=TELEPC&version=6.2&channelId=web_cloud.189.cn"

    /** 个人云根目录 fileId。 */
    const val ROOT_FOLDER_ID = "-11"
}
